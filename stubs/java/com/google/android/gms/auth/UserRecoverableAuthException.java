/*
 * Stand-in for Play services' Google sign-in (play-services-auth, not on Maven Central): the
 * OAuth token that GoogleAccountCredential asks for. The token names the chosen account, which is
 * all the Calendar stand-in in stubs/server needs to keep each account's calendar apart.
 */
package com.google.android.gms.auth;

import android.content.Intent;

/** A sign-in problem that the user can solve on the screen its intent opens. */
public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
