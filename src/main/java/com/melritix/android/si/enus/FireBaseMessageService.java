/*
 * Receives Firebase Cloud Messaging messages and rebroadcasts those whose data payload has action
 * "MESSAGE_STATUS.SI2017" as a "MESSAGE_RECEIVER.SI2017" broadcast, with the whole data map as a
 * JSON string in the "data" extra.
 */
package com.melritix.android.si.enus;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class FireBaseMessageService extends FirebaseMessagingService {

    final String TAG = "FireBaseMessageService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        try {
            // Messages with an empty data map are ignored, even if they carry a notification
            // payload.
            if (remoteMessage.getData().size() > 0) {
                Map<String, String> data = remoteMessage.getData();
                JSONObject obj = new JSONObject(data);

                if (data.containsKey("action") && data.get("action").equals("MESSAGE_STATUS.SI2017")) {
                    Intent mIntent = new Intent("MESSAGE_RECEIVER.SI2017");
                    mIntent.putExtra("data", obj.toString());
                    sendBroadcast(mIntent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
