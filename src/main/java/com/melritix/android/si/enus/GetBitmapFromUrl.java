/*
 * Opens an HTTP connection with the shared InternetHandler timeouts, decodes the body with
 * BitmapFactory, and disconnects on both success and failure.
 */
package com.melritix.android.si.enus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetBitmapFromUrl {

    /**
     * Downloads and decodes an image; null on failure. Must not run on the UI thread.
     */
    public static Bitmap getBitmapFromUrl(Context ctx, String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(InternetHandler.TIMEOUT);
            conn.setReadTimeout(InternetHandler.TIMEOUT);
            InputStream in = conn.getInputStream();
            // decodeStream gives null when the bytes are not an image, and that null is returned
            // exactly like a network failure.
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            return bmp;
        } catch (Exception e) {
            Log.e("GetBitmapFromUrl", url + ": " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
