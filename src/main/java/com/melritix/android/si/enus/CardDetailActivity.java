/*
 * Shows one collected business card, chosen by the target id in the starting Intent, and lets the
 * user edit and save a note on it. On create it reads the card row from the local database and
 * displays it. It then asks GetVisitorDataTask for the visitor and fetches the card from the card
 * API on a background thread. A successful reply is written into the card-collection table, and
 * one second later, on the main thread, the card is reloaded from the database without another
 * network call. Saving writes the note back to the same row and returns to the collection screen,
 * as back and up navigation also do.
 */
package com.melritix.android.si.enus;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CardDetailActivity extends ParentActivity {

    TextView userName;
    TextView organization;
    TextView email;
    TextView country;
    LimitedEditText noteInput;

    /**
     * Current card as last read from the database; it is null until getCardInformation runs or
     * when no row matches, and the note watcher and the save button both do nothing while it is
     * null.
     */
    CardObject userCard;
    private Toolbar mToolbar;
    TextView mToolbarTitle;
    TextView mToolbarTextBtn;

    /**
     * Card id from the Intent extra; it is also sent as the request parameter and used in the
     * WHERE clause of every update to the card row.
     */
    String targetId = null;
    /**
     * Id taken from GetVisitorDataTask's result and sent as the user parameter of the card
     * request.
     */
    int userId;

    View noCardData;
    TextView dataPreparingHint;

    ImageToFileLoader imageLoaderImageToFile;

    /**
     * Holds the most recently started request thread; each retry replaces it with the new thread.
     */
    Thread request;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread even when they are posted from a request thread.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_detail);
        // targetId stays null when there is no Intent or the extra is missing.
        if(getIntent() != null && getIntent().getStringExtra(Constant.TARGET_ID) != null) {
            targetId = getIntent().getStringExtra(Constant.TARGET_ID);
        }
        // Views are bound before the card is loaded because loadCardData writes straight into
        // them.
        initialViews();
        if(targetId == null) {
            startActivity(new Intent(CardDetailActivity.this, CardCollectionActivity.class));
            finish();
        }
        getCardInformation(true);
    }

    public void initialViews() {
        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        // change toolbar title
        mToolbar.setTitle("");
        // The visible title comes from this custom TextView inside the toolbar layout, not from
        // the toolbar's own title.
        mToolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        mToolbarTitle.setText(R.string.visitor_data);

        mToolbarTextBtn = (TextView) mToolbar.findViewById(R.id.toolbar_text_btn);
        mToolbarTextBtn.setText(R.string.profile_save);
        mToolbarTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored until a card has been loaded.
                if(userCard != null) {
                    updateCardInformation();
                }
            }
        });
        mToolbarTextBtn.setVisibility(View.VISIBLE);
        // Must come before getSupportActionBar, which returns the bar set here.
        setSupportActionBar(mToolbar);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        noCardData = findViewById(R.id.noCardData);
        dataPreparingHint = ((TextView)(findViewById(R.id.dataPreparingHint)));
        userName = ((TextView)(findViewById(R.id.userName)));
        organization = ((TextView)(findViewById(R.id.organization)));
        email = ((TextView)(findViewById(R.id.email)));
        country = ((TextView)(findViewById(R.id.country)));
        noteInput = ((LimitedEditText)(findViewById(R.id.noteInput)));
        // Keeps userCard's note in step with the field on every edit, so saving reads the note
        // from userCard instead of from the view.
        noteInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty or cleared field is stored as "" rather than null, so a saved note is
                // never null from this path. Without a stored card there is nothing to write to.
                if(userCard == null) return;
                if(editable != null && editable.toString() != null && editable.toString().length() > 0) {
                    userCard.setNote(editable.toString());
                }
                else{
                    userCard.setNote("");
                }
            }
        });
    }

    private void loadCardData() {
        // runOnUiThread runs the block at once when called on the main thread and posts it there
        // otherwise, so this works from either thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(userCard != null) {
                    logShowEvents(userCard.getId(), userCard.getName(), "Card Content");
                    userName.setText(userCard.getName());
                    organization.setText(userCard.getOrganization());
                    email.setText(userCard.getEmail());
                    country.setText(userCard.getCountry());
                    // checkPreparing is true while any of the four shown fields holds the
                    // placeholder text, so the hint stays visible until all four have real values.
                    if(userCard.checkPreparing()) {
                        dataPreparingHint.setVisibility(View.VISIBLE);
                    }
                    else {
                        dataPreparingHint.setVisibility(View.GONE);
                    }
                    // Setting the text fires the watcher from initialViews, which writes the shown
                    // text back into userCard's note.
                    noteInput.setText(userCard.getNote());
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp () {
        // Up navigation opens the collection screen explicitly and closes this one, the same as
        // back.
        startActivity(new Intent(CardDetailActivity.this, CardCollectionActivity.class));
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed () {
        // super is not called; the collection screen is started explicitly and this activity is
        // finished instead.
        startActivity(new Intent(CardDetailActivity.this, CardCollectionActivity.class));
        finish();
    }

    // escapes single quotes so the value can sit inside a quoted SQL literal
    private static String quoteSql(String value) {
        // Doubling each quote keeps the value inside one SQL string literal, e.g. ab'c becomes
        // ab''c, giving target_id = 'ab''c'.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * With netUpdate true it reads local data and then starts the network refresh. The refresh
     * ends by calling this again with false, which only rereads the database and redisplays, so
     * the chain stops after one round.
     */
    private void getCardInformation(boolean netUpdate) {
        // Null when no row matches targetId; loadCardData then leaves the views as they are.
        userCard = CallDBSQLMethod.getCardData(this, targetId);
        loadCardData();
        if(netUpdate) {
            new GetVisitorDataTask(this, new GetVisitorDataTask.PostExecution() {
                @Override
                public void onPostExecution(VisitorObject result) {
                    // get card info
                    if(result != null) {
                        // A null result skips the card request entirely.
                        userId = result.getId();
                        final ArrayList<NameValuePair> params = new ArrayList<>();
                        params.add(new BasicNameValuePair(Constant.USER_ID, Integer.toString(userId)));
                        params.add(new BasicNameValuePair(Constant.TARGET_ID, targetId));

                        // Passing retry 5 means retry >= 5 already holds on the first attempt, so
                        // getCard makes one request and hands its result, even null or empty, to
                        // this callback.
                        getCard(params, new CaptureActivity.DataMatchingMethod() {
                            @Override
                            public void afterMatching(String cardObtainData) {
                                // Runs on the request thread, not the main thread.
                                if (cardObtainData != null) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(cardObtainData);
                                        // getString and getJSONObject throw when a key is missing,
                                        // and the catch below absorbs that; any code other than
                                        // the success code leaves the row and the screen
                                        // unchanged.
                                        String statusCode = jsonObject.getString(Constant.RESULT_CODE);
                                        if (statusCode.equals(Constant.RESPONSE_CODE_SUCCESS)) {
                                            JSONObject responseData = jsonObject.getJSONObject(Constant.DATA);
                                            String name = responseData.getString(Constant.CARD_NAME);
                                            String comName = responseData.getString(Constant.CARD_COMPANY_NAME);
                                            String email = responseData.getString(Constant.CARD_EMAIL);
                                            String country = responseData.getString(Constant.CARD_COUNTRY);
                                            ContentValues cv = new ContentValues();
                                            cv.put(Constant.CARD_NAME, name);
                                            cv.put(Constant.CARD_COMPANY_NAME, comName);
                                            cv.put(Constant.CARD_EMAIL, email);
                                            cv.put(Constant.CARD_COUNTRY, country);
                                            // Only the four server fields are written, so the
                                            // local note and status in the row keep their values.
                                            CallDBSQLMethod.UpdateDataBaseData(CardDetailActivity.this, cv, Constant.DB_NAME_CARD_COLLECTION, " " + Constant.TARGET_ID + " = '" + quoteSql(targetId) + "'");
                                            // The reload touches views, so it is posted to the
                                            // main-thread handler and runs after 1000 ms.
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    getCardInformation(false);
                                                }
                                            }, 1000); // 1 second
                                        }
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, 5);
                    }
                }
            }).execute();
        }
    }

    /**
     * Saves the note held in userCard, which the text watcher keeps current, and sets status to 1
     * in the card's row. It then shows a toast and returns to the collection screen.
     */
    private void updateCardInformation() {
        ContentValues cv = new ContentValues();
        cv.put(Constant.CARD_NOTE, userCard.getNote());
        cv.put(Constant.COLLECTION_STATUS, 1);
        CallDBSQLMethod.UpdateDataBaseData(CardDetailActivity.this, cv, Constant.DB_NAME_CARD_COLLECTION, " " + Constant.TARGET_ID + " = '" + quoteSql(targetId) + "'");
        Utils.customToast(CardDetailActivity.this, R.string.card_save, Toast.LENGTH_SHORT);
        startActivity(new Intent(CardDetailActivity.this, CardCollectionActivity.class));
        finish();
    }

    @Override
    public void loadImageToFile(ImageView iv, String url, String folderPath, String fileName) {
        try {
            imageLoaderImageToFile.DisplayImage(url, iv, null, folderPath, fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getCard(final ArrayList<NameValuePair> params, final CaptureActivity.DataMatchingMethod onDataObtain, final int retry){
        request = new Thread(new Runnable() {
            @Override
            public void run() {
                // The GET URL is the API domain plus the card path, with params appended as query
                // data.
                String url = Constant.URL_API_DOMAIN + Constant.API_CARD_INFORMATION;
                url = InternetHandler.addGetDataToUrl(url, params, getApplicationContext());
                String newsData = InternetHandler.sendGetDataToInternetWithNoExtras(url, null, getApplicationContext());
                // An empty body counts as a failure, exactly like null.
                boolean needRetry = true;
                if(newsData != null && !newsData.equals("")) {
                    needRetry = false;
                }
                if(!needRetry || retry >= 5) { // success or retries used up: hand the result to the callback
                    onDataObtain.afterMatching(newsData);
                }
                else{ // if fail, retry the request
                    // Each retry starts a fresh thread from inside the current one, with retry one
                    // higher, until the count reaches 5.
                    getCard(params, onDataObtain, retry+1);
                }
            }
        });
        request.start();
    }

    private void updateCard(final ArrayList<NameValuePair> params, final CaptureActivity.DataMatchingMethod onDataObtain, final int retry){
        request = new Thread(new Runnable() {
            @Override
            public void run() {
                String url = Constant.URL_API_DOMAIN + Constant.API_CARD_UPDATE;
                String newsData = InternetHandler.sendPostDataToInternetUrl(params, url, getApplicationContext());
                boolean needRetry = true;
                if(newsData != null && !newsData.equals("")) {
                    needRetry = false;
                }
                if(!needRetry || retry >= 5) { // success or retries used up: hand the result to the callback
                    onDataObtain.afterMatching(newsData);
                }
                else{ // if fail, retry to post data to server
                    updateCard(params, onDataObtain, retry + 1);
                }
            }
        });
        request.start();
    }
}
