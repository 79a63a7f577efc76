package com.melritix.android.si.enus;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.time.Duration;
import java.util.ArrayList;

/** Starts the app as its launcher does: SplashScreen until its lists are stored, then the home screen. */
class AppStart {

    static void idleUntil(java.util.concurrent.Callable<Boolean> done, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.call() && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static int accounts = 0;

    /** An e-mail that no earlier run has signed up with. */
    static String newEmail() {
        return "visitor" + System.nanoTime() + "." + (accounts++) + "@test.example";
    }

    /** Signs up on the show's server through the app's own HTTP helper; answers the new visitor's id. */
    static int signUpOnServer(Context ctx, String email, String password) throws Exception {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("account", email));
        params.add(new BasicNameValuePair("password", password));
        return new JSONObject(InternetHandler.sendPostDataToInternetUrl(params, "https://portal.example/expo/api/user/sign", ctx))
                .getJSONObject("data").getInt("id");
    }

    /** The visitor as the show's server holds it, asked through the app's own HTTP helper. */
    static JSONObject logInOnServer(Context ctx, String email, String password) throws Exception {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("account", email));
        params.add(new BasicNameValuePair("password", password));
        return new JSONObject(InternetHandler.sendPostDataToInternetUrl(params, "https://portal.example/expo/api/user/login", ctx))
                .getJSONObject("data");
    }

    /** Logs in through LoginActivity as a visitor would; answers the finished screen. */
    static LoginActivity logIn(String email, String password) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginAccountEdit)).setText(email);
        ((EditText) login.findViewById(R.id.loginPasswordEdit)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        idleUntil(() -> login.isFinishing() || ShadowToast.getLatestToast() != null, 20000);
        return login;
    }

    /** A new install: the app's static database helper and image loader belong to the previous test's device. */
    static void newInstall() throws Exception {
        java.lang.reflect.Field helper = SQLiteDBHelper.class.getDeclaredField("mInstance");
        helper.setAccessible(true);
        if (helper.get(null) != null) {
            ((SQLiteDBHelper) helper.get(null)).close();
        }
        helper.set(null, null);
        CallDBSQLMethod.mDbHelper = null;
        CallDBSQLMethod.db = null;
        ParentActivity.imageLoaderImageToFile = null;
    }

    static MainActivity home() throws Exception {
        newInstall();
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        idleUntil(() -> CallDBSQLMethod.getListVersion(splash, "version_event_list") >= 1, 20000);
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }
}
