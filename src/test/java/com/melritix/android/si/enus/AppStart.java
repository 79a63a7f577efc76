package com.melritix.android.si.enus;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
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
            // the device's clock moves on with the real one
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static int accounts = 0;
    static org.robolectric.android.controller.ActivityController<MainActivity> homeScreen;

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

    /** A new install: the app's static database helper, image loader and map module belong to the previous test's device. */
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
        CameraMgr.mCamera = null;
        java.lang.reflect.Field map = tw.melmemex.map.PerfectMap.class.getDeclaredField("instance");
        map.setAccessible(true);
        map.set(null, null);
        tw.melmemex.map.DataManager.clearCache();
        tw.melmemex.map.Data.Exhibitor.clearCache();
        StaticVarRestore.mapManagerHashMap = null;
        java.lang.reflect.Field scanner = tw.melmemex.utils.ble.BeaconScanner.class.getDeclaredField("instance");
        scanner.setAccessible(true);
        scanner.set(null, null);
    }

    /** Taps the first row of the list that shows the text. */
    static void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            java.util.List<String> texts = new ArrayList<>();
            AppRunner.collectTexts(list.getAdapter().getView(i, null, list), texts);
            if (texts.contains(text)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The texts that the list's rows show. */
    static java.util.List<String> rowTexts(ListView list) {
        java.util.List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            AppRunner.collectTexts(list.getAdapter().getView(i, null, list), texts);
        }
        return texts;
    }

    /** Opens the screen that the activity started last, as the device would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T opened = Robolectric.buildActivity(expected, intent).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return opened;
    }

    static MainActivity home() throws Exception {
        newInstall();
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        idleUntil(() -> CallDBSQLMethod.getListVersion(splash, "version_event_list") >= 1, 20000);
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // the start's refresh from the show's server is over before the test goes on
        idleUntil(() -> CallDBSQLMethod.getListVersion(splash, "version_event_list") == 2
                && CallDBSQLMethod.getListVersion(splash, "version_exhibitor_list") == 2
                && CallDBSQLMethod.getListVersion(splash, "version_product_list") == 2
                && CallDBSQLMethod.getSearchFilterList(splash).size() == 10, 20000);
        homeScreen = Robolectric.buildActivity(MainActivity.class, next).setup();
        return homeScreen.get();
    }
}
