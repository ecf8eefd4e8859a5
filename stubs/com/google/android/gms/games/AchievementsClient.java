// Plain stand-in for Google Play services: records achievements for the account; its screen is for the host to play.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class AchievementsClient {

    private final GoogleSignInAccount account;

    AchievementsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public void unlock(String id) {
        account.unlockedAchievements.add(id);
    }

    public void increment(String id, int numSteps) {
        account.achievementSteps.merge(id, numSteps, Integer::sum);
    }

    public Task<Intent> getAchievementsIntent() {
        return new Task<>(true, new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }
}
