// Plain stand-in for Google Play services: the sign-in status code the app reads.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInStatusCodes {

    public static final int SIGN_IN_CANCELLED = 12501;
}
