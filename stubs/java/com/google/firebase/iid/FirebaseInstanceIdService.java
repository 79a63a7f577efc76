/*
 * Stand-in for Firebase's FirebaseInstanceIdService, which no registry serves any more.
 * A plain Service with the one callback the app overrides; nothing refreshes a token here.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /** Called when the instance id token changes; the base does nothing. */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
