/*
 * Presents a login form and a sign-up form on one screen, switching between them by visibility,
 * and posts their inputs to a server on background threads. The loginViewOnTop flag records which
 * form is showing. The sign-up button clears it, and both back and up navigation restore the login
 * form before they ever close the screen. A successful login stores the returned visitor profile
 * locally, saves the QR ticket image, then chains a favourites sync and a card-collection sync,
 * while a successful sign-up stores only the profile. Each request helper retries on a null or
 * empty reply, then hands the last reply to a callback that parses it and reports the outcome on
 * the UI thread, finishing with RESULT_OK on success.
 */
package com.melritix.android.si.enus;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on inherited helpers for the progress dialog, locale lookups, image saving and event
 * logging, none of which are defined in this class.
 */
public class LoginActivity extends ParentActivity {

    /**
     * Hidden while the login form shows; made visible, with a title and an up arrow, only for the
     * sign-up form.
     */
    Toolbar mToolbar;
    TextView mToolbarTitle;
    ImageView loginLogo;
    /**
     * The handlers below keep one of these two containers visible and the other gone, and
     * loginViewOnTop tells which one is showing.
     */
    View loginView;
    View signUpView;
    EditText loginAccount;
    EditText loginPassword;
    EditText signAccount;
    EditText signPassword;
    EditText signPasswordConfirm;
    Button signUpButton;
    Button loginButton;
    /**
     * Submits the sign-up form; distinct from signUpButton, which only switches the screen to that
     * form.
     */
    Button signUpNewButton;
    /**
     * Clickable hint that opens the privacy page in a browser.
     */
    TextView signUpNewHint;
    TextView forgetPassword;

    /**
     * Holds only the most recently started request thread; each helper call, including each retry,
     * overwrites it.
     */
    Thread request;

    /**
     * True while the login form is showing; it decides whether back and up return to the login
     * form or close the activity.
     */
    boolean loginViewOnTop;



