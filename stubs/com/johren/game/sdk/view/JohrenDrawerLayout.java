// Plain stand-in for the game platform's SDK: the layout that holds its drawer menu.
package com.johren.game.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class JohrenDrawerLayout extends FrameLayout {

    private final List<JohrenDrawerListener> listeners = new ArrayList<>();
    private View drawer;

    public JohrenDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addDrawerListener(JohrenDrawerListener listener) {
        listeners.add(listener);
    }

    /** The drawer, hidden until opened. */
    public void setDrawer(View view) {
        drawer = view;
        drawer.setVisibility(GONE);
        addView(drawer);
    }

    public void openDrawer() {
        drawer.setVisibility(VISIBLE);
        for (JohrenDrawerListener listener : listeners) {
            listener.onDrawerOpened(drawer);
        }
    }

    public void closeDrawer() {
        drawer.setVisibility(GONE);
        for (JohrenDrawerListener listener : listeners) {
            listener.onDrawerClosed(drawer);
        }
    }
}
