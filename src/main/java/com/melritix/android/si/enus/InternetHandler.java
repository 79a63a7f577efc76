/*
 * Sends GET and POST requests through HttpURLConnection with fifteen-second connect and read
 * timeouts. The public methods only build the URL or body and the content type. GET parameters are
 * URL-encoded and appended to the URL, while POST sends either form-encoded pairs or a JSON
 * string. All of them go through request, which reads a 200 response fully as UTF-8 and logs any
 * other status or exception.
 */
package com.melritix.android.si.enus;

import android.content.Context;
import android.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The app's HTTP calls. Each returns the response body, or "" when the request fails, which every
 * caller reads as a failure (and which the JSON parsers reject with a JSONException).
 */
public class InternetHandler {

    static final String TAG = "InternetHandler";
    /**
     * In milliseconds; GetBitmapFromUrl uses the same value.
     */
    static final int TIMEOUT = 15000;

    /**
     * GET with the show's extras: the show id and the app's language.
     */
    public static String sendGetDataToInternet(String url, ArrayList<NameValuePair> params, Context ctx) {
        ArrayList<NameValuePair> all = new ArrayList<>();
        // These two pairs come before the caller's own, so the server receives the show id and
        // language first.
        all.add(new BasicNameValuePair(Constant.SHOW_ID_YEAR, Constant.SHOW_ID_YEAR_PARAMS));
        all.add(new BasicNameValuePair("lang", ParentActivity.getLocale(ctx)));
        if (params != null) {
            all.addAll(params);
        }
        return request("GET", addGetDataToUrl(url, all, ctx), null, null);
    }

    public static String sendGetDataToInternetWithNoExtras(String url, ArrayList<NameValuePair> params, Context ctx) {
        // With null params the URL is sent unchanged.
        return request("GET", params == null ? url : addGetDataToUrl(url, params, ctx), null, null);
    }

    public static String addGetDataToUrl(String url, ArrayList<NameValuePair> params, Context ctx) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        // For example, "a?x=1" with lang=en becomes "a?x=1&lang=en", and "a" becomes "a?lang=en".
        return url + (url.contains("?") ? "&" : "?") + encode(params);
    }

    public static String sendPostDataToInternetUrl(ArrayList<NameValuePair> params, String url, Context ctx) {
        // The pairs are encoded exactly as for a query string, then sent as the request body.
        return request("POST", url, "application/x-www-form-urlencoded; charset=utf-8", encode(params));
    }

    public static String sendPostJSONToInternet(JSONObject body, String url, Context ctx) {
        return request("POST", url, "application/json; charset=utf-8", body.toString());
    }

    private static String encode(ArrayList<NameValuePair> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            try {
                for (NameValuePair p : params) {
                    // An ampersand goes before every pair except the first.
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    // A null value is sent as an empty value, for example "name=".
                    sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
                }
            } catch (Exception e) {
                // If encoding fails, the pairs built so far are still returned.
                Log.e(TAG, e.toString());
            }
        }
        return sb.toString();
    }

    private static String request(String method, String url, String contentType, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // GET calls pass a null body, so no output stream is opened and the method stays GET.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // Any status other than 200, including other 2xx codes, returns the same "" as a
            // network error.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, method + " " + url + " -> " + conn.getResponseCode());
                return "";
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // The whole body is copied in 8 KB reads before decoding, so a multibyte character is
            // never split across reads.
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, method + " " + url + ": " + e);
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
