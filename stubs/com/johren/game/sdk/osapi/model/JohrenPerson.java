// Plain stand-in for the game platform's SDK: a player's profile.
package com.johren.game.sdk.osapi.model;

public class JohrenPerson {

    private final String id;
    private final String displayName;
    private final String userType;

    public JohrenPerson(String id, String displayName, String userType) {
        this.id = id;
        this.displayName = displayName;
        this.userType = userType;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUserType() {
        return userType;
    }
}