    /**
     * Sets the flag before the views are built, so back navigation starts from the login form,
     * then wires every view through initialViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loginViewOnTop = true;

        setContentView(R.layout.activity_login);

        logShowEvents(null, null, "Login Page");

        initialViews();
    }

    /**
     * Runs on every start, not just the first, so the focus move below happens each time the
     * activity becomes visible again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        RelativeLayout focuslayout = (RelativeLayout) findViewById(R.id.RequestFocusLayout);
        // this will clear focus from current View
        focuslayout.requestFocus();
    }

    /**
     * From the sign-up form, restores the login layout (toolbar hidden, logo shown, up arrow off),
     * hides the soft keyboard and resets the flag. From the login form, it finishes the activity.
     * Either way it returns the superclass result.
     */
    @Override
    public boolean onSupportNavigateUp() {

        if(!loginViewOnTop){
            mToolbarTitle.setText("");
            loginView.setVisibility(View.VISIBLE);
            signUpView.setVisibility(View.GONE);
            mToolbar.setVisibility(View.GONE);
            loginLogo.setVisibility(View.VISIBLE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            // getCurrentFocus can be null when nothing holds focus, so the keyboard is hidden only
            // when a focused view supplies a window token.
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            loginViewOnTop = true;


        } else{
            finish();
        }

        return super.onSupportNavigateUp();
    }

    /**
     * Performs the same restore as onSupportNavigateUp, so the hardware back key and the toolbar
     * arrow behave alike. super.onBackPressed is never called, so the login-form case closes only
     * through finish.
     */
    @Override
    public void onBackPressed() {

        if(!loginViewOnTop){
            mToolbarTitle.setText("");
            loginView.setVisibility(View.VISIBLE);
            signUpView.setVisibility(View.GONE);
            mToolbar.setVisibility(View.GONE);
            loginLogo.setVisibility(View.VISIBLE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            loginViewOnTop = true;

        } else{
            finish();
        }
    }

    /**
     * Finds every view and attaches all listeners; must run after setContentView, since each
     * findViewById searches that layout. The toolbar starts hidden and without an up arrow because
     * the login form is shown first.
     */
    private void initialViews() {

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        mToolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        mToolbar.setVisibility(View.GONE);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        loginLogo = (ImageView) findViewById(R.id.loginLogo);
        // Any locale other than "zh" falls through to the English banner, so the "en" case and the
        // default pick the same image.
        String locale = getRealTimeLocale(this);
        switch (locale){
            case "en":
                loginLogo.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.test_banner));
                break;
            case "zh":
                loginLogo.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.test_banner_zh));
                break;
            default:
                loginLogo.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.test_banner));
                break;
        }
        loginLogo.setVisibility(View.VISIBLE);

        loginView = findViewById(R.id.loginView);
        signUpView = findViewById(R.id.signUpView);
        loginAccount = (EditText) findViewById(R.id.loginAccountEdit);
        loginPassword = (EditText) findViewById(R.id.loginPasswordEdit);
        signAccount = (EditText) findViewById(R.id.signAccountEdit);
        signPassword = (EditText) findViewById(R.id.signPasswordEdit);
        signPasswordConfirm = (EditText) findViewById(R.id.signPasswordConfirmEdit);




        signUpButton = (Button) findViewById(R.id.signUpButton);

        // Switches to the sign-up form. The flag is cleared first so that back and up will restore
        // the login form instead of closing.
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                loginViewOnTop = false;

                loginView.setVisibility(View.GONE);
                signUpView.setVisibility(View.VISIBLE);
                mToolbarTitle.setText(R.string.sign_up_button);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                mToolbar.setVisibility(View.VISIBLE);
                loginLogo.setVisibility(View.GONE);

            }
        });

        signUpNewHint = (TextView) findViewById(R.id.signUpNewHint);
        // Html.fromHtml renders the markup held in the string resource, so the hint can be styled
        // from resources.
        signUpNewHint.setText(Html.fromHtml(getString(R.string.sign_up_button_hint)));
        signUpNewHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page path follows the locale: "zh" goes to the zh_TW page and everything
                // else to en_US, so "fr" yields the en_US/privacy/info.html path.
                String url = "https://www.expo-site.example/";
                String locale = getLocale(LoginActivity.this);
                switch(locale){
                    case "en":
                        url += "en_US/privacy/info.html";
                        break;
                    case "zh":
                        url += "zh_TW/privacy/info.html";
                        break;
                    default:
                        url += "en_US/privacy/info.html";
                        break;
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });

        // Dims the hint to half opacity while pressed and restores it on release or cancel.
        // Returning false leaves the event unconsumed, so the click listener above still fires.
        signUpNewHint.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1f);
                        break;
                }
                return false;
            }
        });

        forgetPassword = (TextView) findViewById(R.id.forgetPassword);
        forgetPassword.setText(Html.fromHtml(getString(R.string.forget_password)));
        forgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String locale = getLocale(LoginActivity.this);
                // The locale string is appended unchanged as the lang query parameter;
                // FLAG_ACTIVITY_NEW_TASK opens the page in a separate task.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/expo/password/forget?showIDYear=SI2017&lang=" + locale));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }
        });

        // Gives the same press feedback as the sign-up hint, again without consuming the event.
        forgetPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1f);
                        break;
                }
                return false;
            }
        });

        loginButton = (Button) findViewById(R.id.loginButton);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only empty fields block a login. Whitespace counts as content, so an account of
                // three spaces passes this check.
                if(checkLoginField()){

                    CaptureActivity.DataMatchingMethod onDataObtain;

                    // The dialog is closed at the very start of the response callback, whatever
                    // the outcome.
                    showProgressDialog();

                    ArrayList<NameValuePair> params;
                    // Starting at 3 against the helper's limit of 5 gives at most three attempts:
                    // attempts 3 and 4 retry on an empty reply, and attempt 5 passes whatever came
                    // back to the callback.
                    int retry = 3;

                    params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("account", loginAccount.getText().toString()));
                    params.add(new BasicNameValuePair("password", loginPassword.getText().toString()));
                    // The show year is fixed and matches the value used in the forgotten-password
                    // URL.
                    params.add(new BasicNameValuePair("showIDYear", "SI2017"));

                    onDataObtain = new CaptureActivity.DataMatchingMethod() {

                        @Override
                        public void afterMatching(String responseString) {

                            closeProgressDialog();

                            try {


                                JSONObject jsonObject = new JSONObject(responseString);
                                // Declared final so the UI runnable below can read it; a missing
                                // result_code key throws JSONException and skips both storage and
                                // the result message.
                                final String responseCode = jsonObject.getString("result_code");
                                // Only S1 carries a data object. Any other code skips storage and
                                // goes straight to the message mapping below.
                                if(responseCode.equals("S1")) {

                                    jsonObject = jsonObject.getJSONObject("data");

                                    // Each getInt or getString throws if its key is absent, so a
                                    // partial data object aborts the whole success path, including
                                    // the success message.
                                    int id = jsonObject.getInt("id");
                                    String name = jsonObject.getString("name");
                                    String comName = jsonObject.getString("comName");
                                    String comCountry = jsonObject.getString("comCountry");
                                    String comTitle = jsonObject.getString("comTitle");
                                    String email = jsonObject.getString("email");
                                    String comAddress = jsonObject.getString("comAddress");
                                    String comTel = jsonObject.getString("comTel");
                                    String comMobile = jsonObject.getString("comMobile");
                                    String comWebsite = jsonObject.getString("comWebsite");
                                    String qrCode = jsonObject.getString("qrCode");



                                    //Load QR Ticket image, and Save as File
                                    ImageView temp = new ImageView(LoginActivity.this);
                                    // The ImageView is never added to the layout; it only serves
                                    // as the target loadImageToFile takes. The file name embeds
                                    // the user id, so id 42 gives visitor_42_qr_ticket_image.png.
                                    loadImageToFile(temp, qrCode, Constant.TICKET_FOLDER_PATH, "visitor_" + id + "_qr_ticket_image.png");



                                    // Clearing comes before the insert, so the profile just
                                    // received is written into an emptied visitor table.
                                    CallDBSQLMethod.clearTableData(LoginActivity.this, "db_name_visitor");
                                    ContentValues cv = new ContentValues(); // here we are creating an object of entity
                                    cv.put("id", id);
                                    cv.put("name", name);
                                    cv.put("comName", comName);
                                    cv.put("comCountry", comCountry);
                                    cv.put("comTitle", comTitle);
                                    cv.put("email", email);
                                    cv.put("comAddress", comAddress);
                                    cv.put("comTel", comTel);
                                    cv.put("comMobile", comMobile);
                                    cv.put("comWebsite", comWebsite);
                                    cv.put("qrCode", qrCode);
                                    CallDBSQLMethod.InsertDataBaseData(LoginActivity.this, "db_name_visitor", cv);




                                    //Sync Favorite items
                                    CaptureActivity.DataMatchingMethod onSyncFavorite;
                                    // Both the favourite and card syncs start at 0, so each gets
                                    // up to six attempts (0 through 5), more than the login
                                    // request.
                                    int retry = 0;

                                    // Runs once the favourites reply arrives. It marks matching
                                    // local rows and only then starts the card sync, so the two
                                    // syncs run one after the other.
                                    onSyncFavorite = new CaptureActivity.DataMatchingMethod() {
                                        @Override
                                        public void afterMatching(String responseString) {

                                            try {

                                                JSONArray jsonarr = new JSONArray(responseString);

                                                // Each entry sets status 1 on the row whose id
                                                // equals target_id, in the table chosen by
                                                // target_type. Unknown types are skipped, and an id
                                                // with no local row matches nothing.
                                                for(int i = 0; i < jsonarr.length(); ++i){
                                                    JSONObject item = jsonarr.getJSONObject(i);
                                                    String targetType = item.getString("target_type");
                                                    String targetID = item.getString("target_id");

                                                    ContentValues cv = new ContentValues();
                                                    // Only status is written, so the other columns of a
                                                    // matched row keep their values.
                                                    cv.put("status", 1);

                                                    // quotes are doubled so the id stays a single SQL literal
                                                    String safeTargetID = targetID.replace("'", "''");

                                                    if(targetType != null){
                                                        switch(targetType){
                                                            case "exhibitor":
                                                                CallDBSQLMethod.UpdateDataBaseData(LoginActivity.this, cv, "db_name_exhibitor_list", " id = '" + safeTargetID + "'");
                                                                break;
                                                            case "product":
                                                                CallDBSQLMethod.UpdateDataBaseData(LoginActivity.this, cv, "db_name_product_list", " id = '" + safeTargetID + "'");
                                                                break;
                                                            case "event":
                                                                CallDBSQLMethod.UpdateDataBaseData(LoginActivity.this, cv, "db_name_schedule_list", " id = '" + safeTargetID + "'");
                                                                break;
                                                        }
                                                    }
                                                }



                                            } catch (Exception e) {
                                                // A parse failure stops marking at the failing
                                                // entry, but the card sync below still starts
                                                // because it sits outside this try.
                                                e.printStackTrace();
                                            }

                                            //Sync Card Collection
                                            CaptureActivity.DataMatchingMethod onSyncCard;
                                            int retry = 0;

                                            onSyncCard = new CaptureActivity.DataMatchingMethod() {
                                                @Override
                                                public void afterMatching(String responseString) {

                                                    try {

                                                        JSONArray jsonarr = new JSONArray(responseString);

                                                        // Each card entry becomes a new row with status 0,
                                                        // using the server's field names as the column
                                                        // names.
                                                        for(int i = 0; i < jsonarr.length(); ++i){
                                                            JSONObject item = jsonarr.getJSONObject(i);

                                                            String targetID = item.getString("target_id");
                                                            String userID = item.getString("user_id");
                                                            String cardName = item.getString("Name");
                                                            String cardCompany = item.getString("Company_Name");
                                                            String cardEmail = item.getString("Email");
                                                            String cardCountry = item.getString("Country_Code");
                                                            String cardNote = item.getString("note");

                                                            ContentValues cv = new ContentValues();
                                                            cv.put("target_id", targetID);
                                                            cv.put("user_id", userID);
                                                            cv.put("Name", cardName);
                                                            cv.put("Company_Name", cardCompany);
                                                            cv.put("Email", cardEmail);
                                                            cv.put("Country_Code", cardCountry);
                                                            cv.put("note", cardNote);
                                                            cv.put("status", 0);

                                                            CallDBSQLMethod.InsertDataBaseData(LoginActivity.this, "db_name_card_collection", cv);
                                                        }



                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                }
                                            };

                                            // Uses the profile id captured from the login reply,
                                            // so the cards fetched belong to the user who just
                                            // logged in.
                                            syncCardRequest(id, onSyncCard, retry);

                                        }
                                    };

                                    // Started before the result message is posted and never
                                    // awaited, so the activity may finish while both syncs are
                                    // still running on their own threads.
                                    syncFavoriteRequest(id, onSyncFavorite, retry);

                                }



                                // UI work is posted to the main thread because this callback runs
                                // on the request thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        String message;

                                        boolean returnSuccess = false;

                                        // Maps the result code to a message: S1 is success, F1 an
                                        // unknown account, F2 a wrong password, and anything else
                                        // a server error.
                                        switch (responseCode){
                                            case "S1":
                                                message = getString(R.string.message_success);
                                                returnSuccess = true;
                                                break;
                                            case "F1":
                                                message = getString(R.string.message_account_not_exist);
                                                break;
                                            case "F2":
                                                message = getString(R.string.message_wrong_password);
                                                break;
                                            default:
                                                message = getString(R.string.message_server_error);
                                                break;
                                        }

                                        Utils.customToast(LoginActivity.this, message, Toast.LENGTH_SHORT);

                                        // Only success returns RESULT_OK and closes the screen;
                                        // failures leave the form open for another try.
                                        if(returnSuccess){
                                            setResult(RESULT_OK);
                                            finish();
                                        }

                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                                Utils.customToast(LoginActivity.this, R.string.network_error_message, Toast.LENGTH_SHORT);
                            }
                        }
                    };

                    // Starts the first attempt on a new thread with retry 3, and the click handler
                    // returns at once.
                    sendLoginRequest(onDataObtain, params, retry);
                }else{
                    // Reached when either login field is empty.
                    Utils.customToast(LoginActivity.this, R.string.message_empty_account_and_password, Toast.LENGTH_SHORT);
                }
            }
        });

        signUpNewButton = (Button) findViewById(R.id.signUpNewButton);

        signUpNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks run in order and stop at the first failure, each with its own toast: all
                // fields filled, account is an email, password has at least six characters,
                // confirmation matches.
                if(checkSignField()){

                    if(checkSignAccountEmail()){

                        if(checkSignPasswordForm()){
                            if(checkSignPasswordConfirm()){


                                CaptureActivity.DataMatchingMethod onDataObtain;

                                showProgressDialog();

                                ArrayList<NameValuePair> params;
                                // Uses the same starting value as login, so up to three attempts.
                                int retry = 3;

                                params = new ArrayList<NameValuePair>();
                                params.add(new BasicNameValuePair("account", signAccount.getText().toString()));
                                // Unlike login, no show year is sent, and the confirmation field
                                // is only compared locally, never posted.
                                params.add(new BasicNameValuePair("password", signPassword.getText().toString()));

                                onDataObtain = new CaptureActivity.DataMatchingMethod() {

                                    @Override
                                    public void afterMatching(String responseString) {

                                        closeProgressDialog();

                                        try {
                                            JSONObject jsonObject = new JSONObject(responseString);
                                            final String responseCode = jsonObject.getString("result_code");
                                            // A sign-up success stores the profile like a login
                                            // does and also sets visitor_update to 0. It neither
                                            // saves a QR image nor syncs favourites or cards.
                                            if(responseCode.equals("S1")) {
                                                jsonObject = jsonObject.getJSONObject("data");

                                                int id = jsonObject.getInt("id");
                                                String name = jsonObject.getString("name");
                                                String comName = jsonObject.getString("comName");
                                                String comCountry = jsonObject.getString("comCountry");
                                                String comTitle = jsonObject.getString("comTitle");
                                                String email = jsonObject.getString("email");
                                                String comAddress = jsonObject.getString("comAddress");
                                                String comTel = jsonObject.getString("comTel");
                                                String comMobile = jsonObject.getString("comMobile");
                                                String comWebsite = jsonObject.getString("comWebsite");
                                                String qrCode = jsonObject.getString("qrCode");



                                                CallDBSQLMethod.clearTableData(LoginActivity.this, "db_name_visitor");
                                                ContentValues cv = new ContentValues(); // here we are creating an object of entity
                                                cv.put("id", id);
                                                cv.put("name", name);
                                                cv.put("comName", comName);
                                                cv.put("comCountry", comCountry);
                                                cv.put("comTitle", comTitle);
                                                cv.put("email", email);
                                                cv.put("comAddress", comAddress);
                                                cv.put("comTel", comTel);
                                                cv.put("comMobile", comMobile);
                                                cv.put("comWebsite", comWebsite);
                                                cv.put("qrCode", qrCode);
                                                cv.put("visitor_update", 0);
                                                CallDBSQLMethod.InsertDataBaseData(LoginActivity.this, "db_name_visitor", cv);
                                            }

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    String message;

                                                    boolean returnSuccess = false;

                                                    // Sign-up uses a single failure code, F, for an
                                                    // existing account, unlike login's F1 and F2.
                                                    switch (responseCode) {
                                                        case "S1":
                                                            message = getString(R.string.message_success);
                                                            returnSuccess = true;
                                                            break;
                                                        case "F":
                                                            message = getString(R.string.message_account_already_exist);
                                                            break;
                                                        default:
                                                            message = getString(R.string.message_server_error);
                                                            break;
                                                    }

                                                    Utils.customToast(LoginActivity.this, message, Toast.LENGTH_SHORT);

                                                    if (returnSuccess) {
                                                        setResult(RESULT_OK);
                                                        finish();
                                                    }
                                                }
                                            });
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Utils.customToast(LoginActivity.this, R.string.network_error_message, Toast.LENGTH_SHORT);
                                        }

                                    }
                                };

                                sendSignRequest(onDataObtain, params, retry);






                            }else{
                                Utils.customToast(LoginActivity.this, R.string.message_password_confirm_not_match, Toast.LENGTH_SHORT);
                            }
                        }else{
                            Utils.customToast(LoginActivity.this, R.string.message_password_form, Toast.LENGTH_SHORT);
                        }


                    }else{
                        Utils.customToast(LoginActivity.this, R.string.message_account_form, Toast.LENGTH_SHORT);
                    }


                }else{
                    Utils.customToast(LoginActivity.this, R.string.message_empty_account_and_password, Toast.LENGTH_SHORT);
                }

            }
        });


    }

    /**
     * True only when both login fields hold at least one character. The non-short-circuit &
     * evaluates both checks, though the result is the same as with &&.
     */
    private boolean checkLoginField(){
        boolean returnBoolean_1 = false;
        boolean returnBoolean_2 = false;
        if(loginAccount != null && loginAccount.getText() != null && loginAccount.getText().toString().length() > 0){
            returnBoolean_1 = true;
        }
        if(loginPassword != null && loginPassword.getText() != null && loginPassword.getText().toString().length() > 0){
            returnBoolean_2 = true;
        }
        return (returnBoolean_1 & returnBoolean_2);
    }

    /**
     * Applies the same emptiness test to the three sign-up fields; all three must be non-empty.
     */
    private boolean checkSignField(){
        boolean returnBoolean_1 = false;
        boolean returnBoolean_2 = false;
        boolean returnBoolean_3 = false;
        if(signAccount != null && signAccount.getText() != null && signAccount.getText().toString().length() > 0){
            returnBoolean_1 = true;
        }
        if(signPassword != null && signPassword.getText() != null && signPassword.getText().toString().length() > 0){
            returnBoolean_2 = true;
        }
        if(signPasswordConfirm != null && signPasswordConfirm.getText() != null && signPasswordConfirm.getText().toString().length() > 0){
            returnBoolean_3 = true;
        }
        return (returnBoolean_1 & returnBoolean_2 & returnBoolean_3);
    }

    /**
     * The emptiness guard keeps Utils.isEmailValid from seeing an empty account; the verdict on
     * the format itself belongs entirely to that helper.
     */
    private boolean checkSignAccountEmail(){
        boolean returnBoolean = false;
        if(signAccount != null) {
            if (signAccount.getText() != null && signAccount.getText().toString().length() > 0) {
                returnBoolean = true;
            }
        }

        if(returnBoolean){
            returnBoolean = Utils.isEmailValid(signAccount.getText().toString());
        }
        return returnBoolean;
    }

    /**
     * Requires at least six characters, spaces included: "abc12" (5) fails and "abc123" passes. No
     * other rule applies to the content.
     */
    private boolean checkSignPasswordForm(){
        boolean returnBoolean = false;
        if(signPassword != null && signPassword.getText() != null && signPassword.getText().toString().length() > 0){
            returnBoolean = true;
        }
        if(returnBoolean){
            returnBoolean = signPassword.getText().toString().length() >= 6;
        }
        return returnBoolean;
    }

    /**
     * Compares with exact, case-sensitive String.equals once both fields are non-empty, so
     * "Secret1" against "secret1" fails.
     */
    private boolean checkSignPasswordConfirm(){
        boolean returnBoolean_1 = false;
        boolean returnBoolean_2 = false;
        if(signPassword != null && signPassword.getText() != null && signPassword.getText().toString().length() > 0){
            returnBoolean_1 = true;
        }
        if(signPasswordConfirm != null && signPasswordConfirm.getText() != null && signPasswordConfirm.getText().toString().length() > 0){
            returnBoolean_2 = true;
        }
        if(returnBoolean_1 & returnBoolean_2){
            returnBoolean_1 = signPassword.getText().toString().equals(signPasswordConfirm.getText().toString());
            return returnBoolean_1;
        }else{
            return false;
        }
    }











    /**
     * Posts the params to the login endpoint on a new thread. A null or empty reply with
     * retry_time below 5 starts another thread with retry_time + 1, with no delay. Otherwise the
     * reply, possibly null or empty, goes to the callback on this background thread.
     */
    private void sendLoginRequest(final CaptureActivity.DataMatchingMethod onDataObtain, final ArrayList<NameValuePair> params, final int retry_time) {
        request = new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "https://portal.example/expo/api/user/login";
                String responseString = InternetHandler.sendPostDataToInternetUrl(params, url, getApplicationContext());
                boolean finish = false;
                if (responseString != null && !responseString.equals("")) {
                    finish = true;

                }
                if (!finish && retry_time < 5)
                    sendLoginRequest(onDataObtain, params, retry_time + 1);
                else {
                    onDataObtain.afterMatching(responseString);
                }
            }
        });
        request.start();
    }

    /**
     * Uses the same retry scheme as sendLoginRequest, against the sign-up endpoint.
     */
    private void sendSignRequest(final CaptureActivity.DataMatchingMethod onDataObtain, final ArrayList<NameValuePair> params, final int retry_time) {
        request = new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "https://portal.example/expo/api/user/sign";
                String responseString = InternetHandler.sendPostDataToInternetUrl(params, url, getApplicationContext());
                boolean finish = false;
                if (responseString != null && !responseString.equals("")) {
                    finish = true;

                }
                if (!finish && retry_time < 5)
                    sendSignRequest(onDataObtain, params, retry_time + 1);
                else {
                    onDataObtain.afterMatching(responseString);
                }
            }
        });
        request.start();
    }

    /**
     * Fetches the favourites list for the given user id with a GET, under the same retry rule. It
     * passes LoginActivity.this instead of the application context the POST helpers use.
     */
    private void syncFavoriteRequest(final int id, final CaptureActivity.DataMatchingMethod onDataObtain, final int retry_time){
        request = new Thread(new Runnable() {
            @Override
            public void run() {

                String url = "https://portal.example/expo/api/user/collect/list?user_id=" + id;
                String responseString = InternetHandler.sendGetDataToInternet(url, null, LoginActivity.this);
                boolean finish = false;
                if (responseString != null && !responseString.equals("")) {
                    finish = true;
                }

                if (!finish && retry_time < 5) {
                    syncFavoriteRequest(id, onDataObtain, retry_time+1);
                } else {
                    onDataObtain.afterMatching(responseString);
                }
            }
        });
        request.start();
    }

    /**
     * Card-collection counterpart of syncFavoriteRequest, with the same retry rule and the
     * callback again run on the background thread.
     */
    private void syncCardRequest(final int id, final CaptureActivity.DataMatchingMethod onDataObtain, final int retry_time){
        request = new Thread(new Runnable() {
            @Override
            public void run() {

                String url = "https://portal.example/expo/api/card/collect/list?user_id=" + id;
                String responseString = InternetHandler.sendGetDataToInternet(url, null, LoginActivity.this);
                boolean finish = false;
                if (responseString != null && !responseString.equals("")) {
                    finish = true;
                }

                if (!finish && retry_time < 5) {
                    syncCardRequest(id, onDataObtain, retry_time+1);
                } else {
                    onDataObtain.afterMatching(responseString);
                }
            }
        });
        request.start();
    }
}
