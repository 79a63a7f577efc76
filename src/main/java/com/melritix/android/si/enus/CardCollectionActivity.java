/*
 * Lists the visitor's collected cards from the local database, always followed by a final entry
 * that opens the scanner, and refreshes the card details from the server. On its first load,
 * getCardList shows the local rows at once and then fetches the visitor. It then requests the card
 * list on a background thread and writes each returned name, company, email and country into the
 * local row with the same target_id. After that it redraws from the database without another
 * network call. The toolbar button asks the server to export the visitor's cards, but only when at
 * least one real card is listed. Tapping a card opens its detail page and tapping the final entry
 * starts the scanner; both finish this activity.
 */
package com.melritix.android.si.enus;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardCollectionActivity extends ParentActivity {
    private Toolbar mToolbar;
    TextView mToolbarTitle;
    ImageView outputBtn;
    ListView cardListView;
    TextView noCardCollection;
    View progressView;
    /**
     * Rebuilt on every setupCardList call. The export button reads its count to decide whether any
     * real card exists.
     */
    CardListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_collection);
        logShowEvents(null,null,"Card Collection Page");

        initialViews();

        // true starts one server refresh, which redraws with false so the refresh does not repeat.
        getCardList(true);

    }

    public void initialViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        mToolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        mToolbarTitle.setText(R.string.my_card);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        cardListView = (ListView) findViewById(R.id.cardListView);

        outputBtn = (ImageView) mToolbar.findViewById(R.id.collectBtn);
        outputBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                startBackgroundUpdateThread(CardCollectionActivity.this);
                // The button stays disabled and the progress view visible until a reply arrives.
                // Each branch below re-enables the button and hides the progress view.
                view.setEnabled(false);
                progressView.setVisibility(View.VISIBLE);
                // the last list item is the "add card" entry, so more than one item means at least one card
                if (mAdapter != null && mAdapter.getCount() > 1) {
                    new GetVisitorDataTask(CardCollectionActivity.this, new GetVisitorDataTask.PostExecution() {
                        @Override
                        public void onPostExecution(VisitorObject visitorObject) {
                            if (visitorObject != null) {
                                ArrayList<NameValuePair> pairs = new ArrayList<>();
                                pairs.add(new BasicNameValuePair("user_id", Integer.toString(visitorObject.getId())));
                                // Starts at retry 0. Since retrying stops once retry reaches 5,
                                // this allows up to six requests.
                                outputCardData(pairs, new CaptureActivity.DataMatchingMethod() {
                                    @Override
                                    public void afterMatching(String result) {
                                        // "S1" is the only reply treated as success. Any other
                                        // text, an empty reply or null shows the network error
                                        // toast.
                                        if (result != null && result.equals("S1")) {
                                            Utils.customToast(CardCollectionActivity.this, R.string.card_output_success, Toast.LENGTH_LONG);
                                        } else {
                                            Utils.customToast(CardCollectionActivity.this, R.string.network_error_message, Toast.LENGTH_LONG);
                                        }

                                        // afterMatching runs on the worker thread, so the view
                                        // changes are posted to the UI thread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressView.setVisibility(View.GONE);
                                                view.setEnabled(true);
                                            }
                                        });

                                    }
                                }, 0);
                            } else {
                                Utils.customToast(CardCollectionActivity.this, R.string.message_server_error, Toast.LENGTH_LONG);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressView.setVisibility(View.GONE);
                                        view.setEnabled(true);
                                    }
                                });
                            }
                        }
                    }).execute();
                } else {
                    Utils.customToast(CardCollectionActivity.this, R.string.no_card_for_output, Toast.LENGTH_SHORT);
                    progressView.setVisibility(View.GONE);
                    view.setEnabled(true);
                }

            }
        });
        outputBtn.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_titlebar_output));
        outputBtn.setVisibility(View.VISIBLE);

        noCardCollection = (TextView) findViewById(R.id.noCardCollection);
        progressView = findViewById(R.id.progressLinear);
    }

    private void getCardList(boolean netUpdate) {
        ArrayList<CardObject> cardList = CallDBSQLMethod.getCardListData(this);
        // A null result from the database shows the empty-collection message. The list still gets
        // the final scanner entry below.
        if (cardList == null) {
            cardList = new ArrayList<>();
            noCardCollection.setVisibility(View.VISIBLE);
        } else {
            noCardCollection.setVisibility(View.GONE);
        }
        // Appended last. It is not a card, so the adapter draws it as the add entry and a tap on
        // it starts the scanner.
        CardObject userCard = new CardObject(this, null, null, null, null, null, null, false);
        cardList.add(userCard);
        setupCardList(cardList);

        if (netUpdate) {
            new GetVisitorDataTask(CardCollectionActivity.this, new GetVisitorDataTask.PostExecution() {
                @Override
                public void onPostExecution(VisitorObject visitorObject) {
                    if (visitorObject != null) {
                        ArrayList<NameValuePair> getPairs = new ArrayList<>();
                        getPairs.add(new BasicNameValuePair("user_id", Integer.toString(visitorObject.getId())));
                        // Starting at 5 already meets the stop condition in getCardListData, so
                        // this makes a single request with no retries.
                        getCardListData(getPairs, new CaptureActivity.DataMatchingMethod() {
                            @Override
                            public void afterMatching(String getResult) {
                                if (getResult != null) {
                                    try {
                                        JSONArray jsonArray = new JSONArray(getResult);

                                        // Each element needs all five keys. A missing key makes
                                        // getString throw JSONException, which ends the loop and
                                        // skips the redraw; rows already updated keep their new
                                        // values.
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                                            String targetId = jsonObject.getString("target_id");
                                            String name = jsonObject.getString("Name");
                                            String comName = jsonObject.getString("Company_Name");
                                            String email = jsonObject.getString("Email");
                                            String country = jsonObject.getString("Country_Code");


                                            ContentValues cv = new ContentValues();
                                            cv.put("Name", name);
                                            cv.put("Company_Name", comName);
                                            cv.put("Email", email);
                                            cv.put("Country_Code", country);
                                            // Single quotes in the id are doubled so the id stays
                                            // inside the SQL string literal. For example, O'Neil
                                            // becomes 'O''Neil'.
                                            CallDBSQLMethod.UpdateDataBaseData(CardCollectionActivity.this, cv, "db_name_card_collection", " target_id = '" + targetId.replace("'", "''") + "'");
                                        }

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // false so this redraw only reads the database and
                                                // does not start another fetch.
                                                getCardList(false);
                                            }
                                        });

                                    } catch (JSONException e) {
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

    private void setupCardList(ArrayList<CardObject> data) {
        if (data != null && data.size() > 0) {
            mAdapter = new CardListAdapter(CardCollectionActivity.this, data);
            // Both callers here already run on the UI thread, so runOnUiThread runs this at once.
            runOnUiThread(new Runnable() {
                public void run() {
                    cardListView.setAdapter(mAdapter);
                    cardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            CardObject cardObject = mAdapter.getItem(i);
                            if (cardObject != null) {
                                // A card opens its detail page by id. The add entry launches
                                // CaptureActivity through IntentIntegrator with the "data" extra
                                // set to true, which CaptureActivity reads as fromList so that
                                // closing it returns to this list.
                                if (cardObject.isCard) {
                                    Intent detail = new Intent(CardCollectionActivity.this, CardDetailActivity.class);
                                    detail.putExtra("target_id", mAdapter.getItem(i).getId());
                                    startActivity(detail);
                                    finish();
                                } else {
                                    IntentIntegrator integrator = new IntentIntegrator(CardCollectionActivity.this);
                                    integrator.addExtra("data", true);
                                    integrator.setCaptureActivity(CaptureActivity.class);
                                    integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
                                    integrator.setOrientationLocked(true);
                                    integrator.setBeepEnabled(false);
                                    integrator.initiateScan();
                                    finish();
                                }
                            }
                        }
                    });
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    noCardCollection.setVisibility(View.VISIBLE);
                }
            });
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    class CardListAdapter extends BaseAdapter {
        private Context mContext;
        List<CardObject> displayList;
        ArrayList<CardObject> originalList;
        private LayoutInflater inflator;

        CardListAdapter(Context context, List<CardObject> itemList) {
            mContext = context;
            inflator = (LayoutInflater) mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Keeps the caller's list itself, so getCount and getItem reflect that list as it
            // stands.
            displayList = itemList;

            originalList = new ArrayList<>();
            originalList.addAll(itemList);
        }

        @Override
        public int getCount() {
            return displayList.size();
        }

        @Override
        public CardObject getItem(int position) {
            return displayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class MainListHolder {
            private TextView name, organization;
            private View cardFrame, addFrame;

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            MainListHolder mHolder;
            View v = convertView;
            if (convertView == null) {
                mHolder = new MainListHolder();
                v = inflator.inflate(R.layout.view_cardlist_item, null);
                mHolder.name = (TextView) v
                        .findViewById(R.id.name);
                mHolder.organization = (TextView) v
                        .findViewById(R.id.organization);
                mHolder.cardFrame = v.findViewById(R.id.cardFrame);
                mHolder.addFrame = v.findViewById(R.id.addFrame);
                v.setTag(mHolder);
            } else {
                mHolder = (MainListHolder) v.getTag();
            }
            // Both frames are hidden first because a recycled row may have shown the other kind of
            // item last time.
            mHolder.cardFrame.setVisibility(View.GONE);
            mHolder.addFrame.setVisibility(View.GONE);
            if (displayList.get(position).isCard) {
                mHolder.name.setText(displayList.get(position).getName());
                mHolder.organization.setText(displayList.get(position).getOrganization());
                mHolder.cardFrame.setVisibility(View.VISIBLE);
            } else {
                mHolder.addFrame.setVisibility(View.VISIBLE);
            }
            return v;
        }
    }

    Thread request;

    /**
     * Each attempt runs on a new thread. A null or empty reply starts the next attempt from that
     * thread with retry + 1 until retry reaches 5. The last reply, which may be null or empty, is
     * then passed to the callback on the worker thread. Started at 0, this allows six requests.
     */
    private void getCardListData(ArrayList<NameValuePair> pairs, final CaptureActivity.DataMatchingMethod onDataObtain, final int retry) {
        request = new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "https://server.example/expo/api/card/collect/list";
                url = InternetHandler.addGetDataToUrl(url, pairs, getApplicationContext());
                String getResult = InternetHandler.sendGetDataToInternetWithNoExtras(url, null, getApplicationContext());
                boolean success = false;
                if (getResult != null && !getResult.equals("")) {
                    success = true;
                }
                if (success || retry >= 5) {
                    onDataObtain.afterMatching(getResult);
                } else {
                    getCardListData(pairs, onDataObtain, (retry + 1));
                }
            }
        });
        request.start();
    }

    /**
     * Uses the same retry scheme as getCardListData, but sends the pairs with
     * sendPostDataToInternetUrl. The callback again runs on the worker thread.
     */
    private void outputCardData(final ArrayList<NameValuePair> pairs, final CaptureActivity.DataMatchingMethod onDataObtain, final int retry) {
        output = new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "https://server.example/expo/api/card/export";
                String getResult = InternetHandler.sendPostDataToInternetUrl(pairs, url, getApplicationContext());
                boolean success = false;
                if (getResult != null && !getResult.equals("")) {
                    success = true;
                }
                if (success || retry >= 5) {
                    onDataObtain.afterMatching(getResult);
                } else {
                    outputCardData(pairs, onDataObtain, (retry + 1));
                }
            }
        });
        output.start();
    }

    /**
     * Holds the thread of the most recent export attempt, replaced on each retry.
     */
    Thread output;
}
