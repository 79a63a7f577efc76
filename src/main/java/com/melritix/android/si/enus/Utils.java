/*
 * Holds small static helpers for toasts, email checks and JSON checks.
 */
package com.melritix.android.si.enus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Shows a toast; callers run on worker threads too, so it is always posted to the main looper.
     */
    public static void customToast(final Context c, final int stringResId, final int duration) {
        customToast(c, c.getString(stringResId), duration);
    }

    public static void customToast(final Context c, final CharSequence text, final int duration) {
        // Posting to the main looper makes this callable from any thread; the toast appears on the
        // next pass of the main loop.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(c, text, duration).show();
            }
        });
    }

    public static boolean isEmailValid(String s) {
        // A null string is treated as invalid rather than throwing.
        return s != null && Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    public static boolean isValidJSONObject(String s) {
        if (s == null) {
            return false;
        }
        try {
            // Only a JSON object passes; an array string such as "[1]" is rejected.
            new JSONObject(s);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
