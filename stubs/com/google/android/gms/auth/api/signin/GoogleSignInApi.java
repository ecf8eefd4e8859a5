// Plain stand-in for Google Play services: reads the sign-in screen's answer.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInApi {

    /** Succeeds when the answer carries an account, which is then kept; else the sign-in was cancelled. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(GoogleSignInClient.EXTRA_ACCOUNT);
        if (name == null) {
            return new GoogleSignInResult(null);
        }
        GoogleSignIn.account = new GoogleSignInAccount(name);
        return new GoogleSignInResult(GoogleSignIn.account);
    }
}
