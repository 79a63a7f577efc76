/*
 * Shows a non-cancelable "Calibrate Compass" alert that reports compass sensor accuracy, kept as
 * one shared instance tied to the Context it was built with. getInstance rebuilds that instance
 * whenever a different Context is passed, and dismisses the old dialog first through destroy.
 * setAccuracy opens the dialog for weak readings and, while it is visible, recolors and relabels
 * the accuracy text. Ticking the checkbox before pressing Dismiss silences further reminders from
 * that instance.
 */
package tw.melmemex.map;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AccuracyDialog {

    /**
     * Replaced by getInstance when the Context changes, and cleared by destroy.
     */
    private static AccuracyDialog instance;

    private Context context;
    private AlertDialog dialog;
    private LinearLayout dialogView;
    /**
     * Cleared when Dismiss is pressed with the checkbox ticked; from then on setAccuracy returns
     * at once until a new instance is built.
     */
    private boolean remindEnabled = true;

    private AccuracyDialog(@NonNull Context context) {
        this.context = context;
        // Inflated with no parent so the builder can use it as the dialog body; setAccuracy and
        // the Dismiss handler both look up their views in it.
        dialogView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_accuracy, null);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("Calibrate Compass");
        alertDialog.setView(dialogView);
        // With cancel disabled, back presses and outside taps leave it open, so Dismiss is the
        // only way to close it.
        alertDialog.setCancelable(false);
        alertDialog.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.check);
                remindEnabled = !checkBox.isChecked();
            }
        });
        dialog = alertDialog.create();
    }

    public static AccuracyDialog getInstance(@NonNull Context context) {
        // The outer test skips the lock when the cached instance already belongs to this Context,
        // and the inner test repeats it under the class lock. Contexts are compared by identity,
        // so any other Context object causes a rebuild.
        if(instance == null || context != instance.getContext()) {
            synchronized (AccuracyDialog.class) {
                if(instance == null || context != instance.getContext()) {
                    AccuracyDialog.destroy();
                    instance = new AccuracyDialog(context);
                }
            }
        }

        return instance;
    }

    public Context getContext() {
        return this.context;
    }

    public static void destroy() {
        if(instance != null && instance.dialog != null) {
            instance.dialog.dismiss();
            instance = null;
        }
    }

    public void setAccuracy(int accuracy) {
        if(!remindEnabled)
            return ;

        // Only the three weaker statuses open the dialog; HIGH never opens it.
        switch(accuracy) {
            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
            case SensorManager.SENSOR_STATUS_UNRELIABLE:
                if(this.dialog != null && !this.dialog.isShowing())
                    this.dialog.show();
        }

        // The label is refreshed only while the dialog is visible, so a HIGH reading turns an open
        // dialog's text green "High" without closing it, and LOW shows red "Low".
        if(this.dialog.isShowing()) {
            TextView accuracyView = (TextView) this.dialogView.findViewById(R.id.accuracy);

            String accuracyStr;
            switch(accuracy) {
                case SensorManager.SENSOR_STATUS_ACCURACY_HIGH: {
                    accuracyView.setTextColor(Color.GREEN);
                    accuracyStr = "High";
                    break;
                }
                case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM: {
                    accuracyStr = "Medium";
                    accuracyView.setTextColor(accuracyView.getContext().getResources().getColor(android.R.color.holo_orange_light));
                    break;
                }
                case SensorManager.SENSOR_STATUS_ACCURACY_LOW: {
                    accuracyView.setTextColor(Color.RED);
                    accuracyStr = "Low";
                    break;
                }
                case SensorManager.SENSOR_STATUS_UNRELIABLE: {
                    accuracyView.setTextColor(Color.RED);
                    accuracyStr = "Unreliable";
                    break;
                }
                // Any status outside the four constants is shown as red "Unreliable".
                default: {
                    accuracyView.setTextColor(Color.RED);
                    accuracyStr = "Unreliable";
                }
            }

            accuracyView.setText(accuracyStr);
        }
    }
}
