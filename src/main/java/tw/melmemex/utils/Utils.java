/*
 * Small app-wide helpers: a string check, connectivity and location checks, and one shared
 * horizontal progress dialog that callers open, update and dismiss through ProgressHelper.
 */
package tw.melmemex.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.melritix.android.si.enus.NetworkUtils;

public final class Utils {

  /** The shared download progress dialog. */
  public static final ProgressHelper mProgressDialog = new ProgressHelper();

  /**
   * True for null and for a zero-length string; a string of spaces does not count as empty.
   */
  public static boolean isEmptyString(String s) {
    return s == null || s.length() == 0;
  }

  public static boolean isConnected(Context c) {
    return NetworkUtils.checkConnectivityStatus(c);
  }

  public static int getTargetSdkVersion(Context c) {
    return c.getApplicationInfo().targetSdkVersion;
  }

  /** Location services on, which BLE scan results need from Android M on. */
  public static boolean isGpsEnable(Context c) {
    android.location.LocationManager lm = (android.location.LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
    // Either provider being on counts, so location from the network provider alone returns true.
    return lm != null && (lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
        || lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER));
  }

  /** A horizontal progress dialog counting downloaded bytes; an unknown total shows it indeterminate. */
  public static class ProgressHelper {
    private ProgressDialog dialog;

    public void showWithProgress(Context ctx, String title, String message, boolean cancelable,
                                 DialogInterface.OnCancelListener onCancel) {
      // Any dialog still open is closed first, so the helper holds at most one dialog at a time.
      dismiss();
      dialog = new ProgressDialog(ctx);
      dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      dialog.setTitle(title);
      dialog.setMessage(message);
      dialog.setCancelable(cancelable);
      dialog.setOnCancelListener(onCancel);
      dialog.show();
    }

    public void setProgress(int downloaded, int total) {
      if (dialog == null) {
        return;
      }
      // A total of zero or less switches the dialog to indeterminate and leaves max and progress
      // unchanged; setProgress(500, 0) only shows a spinning bar.
      dialog.setIndeterminate(total <= 0);
      if (total > 0) {
        dialog.setMax(total);
        dialog.setProgress(downloaded);
      }
    }

    public void dismiss() {
      if (dialog != null && dialog.isShowing()) {
        dialog.dismiss();
      }
      // The reference is cleared even when the dialog was already hidden, so setProgress does
      // nothing until the next showWithProgress.
      dialog = null;
    }
  }
}
