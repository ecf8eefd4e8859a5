// Plain stand-in for Google Play services: signs in with the kept account, or through the sign-in screen the host plays.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    /** The sign-in screen answers the account's name under this extra. */
    public static final String EXTRA_ACCOUNT = "com.google.android.gms.auth.account";

    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        return new Task<>(GoogleSignIn.account != null, GoogleSignIn.account);
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage(context.getPackageName());
    }

    public Task<Void> signOut() {
        GoogleSignIn.account = null;
        return new Task<>(true, null);
    }
}
