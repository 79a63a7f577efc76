/*
 * Pops up one push message as a vibrating dialog; no layout is set on the activity itself.
 * onCreate takes the id extra, reads the whole stored list in the background and searches it for
 * that id. A missing id, a null list or no match finishes the activity. showPushNotification
 * builds a non-cancelable dialog with the title, content and time, then starts a one-shot
 * vibration. The dialog closes through its button or through onPause, and the activity finishes
 * with it; closing the dialog stops the vibration.
 */
package com.melritix.android.si.enus;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class PushNotificationDisplayer extends ParentActivity {

    LayoutInflater inflater;
    Dialog settingDialog;
    Vibrator vib;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (inflater == null) {
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        // -1 means no id was passed.
        final int id = getIntent().getIntExtra("id", -1);
        if (id == -1) {
            finish();
        } else {
            getMessageList(new PostExecutionList() {
                @Override
                public void onPostExecution(ArrayList<PushNotification> result) {
                    if (result != null) {
                        PushNotification mPushNotification = null;
                        // A linear search where the first element with a matching id wins and the
                        // loop stops.
                        for (PushNotification pushNotification : result) {
                            if (pushNotification.getId() == id) {
                                mPushNotification = pushNotification;
                                break;
                            }
                        }

                        if (mPushNotification != null) {
                            showPushNotification(mPushNotification);
                        } else {
                            finish();
                        }
                    } else {
                        finish();
                    }
                }
            });
        }
    }

    private void showPushNotification(PushNotification mPushNotification) {
        // Kept in a field so that the button, the dismiss path and onPause can reach it.
        settingDialog = new Dialog(this);
        View v = inflater.inflate(R.layout.view_dialog_push_notification, null);

        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(mPushNotification.getTitle());
        TextView content = (TextView) v.findViewById(R.id.content);
        content.setText(mPushNotification.getContent());
        TextView time = (TextView) v.findViewById(R.id.time);
        time.setText(mPushNotification.getDate());
        Button positiveBtn = (Button) v.findViewById(R.id.positive);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (settingDialog != null) {
                    settingDialog.cancel();
                }

                finish();
            }
        });

        // cancel() also dismisses, so both the button and onPause reach this listener and stop the
        // vibration.
        settingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (vib != null) {
                    vib.cancel();
                }
            }
        });

        // Must come before setContentView, because Android requires window features to be
        // requested before content is added.
        settingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        settingDialog.setContentView(v);
        // Back presses and outside taps cannot close the dialog; only the button or onPause can.
        settingDialog.setCancelable(false);
        settingDialog.show();

        vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE); // Start immediately, vibrate for 3000 milliseconds, then pause for 1000 milliseconds
        // A repeat index of -1 plays the pattern once instead of looping.
        vib.vibrate(new long[]{0, 3000, 1000}, -1);
    }

    /* Retrieve Message List From DB */
    private void getMessageList(final PostExecutionList postExecutionList) {
        new GetPushNotificationTask(this, postExecutionList).execute();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen closes both the popup and the activity. If the pause comes before the
        // dialog exists, for example while the list is still loading, this does nothing.
        if (settingDialog != null) {
            settingDialog.cancel();
            finish();
        }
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
            ArrayList<PushNotification> pushNotificationList = null;
            try {
                pushNotificationList = CallDBSQLMethod.getPushNotificationList(mContext);
            } catch (Exception e) {
                e.printStackTrace();
                // After cancel(true) only onCancelled runs; it hands on no list, so the activity
                // finishes as it does for an empty one.
                cancel(true);
            }
            return pushNotificationList;
        }

        @Override
        protected void onPreExecute() {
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
            if (postExecution != null) {
                postExecution.onPostExecution(null);
            }
        }
    }
}
