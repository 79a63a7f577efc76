/*
 * Recomputes the launcher icon's unread count from the database. updateAppNotificationCount reads
 * every stored push message on a background thread and counts those whose news flag is 0. It
 * applies that number through ShortcutBadger, or removes the badge when the count is zero.
 */
package com.melritix.android.si.enus;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import me.leolin.shortcutbadger.ShortcutBadger;

public class PushNotificationBadger {

    /**
     * Needs only a Context and shows no dialog, so any screen can call it; it returns before the
     * count is applied.
     */
    public static void updateAppNotificationCount(final Context mContext) {
        new GetPushNotificationTask(mContext, new PostExecutionList() {
            @Override
            public void onPostExecution(ArrayList<PushNotification> result) {
                // A null list from the database leaves the badge unchanged.
                if (result != null) {
                    // Example: news flags [0, 1, 0] give a count of 2.
                    int count = 0;
                    for (PushNotification pushNotification : result) {
                        if (pushNotification.getNews() == 0) {
                            count++;
                        }
                    }

                    if (count > 0) {
                        ShortcutBadger.applyCount(mContext, count);
                    } else {
                        ShortcutBadger.removeCount(mContext);
                    }
                }
            }
        }).execute();
    }

    /* Listener For Call Back Method */
    interface PostExecutionList {
        void onPostExecution(ArrayList<PushNotification> result);
    }

    /* Call the Data*/
    private static class GetPushNotificationTask extends AsyncTask<Void, Void, ArrayList<PushNotification>> {

        Context mContext;
        PostExecutionList postExecution;

        GetPushNotificationTask(Context context, PostExecutionList onPost) {
            mContext = context;
            postExecution = onPost;
        }

        @Override
        protected ArrayList<PushNotification> doInBackground(Void... params) {
            ArrayList<PushNotification> pushNotificationList = null;
            try {
                pushNotificationList = CallDBSQLMethod.getPushNotificationList(mContext);
            } catch (Exception e) {
                e.printStackTrace();
                // No onCancelled is overridden here, so after a failed read the callback never
                // runs and the badge is not touched.
                cancel(true);
            }
            return pushNotificationList;
        }

        @Override
        protected void onPostExecute(ArrayList<PushNotification> output) {
            if (postExecution != null) {
                postExecution.onPostExecution(output);
            }
        }
    }
}
