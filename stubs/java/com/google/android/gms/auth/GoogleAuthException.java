/*
 * Stand-in for Play services' Google sign-in (play-services-auth, not on Maven Central): the
 * OAuth token that GoogleAccountCredential asks for. The token names the chosen account, which is
 * all the Calendar stand-in in stubs/server needs to keep each account's calendar apart.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
