/*
 * Lists the stored push messages and lets the user open one. onCreate binds the views, then
 * getMessageList starts a background read of the whole table. Its callback reverses the rows,
 * builds a fresh MessageListAdapter and sets the empty-state text. Tapping a row marks it read in
 * the adapter and in the database, refreshes the launcher badge, broadcasts an update and opens
 * PushNotificationContent with the row's id. That broadcast, which PushNotificationContent also
 * sends, reaches pushNotificationUpdateReceiver, which runs the read again, so the list is rebuilt
 * from the database after each change.
 */
package com.melritix.android.si.enus;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PushNotificationActivity extends ParentActivity {

    ListView messageListView;
    TextView noPushNotification;

    private Toolbar mToolbar;
    TextView mToolbarTitle;

    MessageListAdapter mAdapter;

    /**
     * Each broadcast, including the one this screen sends after a row tap, rebuilds the list from
     * the database and installs a new adapter.
     */
    BroadcastReceiver pushNotificationUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getMessageList();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_notification);
        logShowEvents(null, null,  "Message List");

        // Views must be bound before the read starts, because its callback sets the adapter on
        // messageListView and changes the visibility of noPushNotification.
        initialViews();
        getMessageList();
        // Registered once here and unregistered in onDestroy, so the list also reloads while
        // another screen covers it; the unregister is wrapped in try/catch because it throws if
        // the receiver was never registered.
        registerReceiver(pushNotificationUpdateReceiver, new IntentFilter("action_push_notification_update"));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {

        try {
            unregisterReceiver(pushNotificationUpdateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishes this screen, and may start MainActivity first, before the default up handling
        // runs.
        handleBackAction();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        // super is not called here; handleBackAction finishes the activity itself.
        handleBackAction();
    }

    /**
     * When this activity is the root of the foreground task, MainActivity is started before
     * finishing, so going back lands there instead of ending the task.
     */
    private void handleBackAction() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);

        if (foregroundTaskInfo.baseActivity.equals(getComponentName())) {
            startActivity(new Intent(this, MainActivity.class));
        }

        finish();
    }

    /* Init Action */
    private void initialViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The default title is blanked so that only the custom toolbar_title text shows.
        mToolbar.setTitle("");
        mToolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        mToolbarTitle.setText(R.string.drawer_msg_notify);
        setSupportActionBar(mToolbar);
        // Shows the up arrow, whose press is handled in onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        messageListView = (ListView) findViewById(R.id.messageListView);
        noPushNotification = (TextView) findViewById(R.id.noPushNotification);
    }

    /* Load All Data Action */
    /* Retrieve Message List From DB */
    private void getMessageList() {
        // The read runs off the UI thread, and the callback runs from onPostExecute on the UI
        // thread. Only a null result shows the empty-state text; a list with zero rows still hides
        // it.
        new GetPushNotificationTask(this, new PostExecutionList() {
            @Override
            public void onPostExecution(ArrayList<PushNotification> result) {
                if (result != null) {
                    // Reverses the database order in place, so rows read as [A, B, C] are shown as
                    // C, B, A.
                    Collections.reverse(result);
                    // The adapter keeps this same list object as its displayList.
                    mAdapter = new MessageListAdapter(PushNotificationActivity.this, result);
                    messageListView.setAdapter(mAdapter);

                    messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            if (mAdapter != null) {
                                PushNotification mPushNotification = mAdapter.getItem(position);
                                if (mPushNotification != null) {
                                    // A news value of 0 means unread, and only then is the row
                                    // written, so reopening a read message leaves the database
                                    // unchanged.
                                    if (mPushNotification.getNews() == 0) {
                                        // The in-memory flag is changed first, so the unread mark
                                        // disappears right away, before the reload.
                                        mAdapter.updateNews(mPushNotification.getId());

                                        // Every column is written back with news set to 1, and the
                                        // row is matched by its id in the table
                                        // db_name_push_notification.
                                        ContentValues cv = new ContentValues();
                                        cv.put("id", mPushNotification.getId());
                                        cv.put("title", mPushNotification.getTitle());
                                        cv.put("content", mPushNotification.getContent());
                                        cv.put("date", mPushNotification.getDate());
                                        cv.put("news", 1);

                                        CallDBSQLMethod.UpdateDataBaseData(PushNotificationActivity.this, cv, "db_name_push_notification", "id = '" + mPushNotification.getId() + "'");
                                    }

                                    // Fires pushNotificationUpdateReceiver, which reloads this
                                    // list from the updated table, and reaches any other screen
                                    // registered for the same action.
                                    sendBroadcast(new Intent("action_push_notification_update"));
                                    // Recounts the unread rows for the launcher badge; this also
                                    // runs when the row was already read.
                                    PushNotificationBadger.updateAppNotificationCount(PushNotificationActivity.this);

                                    Intent showPush = new Intent(PushNotificationActivity.this, PushNotificationContent.class);
                                    // PushNotificationContent looks the message up by this id and
                                    // finishes if the id is -1 or the row is not found.
                                    showPush.putExtra("id", mPushNotification.getId());
                                    startActivity(showPush);
                                }
                            }
                        }
                    });

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            noPushNotification.setVisibility(View.GONE);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            noPushNotification.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }).execute();
    }

    /* Listener For Call Back Method */
    interface PostExecutionList {
        void onPostExecution(ArrayList<PushNotification> result);
    }

    /* Call the Data*/
    private class GetPushNotificationTask extends AsyncTask<Void, Void, ArrayList<PushNotification>> {

        Context mContext;
        PostExecutionList postExecution;

        GetPushNotificationTask(Context context, PostExecutionList onPost) {
            mContext = context;
            postExecution = onPost;
        }

        @Override
        protected ArrayList<PushNotification> doInBackground(Void... params) {
            // Stays null if the read throws.
            ArrayList<PushNotification> pushNotificationList = null;
            try {
                pushNotificationList = CallDBSQLMethod.getPushNotificationList(mContext);
            } catch (Exception e) {
                e.printStackTrace();
                // After cancel(true), onCancelled runs instead of onPostExecute, so the callback
                // is skipped and the list and empty-state text keep their previous state.
                cancel(true);
            }
            return pushNotificationList;
        }

        @Override
        protected void onPreExecute() {
            // Paired with closeProgressDialog in both onPostExecute and onCancelled, so the dialog
            // closes whichever way the task ends.
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(ArrayList<PushNotification> output) {
            closeProgressDialog();

            if (postExecution != null) {
                postExecution.onPostExecution(output);
            }
        }

        @Override
        protected void onCancelled() {
            closeProgressDialog();
        }
    }

    /**
     * displayList is the list passed in, and originalList is a separate list holding the same
     * elements.
     */
    class MessageListAdapter extends BaseAdapter {

        private Context mContext;
        List<PushNotification> displayList;
        ArrayList<PushNotification> originalList;
        private LayoutInflater inflator;

        MessageListAdapter(Context context, List<PushNotification> itemList) {
            mContext = context;
            inflator = (LayoutInflater) mContext
                    .getSystemService(mContext.LAYOUT_INFLATER_SERVICE);

            displayList = itemList;
            originalList = new ArrayList<PushNotification>();
            // addAll copies element references, so both lists point at the same PushNotification
            // objects.
            originalList.addAll(itemList);
        }

        @Override
        public int getCount() {
            return displayList.size();
        }

        @Override
        public PushNotification getItem(int position) {
            return displayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, not message ids; the click handler reads the message id
            // through getItem instead.
            return position;
        }

        /**
         * Marks the message with this id as read in both lists and redraws. Each loop keeps the
         * index of the last match. Example: with ids [5, 3, 9] and id 3, both lists give index 1.
         */
        public void updateNews(int id) {

            int indexOriginal = 0;
            for (PushNotification mPush : originalList) {
                if (mPush.getId() == id) indexOriginal = originalList.indexOf(mPush);
            }

            int indexDisplay = 0;
            for (PushNotification mPush : displayList) {
                if (mPush.getId() == id) indexDisplay = displayList.indexOf(mPush);
            }

            originalList.get(indexOriginal).setNewsRead();
            displayList.get(indexDisplay).setNewsRead();
            // Redraws the rows so that getView hides the unread mark.
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            MainListHolder mHolder;

            // A new row is inflated and its four views are cached in a holder on its tag; recycled
            // rows reuse that holder and skip findViewById.
            if (convertView == null) {
                mHolder = new MainListHolder();
                v = inflator.inflate(R.layout.view_message_list_item, null);
                mHolder.title = (TextView) v.findViewById(R.id.title);
                mHolder.content = (TextView) v.findViewById(R.id.content);
                mHolder.date = (TextView) v.findViewById(R.id.date);
                mHolder.news = (TextView) v.findViewById(R.id.news);
                v.setTag(mHolder);
            } else {
                mHolder = (MainListHolder) v.getTag();
            }

            mHolder.title.setText(displayList.get(position).getTitle());
            mHolder.content.setText(displayList.get(position).getContent());
            mHolder.date.setText(displayList.get(position).getDate());

            // Both branches set the visibility, because a recycled row keeps whatever state its
            // previous item left.
            if (displayList.get(position).getNews() == 0) {
                mHolder.news.setVisibility(View.VISIBLE);
            } else {
                mHolder.news.setVisibility(View.GONE);
            }

            return v;
        }

        /**
         * Per-row cache of the inflated views, attached to the row with setTag.
         */
        class MainListHolder {
            private TextView title;
            private TextView content;
            private TextView date;
            private TextView news;
        }
    }
}
