/*
 * Stand-in for Play services' Google sign-in (play-services-auth, not on Maven Central): the
 * OAuth token that GoogleAccountCredential asks for. The token names the chosen account, which is
 * all the Calendar stand-in in stubs/server needs to keep each account's calendar apart.
 */
package com.google.android.gms.auth;

import android.content.Intent;

/** Play services missing or out of date on the device. */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
