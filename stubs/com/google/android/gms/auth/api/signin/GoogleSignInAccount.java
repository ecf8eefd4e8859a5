// Plain stand-in for Google Play services: a signed-in account, with what the Games service records for it.
package com.google.android.gms.auth.api.signin;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleSignInAccount {

    public final String name;
    public final Set<String> unlockedAchievements = ConcurrentHashMap.newKeySet();
    public final Map<String, Integer> achievementSteps = new ConcurrentHashMap<>();
    public final Map<String, Long> leaderboardScores = new ConcurrentHashMap<>();

    public GoogleSignInAccount(String name) {
        this.name = name;
    }
}
