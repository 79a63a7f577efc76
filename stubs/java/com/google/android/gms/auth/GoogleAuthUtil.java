/*
 * Stand-in for Play services' Google sign-in (play-services-auth, not on Maven Central): the
 * OAuth token that GoogleAccountCredential asks for. The token names the chosen account, which is
 * all the Calendar stand-in in stubs/server needs to keep each account's calendar apart.
 */
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope) throws java.io.IOException, GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("no account chosen");
        }
        return accountName;
    }

    public static void invalidateToken(Context context, String token) {
    }
}
