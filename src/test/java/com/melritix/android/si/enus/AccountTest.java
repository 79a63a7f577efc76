/*
 * Robolectric tests of the visitor account flows: signing up, logging in, the ticket QR, editing
 * the profile, and uploading collection records and card notes. Each test starts from a fresh
 * install through AppStart.home and creates its own account under a new e-mail. It then drives the
 * real screens by filling fields and clicking, and checks toasts, the local database and what the
 * server sends back.
 */
package com.melritix.android.si.enus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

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

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void logInBringsDownFavouritesAndCards() throws Exception {
        // home() resets the app's static state and waits for the initial lists, so each test
        // begins like a new install.
        MainActivity home = AppStart.home();
        String email = AppStart.newEmail();
        int id = AppStart.signUpOnServer(home, email, "secret1");
        // what another device of this visitor uploaded: a collected exhibitor and a collected card
        JSONObject record = new JSONObject().put("user_id", String.valueOf(id)).put("target_id", "E002")
                .put("target_name", "Bolt Robotics").put("target_type", "exhibitor").put("time", "2017-05-20 10:00:00").put("status", 1);
        // The server acknowledges each upload with "S1". The records are posted before logging in
        // so that login has something to download.
        assertEquals("S1", InternetHandler.sendPostJSONToInternet(new JSONObject().put("data", new JSONArray().put(record)),
                "https://expo.example/app/api/collectRecord/update", home));
        JSONObject note = new JSONObject().put("user_id", String.valueOf(id)).put("target_id", "1001").put("note", "met at A101");
        assertEquals("S1", InternetHandler.sendPostJSONToInternet(new JSONObject().put("data", new JSONArray().put(note)),
                "https://expo.example//app/api/card/collect/list/update", home));

        // Logging in must finish the screen with RESULT_OK and store the visitor under the same id
        // the server returned.
        final LoginActivity login = AppStart.logIn(email, "secret1");
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(login).getResultCode());
        assertEquals(id, CallDBSQLMethod.getVisitorData(home).getId());
        // Favourites and cards arrive asynchronously after login; the card list becomes non-null
        // once it is stored.
        AppStart.idleUntil(() -> CallDBSQLMethod.getCardListData(home) != null, 10000);
        assertEquals("E002", CallDBSQLMethod.getExhibitorCollectionData(home).get(0).getExhibitorId());
        CardObject card = CallDBSQLMethod.getCardListData(home).get(0);
        // The card's name comes from the server's data for card 1001, and its note from the record
        // uploaded above.
        assertEquals("Mei Lin", card.getName());
        assertEquals("met at A101", card.getNote());
    }

    @Test
    public void logInAnswersWrongPasswordUnknownAccountAndEmptyFields() throws Exception {
        MainActivity home = AppStart.home();
        String email = AppStart.newEmail();
        AppStart.signUpOnServer(home, email, "secret1");

        // Each failed attempt is judged by its latest toast, so the toast is reset between
        // attempts.
        AppStart.logIn(email, "wrong-one");
        assertEquals(home.getString(R.string.message_wrong_password), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        AppStart.logIn(AppStart.newEmail(), "secret1");
        assertEquals(home.getString(R.string.message_account_not_exist), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        AppStart.logIn("", "secret1");
        assertEquals(home.getString(R.string.message_empty_account_and_password), ShadowToast.getTextOfLatestToast());
        // After three failed logins, no visitor is stored locally.
        assertNull(CallDBSQLMethod.getVisitorData(home));
    }

    /**
     * Opens the sign-up form from the login screen, fills it in and submits it. It returns once
     * the screen finishes or any toast appears, so callers check either the toast or the result
     * code.
     */
    static LoginActivity signUp(String email, String password, String confirm) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.signUpButton).performClick();
        ((EditText) login.findViewById(R.id.signAccountEdit)).setText(email);
        ((EditText) login.findViewById(R.id.signPasswordEdit)).setText(password);
        ((EditText) login.findViewById(R.id.signPasswordConfirmEdit)).setText(confirm);
        login.findViewById(R.id.signUpNewButton).performClick();
        AppStart.idleUntil(() -> login.isFinishing() || ShadowToast.getLatestToast() != null, 20000);
        return login;
    }

    @Test
    public void signUpStoresTheVisitorAndAnswersBadInput() throws Exception {
        MainActivity home = AppStart.home();
        // A malformed e-mail and a mismatched confirmation are each rejected with their own
        // message.
        signUp("not-an-email", "secret1", "secret1");
        assertEquals(home.getString(R.string.message_account_form), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        signUp(AppStart.newEmail(), "secret1", "secret2");
        assertEquals(home.getString(R.string.message_password_confirm_not_match), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        String email = AppStart.newEmail();
        LoginActivity done = signUp(email, "secret1", "secret1");
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(done).getResultCode());
        assertEquals(email, CallDBSQLMethod.getVisitorData(home).getEmail());
        ShadowToast.reset();
        // A second sign-up with the same e-mail must be refused as an existing account.
        signUp(email, "secret1", "secret1");
        assertEquals(home.getString(R.string.message_account_already_exist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileIsSavedLocallyAndUploaded() throws Exception {
        final MainActivity home = AppStart.home();
        String email = AppStart.newEmail();
        AppStart.signUpOnServer(home, email, "secret1");
        AppStart.logIn(email, "secret1");

        final PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        // Waits until the screen has loaded the stored visitor before typing into its fields.
        AppStart.idleUntil(() -> info.mVisitor != null, 10000);
        ((EditText) info.findViewById(R.id.name)).setText("Ann Lee");
        ((EditText) info.findViewById(R.id.organization)).setText("Lee Tools");
        // The toolbar button saves: the screen closes, and the local row already holds the new
        // name.
        info.findViewById(R.id.toolbar_text_btn).performClick();
        assertTrue(info.isFinishing());
        assertEquals("Ann Lee", CallDBSQLMethod.getVisitorData(home).getName());

        // The test treats an update flag of 0 as the upload being done, then reads the profile
        // back from the server.
        AppStart.idleUntil(() -> CallDBSQLMethod.getVisitorData(home).getUpdate() == 0, 20000);
        assertEquals(0, CallDBSQLMethod.getVisitorData(home).getUpdate());
        JSONObject onServer = AppStart.logInOnServer(home, email, "secret1");
        assertEquals("Ann Lee", onServer.getString("name"));
        assertEquals("Lee Tools", onServer.getString("comName"));
    }

    @Test
    public void ticketShowsTheQrOfTheLoggedInVisitorOrTheNoTicketMessage() throws Exception {
        final MainActivity home = AppStart.home();
        // Without a logged-in visitor, the ticket screen shows its no-ticket view.
        TicketActivity none = Robolectric.buildActivity(TicketActivity.class).setup().get();
        AppStart.idleUntil(() -> none.findViewById(R.id.noTicket).getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.VISIBLE, none.findViewById(R.id.noTicket).getVisibility());

        String email = AppStart.newEmail();
        AppStart.signUpOnServer(home, email, "secret1");
        AppStart.logIn(email, "secret1");
        final TicketActivity ticket = Robolectric.buildActivity(TicketActivity.class).setup().get();
        final ImageView qr = ticket.findViewById(R.id.ticketImg);
        // The QR image for the logged-in visitor is drawn asynchronously.
        AppStart.idleUntil(() -> qr.getDrawable() != null, 20000);
        assertNotNull(qr.getDrawable());
        assertTrue(ticket.findViewById(R.id.noTicket).getVisibility() != View.VISIBLE);
    }

    @Test
    public void leavingAScreenUploadsCollectionRecordsAndCardNotes() throws Exception {
        final MainActivity home = AppStart.home();
        String email = AppStart.newEmail();
        int id = AppStart.signUpOnServer(home, email, "secret1");
        AppStart.logIn(email, "secret1");
        ContentValues record = new ContentValues();
        record.put("user_id", String.valueOf(id));
        record.put("target_id", "P001");
        record.put("target_name", "CNC Lathe X1");
        record.put("target_type", "product");
        record.put("time", "2017-05-20 10:00:00");
        record.put("status", 1);
        // Both rows go straight into the local tables, bypassing the screens.
        CallDBSQLMethod.InsertDataBaseData(home, "db_name_collection_record", record);
        ContentValues card = new ContentValues();
        card.put("target_id", "1001");
        card.put("user_id", String.valueOf(id));
        card.put("note", "call back on Monday");
        card.put("status", 1);
        CallDBSQLMethod.InsertDataBaseData(home, "db_name_card_collection", card);

        // Pausing the ticket screen is what sends the rows; the test then waits until both pending
        // lists read null.
        Robolectric.buildActivity(TicketActivity.class).setup().pause();
        AppStart.idleUntil(() -> CallDBSQLMethod.getCollectionRecordList(home) == null
                && CallDBSQLMethod.getCardListUpdateData(home) == null, 20000);
        assertNull(CallDBSQLMethod.getCollectionRecordList(home));
        assertNull(CallDBSQLMethod.getCardListUpdateData(home));
        // Both uploads are checked by reading them back from the server for this visitor's id.
        String favourites = InternetHandler.sendGetDataToInternet("https://portal.example/expo/api/user/collect/list?user_id=" + id, null, home);
        assertEquals("P001", new JSONArray(favourites).getJSONObject(0).getString("target_id"));
        ArrayList<NameValuePair> who = new ArrayList<>();
        who.add(new BasicNameValuePair("user_id", String.valueOf(id)));
        // The card list is fetched with user_id added as a query parameter by the app's own
        // helper.
        String cards = InternetHandler.sendGetDataToInternetWithNoExtras(
                InternetHandler.addGetDataToUrl("https://server.example/expo/api/card/collect/list", who, home), null, home);
        assertEquals("call back on Monday", new JSONArray(cards).getJSONObject(0).getString("note"));
    }
}
