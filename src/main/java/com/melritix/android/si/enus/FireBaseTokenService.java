/*
 * Holds the Firebase token refresh callback and a helper that posts a messaging token, the show id
 * and a device identifier to the server from a background thread.
 */
package com.melritix.android.si.enus;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FireBaseTokenService extends FirebaseInstanceIdService {

    final String TAG = "FireBaseTokenService";

    @Override
    public void onTokenRefresh() {

        super.onTokenRefresh();
    }

    /**
     * Posts four form fields to the update URL through InternetHandler; it runs on a new thread
     * because Android forbids network calls on the main thread, and the response is only logged.
     */
    private void sendUserToken(final String token) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<NameValuePair> post = new ArrayList<>();
                post.add(new BasicNameValuePair("showIDYear", "SI2017"));
                post.add(new BasicNameValuePair("device_token", token));
                post.add(new BasicNameValuePair("device_id", getUniqueID()));
                post.add(new BasicNameValuePair("client_os", "android"));
                String url = "https://events.example/showapp/api/fcmToken/update";
                String re = InternetHandler.sendPostDataToInternetUrl(post, url, getApplicationContext());
                Log.e("Token Update", re);
            }
        }).start();
    }

    /**
     * Prefers the telephony device id and falls back to Settings.Secure.ANDROID_ID when that is
     * null; reading the telephony id needs the READ_PHONE_STATE permission.
     */
    public String getUniqueID() {
        String myAndroidDeviceId = "";
        TelephonyManager mTelephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephony.getDeviceId() != null) {
            myAndroidDeviceId = mTelephony.getDeviceId();
        } else {
            myAndroidDeviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return myAndroidDeviceId;
    }
}
