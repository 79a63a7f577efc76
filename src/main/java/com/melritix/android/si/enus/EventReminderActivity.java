/*
 * Shows a reminder for an event passed in the launching intent's "data" bundle. One second after
 * creation it builds a non-cancelable dialog with the event's title, place and start time, starts
 * a looping vibration and shows the dialog. The inflater, dialog and vibrator are fields shared by
 * the delayed runnable, the button and dismiss listeners and the lifecycle methods. Pressing the
 * button or pausing the activity cancels the dialog, which stops the vibration through the dismiss
 * listener, and then finishes the activity. Without the bundle the activity finishes at once.
 */
package com.melritix.android.si.enus;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class EventReminderActivity extends Activity {

    /**
     * Created with the activity, so the delayed runnable is posted to the looper of the thread
     * that built the activity, where the dialog is then made.
     */
    Handler handler = new Handler();

    LayoutInflater inflater;

    /**
     * Stays null until the delayed runnable runs; onPause treats a non-null value as the sign that
     * the reminder has been shown.
     */
    Dialog settingDialog;

    /**
     * Set just before vibrating, so the dismiss listener only cancels a vibration that was
     * actually started.
     */
    Vibrator vib;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null && getIntent().getBundleExtra("data") != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Both null checks keep a second run of the runnable from creating another
                    // inflater or dialog.
                    if (inflater == null) {
                        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    }
                    if (settingDialog == null) {
                        settingDialog = new Dialog(EventReminderActivity.this);
                        View v = inflater.inflate(R.layout.dialog_event_reminder, null);

                        final Bundle data = getIntent().getBundleExtra("data");
                        TextView title = (TextView) v.findViewById(R.id.title);
                        title.setText(data.getString("event_title"));
                        TextView place = (TextView) v.findViewById(R.id.place);
                        place.setText(data.getString("event_place"));
                        TextView time = (TextView) v.findViewById(R.id.time);
                        // The start time is placed between two string resources, for example
                        // hint_1 + "10:00" + hint_2.
                        time.setText(getString(R.string.event_reminder_time_hint_1) + data.getString("event_start_time") + getString(R.string.event_reminder_time_hint_2));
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
                        // Both the button and onPause close the dialog with cancel, which also
                        // dismisses it, so this listener is the one place the looping vibration
                        // stops.
                        settingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (vib != null) {
                                    vib.cancel();
                                }
                            }
                        });
                        // Must come before setContentView, because Android rejects window feature
                        // requests once content has been set.
                        settingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        settingDialog.setContentView(v);
                        // The back key cannot close the dialog, so only the button or a pause ends
                        // the reminder.
                        settingDialog.setCancelable(false);
                    }
                    vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // Starts at once, vibrates for 3000 ms, then pauses 1000 ms; repeat index 0
                    // loops the whole pattern until cancel is called.
                    long[] pattern = {0, 3000, 1000};
                    vib.vibrate(pattern, 0);
                    settingDialog.show();
                }
            }, 1000);
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing within the first second leaves the activity running, since the dialog has not
        // been built yet.
        if (settingDialog != null) {
            settingDialog.cancel();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen closed within the first second drops the pending dialog and vibration.
        handler.removeCallbacksAndMessages(null);
    }
}
