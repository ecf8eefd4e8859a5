package com.galratix.aigis.common.activity;

import jp.co.welletro.ALGoogleActivity;

/**
 * The game's activity: the settings the launcher activity reads, the game server's login answer
 * (read by the engine), and the Play Games ids of the game's ids.
 */
public abstract class AigisMainActivity extends ALGoogleActivity {

    protected String gameType;
    protected String gameServerName;
    protected String gameAssetsUrl;
    protected String aigisUserID;
    protected String aigisUserKey;

    /**
     * The Play Games id of a game's id is the app's string resource of that name, or iderr where
     * there is none.
     */
    @Override
    public String getIDString(String s_id) {
        int id = getResources().getIdentifier(s_id, "string", getPackageName());
        return id == 0 ? iderr : getString(id);
    }
}
