/*
 * Shows one stored push message, chosen by the int extra id, and marks it read. When the id is
 * present, onCreate binds the views and getMessage loads that row in the background. The callback
 * fills in the title, date and content, and writes news = 1 back if the row was unread. It then
 * refreshes the launcher badge and broadcasts an update so that PushNotificationActivity reloads
 * its list. A missing id, a missing row or a failed read each end in finish().
 */
package com.melritix.android.si.enus;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

public class PushNotificationContent extends ParentActivity {

    TextView title, date, content;
    private Toolbar mToolbar;
    TextView mToolbarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_notification_content);

        initialViews();

        boolean hasValue = false;
        if (getIntent() != null) {
            // -1 is the fallback for a missing extra, so it also serves as the marker for no id.
            int id = getIntent().getIntExtra("id", -1);
            if (id != -1) {
                hasValue = true;
                getMessage(getIntent().getIntExtra("id", -1));
            }
        }

        // Closes at once when there is no id, before anything is loaded.
        if (!hasValue) finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        handleBackAction();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        handleBackAction();
    }

    /**
     * If this screen is the root of the foreground task, the message list is started before
     * finishing, so going back lands on it.
     */
    private void handleBackAction() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);

        if (foregroundTaskInfo.baseActivity.equals(getComponentName())) {
            startActivity(new Intent(this, PushNotificationActivity.class));
        }

        finish();
    }

    /* Init Action */
    private void initialViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        mToolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        mToolbarTitle.setText(R.string.push_notification_content);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        title = (TextView) findViewById(R.id.title);
        date = (TextView) findViewById(R.id.date);
        content = (TextView) findViewById(R.id.content);
    }

    /* Load All Data Action */
    /* Retrieve Message From DB */
    private void getMessage(int id) {
        new GetPushNotificationTask(this, id, new PostExecution() {
            @Override
            public void onPostExecution(PushNotification result) {
                if (result != null) {

                    // Logged only after a message is found, using its id and title.
                    logShowEvents(Integer.toString(result.getId()), result.getTitle(), "Message Content");

                    title.setText(result.getTitle());
                    date.setText(result.getDate());
                    content.setText(result.getContent());

                    // Only an unread row (news 0) is rewritten; all columns are put back with news
                    // set to 1 and matched by id.
                    if (result.getNews() == 0) {
                        ContentValues cv = new ContentValues();
                        cv.put("id", result.getId());
                        cv.put("title", result.getTitle());
                        cv.put("content", result.getContent());
                        cv.put("date", result.getDate());
                        cv.put("news", 1);

                        CallDBSQLMethod.UpdateDataBaseData(PushNotificationContent.this, cv, "db_name_push_notification", "id = '" + result.getId() + "'");
                    }

                    // The badge and the list are refreshed even when the message was already read.
                    PushNotificationBadger.updateAppNotificationCount(PushNotificationContent.this);
                    sendBroadcast(new Intent("action_push_notification_update"));
                } else {
                    // Also reached through onCancelled when the read throws.
                    finish();
                }
            }
        }).execute();
    }

    /* Listener For Call Back Method */
    interface PostExecution {
        void onPostExecution(PushNotification result);
    }

    private class GetPushNotificationTask extends AsyncTask<Void, Void, PushNotification> {

        Context mContext;
        int id;
        PostExecution postExecution;

        GetPushNotificationTask(Context context, int id, PostExecution onPost) {
            mContext = context;
            this.id = id;
            postExecution = onPost;
        }

        @Override
        protected PushNotification doInBackground(Void... params) {
            PushNotification pushNotification = null;
            try {
                pushNotification = CallDBSQLMethod.getPushNotification(mContext, id);
            } catch (Exception e) {
                e.printStackTrace();
                cancel(true);
            }
            return pushNotification;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(PushNotification output) {
            closeProgressDialog();

            if (postExecution != null) {
                postExecution.onPostExecution(output);
            }
        }

        @Override
        protected void onCancelled() {
            closeProgressDialog();
            // A failed read is handed on as no message.
            if (postExecution != null) {
                postExecution.onPostExecution(null);
            }
        }
    }
}
