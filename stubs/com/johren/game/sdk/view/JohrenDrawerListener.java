// Plain stand-in for the game platform's SDK: told of its drawer's moves.
package com.johren.game.sdk.view;

import android.view.View;

public class JohrenDrawerListener {

    protected final JohrenDrawerLayout drawerLayout;

    public JohrenDrawerListener(JohrenDrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    public void onDrawerOpened(View drawerView) {
    }

    public void onDrawerClosed(View drawerView) {
    }

    public void onDrawerStateChanged(int newState) {
    }
}
