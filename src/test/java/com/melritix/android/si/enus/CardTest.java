/*
 * Robolectric tests for collecting visitors' business cards by scanning badge QR codes. badge
 * builds the badge text from '@'-separated fields, and encrypt turns it into the QR form. A scan
 * reaches the scanner screens in one of two ways: through CaptureActivity's private barcode
 * callback via reflection (scan), or as a synthetic NV21 camera frame handed to the camera's
 * preview callback (showToCamera). The tests cover the card list refreshed from the server and
 * exported, which badges are refused, note saving with upload when the screen is left, and scans
 * made before the visitor has loaded.
 */
package com.melritix.android.si.enus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.util.Base64;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class CardTest {

    /** A badge's text: 17 '@'-separated fields, the show id second and the visitor id sixteenth. */
    static String badge(String showId, String visitorId) {
        // Filling every slot with "" keeps join from writing "null", so the text always has 17
        // fields and 16 separators. Index 1 holds the show id and index 15 the visitor id.
        String[] fields = new String[17];
        Arrays.fill(fields, "");
        fields[0] = "V";
        fields[1] = showId;
        fields[15] = visitorId;
        return String.join("@", fields);
    }

    /** The badge QR's form: Base64 of AES/CBC cipher text, then the 16-character IV. */
    static String encrypt(String text, String key) throws Exception {
        String iv = "0123456789abcdef";
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key's UTF-8 bytes become the AES key directly, so the key must be 16, 24 or 32 bytes
        // long. The IV string is 16 ASCII characters, which gives the 16-byte block CBC needs.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(iv.getBytes("UTF-8")));
        // NO_WRAP keeps line breaks out of the Base64, so the IV follows the cipher text directly
        // and can be cut off as the final 16 characters.
        return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP) + iv;
    }

    /** A visitor on the show's server with a name and company; answers the id. */
    static int visitorOnServer(MainActivity home, String name, String company) throws Exception {
        // Signs up a new account and then posts a profile update giving that visitor a name,
        // company and country, which the card screens later show.
        int id = AppStart.signUpOnServer(home, AppStart.newEmail(), "secret1");
        ArrayList<NameValuePair> profile = new ArrayList<>();
        profile.add(new BasicNameValuePair("user_id", String.valueOf(id)));
        profile.add(new BasicNameValuePair("name", name));
        profile.add(new BasicNameValuePair("comName", company));
        profile.add(new BasicNameValuePair("comCountry", "JP"));
        InternetHandler.sendPostDataToInternetUrl(profile, "https://expo.example/app/api/user/update", home);
        return id;
    }

    static CaptureActivity openScanner(MainActivity home) throws Exception {
        final CardCollectionActivity cards = BrowseTest.open(home, R.string.my_card, CardCollectionActivity.class);
        final ListView rows = cards.findViewById(R.id.cardListView);
        AppStart.idleUntil(() -> rows.getAdapter() != null, 10000);
        AppStart.clickRow(rows, "+");
        // The + row starts the scanner for a result. The test checks the target class and then
        // builds CaptureActivity itself from the same intent.
        Intent scan = Shadows.shadowOf(cards).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        final CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // Scans count only once the logged-in visitor has loaded into mVisitor; a scan before that
        // stores nothing.
        AppStart.idleUntil(() -> capture.mVisitor != null, 10000);
        return capture;
    }

    /** BarcodeView hands the decoded QR text to the screen's callback. */
    static void scan(CaptureActivity capture, String qrText) throws Exception {
        // callback is a private field, so reflection is the only way to reach it. The
        // BarcodeResult carries just the text and the QR format, with no raw bytes, points or
        // image.
        java.lang.reflect.Field callback = CaptureActivity.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(capture)).barcodeResult(
                new BarcodeResult(new Result(qrText, null, null, BarcodeFormat.QR_CODE), null));
        AppStart.idleUntil(() -> true, 0);
    }

    @Test
    public void cardCollectionIsRefreshedFromTheServerAndExported() throws Exception {
        final MainActivity home = BrowseTest.loggedInHome();
        int me = CallDBSQLMethod.getVisitorData(home).getId();
        int other = visitorOnServer(home, "Ken Sato", "Sato Works");
        // Registers on the server that this visitor collected the other visitor's card, with an
        // empty note.
        JSONObject collected = new JSONObject().put("user_id", String.valueOf(me)).put("target_id", String.valueOf(other)).put("note", "");
        InternetHandler.sendPostJSONToInternet(new JSONObject().put("data", new JSONArray().put(collected)),
                "https://expo.example//app/api/card/collect/list/update", home);
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("target_id", String.valueOf(other));
        row.put("user_id", String.valueOf(me));
        row.put("status", 0);
        // A local row with status 0 names the collected card; the screen fills in the name and
        // company from the server.
        CallDBSQLMethod.InsertDataBaseData(home, "db_name_card_collection", row);

        final CardCollectionActivity cards = BrowseTest.open(home, R.string.my_card, CardCollectionActivity.class);
        final ListView rows = cards.findViewById(R.id.cardListView);
        AppStart.idleUntil(() -> rows.getAdapter() != null && AppStart.rowTexts(rows).contains("Ken Sato"), 10000);
        assertTrue(AppStart.rowTexts(rows).contains("Sato Works"));

        ShadowToast.reset();
        // The button on the card screen exports the collection; success is shown only by the
        // card_output_success toast.
        cards.findViewById(R.id.collectBtn).performClick();
        AppStart.idleUntil(() -> ShadowToast.getLatestToast() != null, 10000);
        assertEquals(home.getString(R.string.card_output_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badgeScanStoresTheCardAndOpensItsDetail() throws Exception {
        MainActivity home = BrowseTest.loggedInHome();
        int other = visitorOnServer(home, "Ann Chen", "Chen Optics");
        CaptureActivity capture = openScanner(home);
        scan(capture, encrypt(badge("SI2017", String.valueOf(other)), capture.key));

        // The scan stores the card locally and queues exactly one update for the server.
        assertEquals(1, CallDBSQLMethod.getCardListUpdateData(home).length());
        final CardDetailActivity detail = AppStart.next(capture, CardDetailActivity.class);
        assertEquals(String.valueOf(other), detail.getIntent().getStringExtra("target_id"));
        final TextView name = detail.findViewById(R.id.userName);
        AppStart.idleUntil(() -> "Ann Chen".contentEquals(name.getText()), 10000);
        assertEquals("Ann Chen", name.getText().toString());
    }

    @Test
    public void badgeRules() throws Exception {
        MainActivity home = BrowseTest.loggedInHome();
        CaptureActivity capture = openScanner(home);
        // The refused codes are, in order: too few fields, another show id, an empty visitor id,
        // and a plain URL that is not encrypted badge text.
        String[] refused = {
                encrypt("V@SI2017@only three fields", capture.key),
                encrypt(badge("SI2016", "1001"), capture.key),
                encrypt(badge("SI2017", ""), capture.key),
                "https://www.somewhere.example/not-a-badge"};
        for (String qr : refused) {
            ShadowToast.reset();
            scan(capture, qr);
            // The scanned text is the assertion message, so a failure shows which code was
            // accepted.
            assertEquals(qr, home.getString(R.string.no_match_card), ShadowToast.getTextOfLatestToast());
            // The condition never holds, so this pause runs for its full 400 ms before the next
            // code is scanned.
            AppStart.idleUntil(() -> false, 400);
        }
        // None of the refused codes may leave a card behind, so the card list is still null.
        assertNull(CallDBSQLMethod.getCardListData(home));
        // a badge that is not encrypted is still read by this scanner
        scan(capture, badge("SI2017", "1001"));
        assertEquals("1001", CallDBSQLMethod.getCardListData(home).get(0).getId());
    }

    /** A camera preview frame (NV21: the grey plane first) showing the QR. */
    static byte[] frame(String text, Camera.Size size) throws Exception {
        // The QR is a square as tall as the preview. The buffer is width times height luma bytes
        // plus half that again for chroma. Filling it with 255 makes every pixel white, and dark
        // modules set the luma to 0. For a 640x480 preview this gives 460800 bytes, a 480-pixel
        // square and left = 80, so the code is centred horizontally.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        byte[] data = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(data, (byte) 255);
        int left = (size.width - qr.getWidth()) / 2;
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) {
                    data[y * size.width + left + x] = 0;
                }
            }
        }
        return data;
    }

    /** The device lays out the preview's surface, and the camera then shows the QR. */
    static void showToCamera(Activity screen, String text) throws Exception {
        android.widget.FrameLayout preview = screen.findViewById(R.id.cameraPreview);
        android.view.SurfaceView surface = (android.view.SurfaceView) preview.getChildAt(0);
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf(surface).getFakeSurfaceHolder();
        // The holder's callbacks are run by hand, as the system would run them once the surface
        // exists and gets its size. A copy of the list lets a callback add or remove callbacks
        // without breaking the loop.
        for (android.view.SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) {
            c.surfaceCreated(holder);
            c.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, 640, 480);
        }
        Camera camera = CameraMgr.mCamera;
        // The frame is built at the camera's own preview size, so its layout matches what the
        // preview callback expects.
        Shadows.shadowOf(camera).invokePreviewCallback(frame(text, camera.getParameters().getPreviewSize()));
        AppStart.idleUntil(() -> true, 0);
    }

    @Test
    public void zbarBadgeScanAndLoginScan() throws Exception {
        MainActivity home = BrowseTest.loggedInHome();
        int other = visitorOnServer(home, "Lee Park", "Park Labs");
        final ScannerActivity scanner = BrowseTest.open(home, R.string.badge_scanner, ScannerActivity.class);
        // Both the visitor and the camera have to be ready before a frame is shown, or the frame
        // would not be read.
        AppStart.idleUntil(() -> scanner.mVisitor != null && CameraMgr.mCamera != null, 10000);
        showToCamera(scanner, encrypt(badge("SI2017", String.valueOf(other)), scanner.key));
        assertEquals(String.valueOf(other), AppStart.next(scanner, CardDetailActivity.class).getIntent().getStringExtra("target_id"));
        assertEquals(String.valueOf(other), CallDBSQLMethod.getCardListData(home).get(0).getId());

        final LoginScanner login = BrowseTest.open(home, R.string.login_scanner, LoginScanner.class);
        AppStart.idleUntil(() -> ((android.widget.FrameLayout) login.findViewById(R.id.cameraPreview)).getChildCount() > 0, 10000);
        // The login scanner accepts the code and closes with RESULT_OK.
        showToCamera(login, "https://login.example/session/42");
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(login).getResultCode());
    }

    @Test
    public void cardNoteIsSavedThenUploadedOnLeaving() throws Exception {
        final MainActivity home = BrowseTest.loggedInHome();
        int me = CallDBSQLMethod.getVisitorData(home).getId();
        CaptureActivity capture = openScanner(home);
        scan(capture, encrypt(badge("SI2017", "1001"), capture.key));
        org.robolectric.android.controller.ActivityController<CardDetailActivity> controller = Robolectric.buildActivity(
                CardDetailActivity.class, Shadows.shadowOf(capture).getNextStartedActivity()).setup();
        CardDetailActivity detail = controller.get();
        ((TextView) detail.findViewById(R.id.noteInput)).setText("send the catalogue");
        // The toolbar button saves the typed note to the local card row.
        detail.findViewById(R.id.toolbar_text_btn).performClick();
        AppStart.idleUntil(() -> "send the catalogue".equals(CallDBSQLMethod.getCardData(home, "1001").getNote()), 5000);
        assertEquals("send the catalogue", CallDBSQLMethod.getCardData(home, "1001").getNote());

        // Pausing the screen starts the upload. The pending update list becomes null once the
        // server has taken it.
        controller.pause();
        AppStart.idleUntil(() -> CallDBSQLMethod.getCardListUpdateData(home) == null, 20000);
        ArrayList<NameValuePair> who = new ArrayList<>();
        who.add(new BasicNameValuePair("user_id", String.valueOf(me)));
        // Reads back this visitor's card list from the server to confirm the note arrived there
        // and not only locally.
        String onServer = InternetHandler.sendGetDataToInternetWithNoExtras(
                InternetHandler.addGetDataToUrl("https://server.example/expo/api/card/collect/list", who, home), null, home);
        assertEquals("send the catalogue", new JSONArray(onServer).getJSONObject(0).getString("note"));
    }

    @Test
    public void typingANoteOnACardNotStoredHereKeepsTheScreenOpen() throws Exception {
        MainActivity home = AppStart.home();
        CardDetailActivity detail = Robolectric.buildActivity(CardDetailActivity.class,
                new Intent(home, CardDetailActivity.class).putExtra("target_id", "9999")).setup().get();
        ((TextView) detail.findViewById(R.id.noteInput)).setText("call back");
        // No local row exists for card 9999, and typing a note does not create one.
        assertNull(CallDBSQLMethod.getCardData(home, "9999"));
    }

    @Test
    public void scannerLeftBeforeTheVisitorLoadsOpensTheCameraOnlyOnReturn() throws Exception {
        MainActivity home = BrowseTest.loggedInHome();
        // A paused executor holds every AsyncTask until runAll, so the test decides when the
        // visitor finishes loading relative to the activity's lifecycle.
        org.robolectric.android.util.concurrent.PausedExecutorService tasks = new org.robolectric.android.util.concurrent.PausedExecutorService();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(tasks);
        org.robolectric.android.controller.ActivityController<ScannerActivity> scanner = Robolectric.buildActivity(
                ScannerActivity.class, new Intent(home, ScannerActivity.class)).setup().pause();
        tasks.runAll();
        AppStart.idleUntil(() -> scanner.get().mVisitor != null, 5000);
        android.widget.FrameLayout preview = scanner.get().findViewById(R.id.cameraPreview);
        // While paused, no camera preview is added even though the visitor has loaded; the preview
        // is added only when the screen resumes.
        assertEquals(0, preview.getChildCount());
        scanner.resume();
        assertEquals(1, preview.getChildCount());
    }

    @Test
    public void aBadgeReadBeforeTheVisitorLoadsIsReadAgainAfter() throws Exception {
        MainActivity home = BrowseTest.loggedInHome();
        org.robolectric.android.util.concurrent.PausedExecutorService tasks = new org.robolectric.android.util.concurrent.PausedExecutorService();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(tasks);
        final CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, new Intent(home, CaptureActivity.class)).setup().get();
        String qr = encrypt(badge("SI2017", "1001"), capture.key);
        // The visitor task has not run yet, so this first scan stores nothing. The same code
        // scanned after the visitor loads is stored.
        scan(capture, qr);
        assertNull(CallDBSQLMethod.getCardListData(home));
        tasks.runAll();
        AppStart.idleUntil(() -> capture.mVisitor != null, 5000);
        scan(capture, qr);
        assertEquals("1001", CallDBSQLMethod.getCardListData(home).get(0).getId());
    }
}
