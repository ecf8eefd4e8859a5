// Plain stand-in for Google Play services: the outcome of the sign-in screen.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {

    private final GoogleSignInAccount account;

    GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public Status getStatus() {
        return isSuccess() ? new Status(0, "Signed in.")
                : new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED, "Sign-in cancelled.");
    }
}
