/*
 * Reports whether the device has an active Wi-Fi or mobile data connection; the nested interface
 * declares a callback for the negative button of a network dialog.
 */
package com.melritix.android.si.enus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkUtils {

    /**
     * interface of Network dialog Negative Button onClick Method
     *
     */
    public interface networkDialogNegativeMethod {
        void onNetworkDialogNegativeButtonClick();
    }

    /**
     * check Connectivity Status
     *
     */
    public static boolean checkConnectivityStatus(Context con) {
        ConnectivityManager connMgr = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connMgr.getActiveNetworkInfo();

        boolean isInternetConnected;
        // A null active network means no connection. Any other active connection type, such as
        // Ethernet, also counts as not connected and is logged the same way.
        if (netInfo != null && (netInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                netInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
            isInternetConnected = true;
        } else {
            Log.d("Internet Checking", "Don't Have Network Connection");
            isInternetConnected = false;
        }
        return isInternetConnected;
    }

}
