/*
 * Shared activity base offering analytics logging, a stored language choice, background uploads,
 * image loading, dialogs and a toolbar search. Each pause starts one worker thread that posts
 * locally pending collection records, the visitor profile and card notes in turn, and marks each
 * batch as uploaded only when its own upload answers "S1". Images come from a cached file first
 * and fall back to the static loader, which all instances share. Search is wired in two phases:
 * initialMenuSearch first loads the item list on an AsyncTask, then calls itself to build the
 * adapter and the SearchView listeners, and the adapter's filter reads SEARCH_TYPE_FILTER on every
 * keystroke.
 */
package com.melritix.android.si.enus;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ParentActivity extends AppCompatActivity {
    Vibrator vib;
    /**
     * Holds the thread most recently started by updateUserData; each retry starts a new thread and
     * overwrites this reference.
     */
    Thread request;
    final String TAG = "ParentActivity";
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Static, so one loader and its cache are shared by every instance of this activity for the
     * life of the process; the first onCreate creates it.
     */
    static ImageToFileLoader imageLoaderImageToFile;
    ProgressDialog progressDialog;
    LayoutInflater inflater;
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Analytics is set up before anything else so logShowEvents works from the first lifecycle
        // callback.
        initTracker();
        // Only created when absent, so later activities reuse the first loader and the Context it
        // was built with.
        if(imageLoaderImageToFile == null){
            imageLoaderImageToFile = new ImageToFileLoader(this, 1080, R.drawable.image_default);
        }

        BitmapUtils.getGridItemSize(this);
    }

    private void initTracker() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    public void logShowEvents(String id, String name, String type) {
        // Creates the analytics instance lazily in case logging is called before onCreate has run.
        if (mFirebaseAnalytics == null) {
            initTracker();
        }
        if (mFirebaseAnalytics != null) {


            // The null fallbacks run in this order, so id and name copy the caller's type before
            // type gets its placeholder; with all three null, id and name stay null. Example:
            // (null, "Booth", "exhibitor") logs id "exhibitor", name "Booth".
            if(id == null)
                id = type;

            if(name == null)
                name = type;

            if(type == null)
                type = "Unknown type (error)";

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
            // All three values go under one fixed event name, so screens are told apart only by
            // these parameters.
            mFirebaseAnalytics.logEvent("Screen_event", bundle);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so pending rows are retried each time the user leaves a screen; the
        // upload runs on its own thread and does not hold up the pause.
        startBackgroundUpdateThread(this);
    }

    /**
     * get locale setting. en and zh are available.
     * The first result is derived from the system locale and stored in preferences.
     */
    public static String getLocale(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored value always wins, so after the first call a later change of system language is
        // not picked up here; getRealTimeLocale reads the live setting instead.
        String locale = sharedPreferences.getString("language", null);

        if (locale == null) {
            Resources res = context.getResources();
            Configuration conf = res.getConfiguration();
            Locale currentLocale = conf.locale;

            // Any locale that does not match below is stored as "en".
            locale = "en";

            // Locale.equals compares language, country and variant exactly, so plain zh, zh_CN and
            // zh_TW map to "zh", while zh_HK falls through and stays "en".
            if (currentLocale.equals(Locale.TAIWAN) || currentLocale.equals(Locale.CHINA) || currentLocale.equals(Locale.CHINESE) || currentLocale.equals(Locale.SIMPLIFIED_CHINESE) || currentLocale.equals(Locale.TRADITIONAL_CHINESE)) {
                locale = "zh";
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A script-tagged locale such as zh-Hant-TW does not equal zh_TW, so it needs this
                // separate check; forLanguageTag exists from API 21, and this code calls it only
                // on API 23 and later.
                Locale hantLocale = Locale.forLanguageTag("zh-Hant-TW");
                if (hantLocale != null && hantLocale.equals(currentLocale))
                    locale = "zh";
            }

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("language", locale);
            // apply() writes to disk asynchronously, but the in-memory preferences hold the new
            // value at once, so the next call reads it back.
            editor.apply();
        }
        return locale;
    }

    /**
     * Same language mapping as getLocale but nothing is stored and there is no script check, so
     * zh-Hant-TW yields "en" here.
     */
    public static String getRealTimeLocale(Context context) {
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        Locale currentLocale = conf.locale;
        String locale = "en";

        if (currentLocale.equals(Locale.TAIWAN) || currentLocale.equals(Locale.CHINA) || currentLocale.equals(Locale.CHINESE) || currentLocale.equals(Locale.SIMPLIFIED_CHINESE) || currentLocale.equals(Locale.TRADITIONAL_CHINESE)) {
            locale = "zh";
        }

        return locale;
    }

    public void startBackgroundUpdateThread(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Every step in this thread is wrapped in its own try, so a failure in one
                    // upload never stops the ones after it. The sent rows are cleared or reset
                    // only after the server answers "S1", so failed rows are sent again on the
                    // next pause.
                    JSONArray record = CallDBSQLMethod.getCollectionRecordList(context);
                    // A null list means there is nothing to send, so this step ends without a
                    // network call.
                    if (record != null) {
                        JSONObject data = new JSONObject();
                        data.put("data", record);
                        // If the post returns null, calling equals throws; the catch below takes
                        // it and the rows stay for the next pause.
                        if (InternetHandler.sendPostJSONToInternet(data, "https://expo.example/app/api/collectRecord/update", context).equals("S1")) {
                            Log.i(TAG,"deleteCollectionRecord");
                            // Deletes only the rows that were sent, so records written since the
                            // read above wait for the next upload.
                            SQLiteDatabase db = CallDBSQLMethod.getDBHelperInstance(context).getWritableDatabase();
                            for (int i = 0; i < record.length(); i++) {
                                JSONObject sent = record.getJSONObject(i);
                                // Each row is matched on all four sent columns. Example: a sent
                                // record with user_id "7", target_id "12", a time and status 1
                                // deletes only the local row carrying those same four values.
                                db.delete("db_name_collection_record",
                                        "user_id = ? and target_id = ? and time = ? and status = ?", new String[]{sent.getString("user_id"),
                                        sent.getString("target_id"), sent.getString("time"), String.valueOf(sent.getInt("status"))});
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                try {
                    // uploadUserData starts its own thread and returns at once, so the card step
                    // below does not wait for the profile upload.
                    uploadUserData();
                }catch (Exception e){e.printStackTrace();}


                try {
                    JSONArray cardList = CallDBSQLMethod.getCardListUpdateData(context);
                    // A null card list skips the upload just as an empty collection-record list
                    // does.
                    if (cardList != null) {
                        JSONObject data = new JSONObject();
                        data.put("data", cardList);
                        if (InternetHandler.sendPostJSONToInternet(data, "https://expo.example//app/api/card/collect/list/update", context).equals("S1")) {
                            Log.i(TAG,"updateCardCollection");
                            ContentValues cv = new ContentValues();
                            // Status 0 marks a card as uploaded; the where clause below touches
                            // only rows still at status 1.
                            cv.put("status", 0);
                            // Marks only the sent cards as uploaded, each with the note it was sent
                            // with, so a note changed since the read is sent next time.
                            SQLiteDatabase db = CallDBSQLMethod.getDBHelperInstance(context).getWritableDatabase();
                            for (int i = 0; i < cardList.length(); i++) {
                                JSONObject sent = cardList.getJSONObject(i);
                                // ifnull lets a row whose note is NULL match a sent note of "", so
                                // cards without notes are also marked as uploaded.
                                db.update("db_name_card_collection", cv,
                                        "status = 1 and target_id = ? and user_id = ? and ifnull(note, '') = ?", new String[]{
                                        sent.getString("target_id"), sent.getString("user_id"), sent.getString("note")});
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }


    public void loadImageToFile(final ImageView iv, final String url, final String path, final String fileName) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Decodes the cached file on this worker thread; only setting the bitmap is
                    // posted to the UI thread.
                    final Bitmap bmp = GetRecyclableBitmap.img_catch(ParentActivity.this, Uri.parse("file://" + path + fileName));

                    if (bmp != null) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                iv.setImageBitmap(bmp);
                            }
                        });
                    } else {
                        // With no cached file, a non-empty url hands the download to the shared
                        // loader with no callback, and an empty or null url shows the default
                        // drawable.
                        if (url != null && url.length() > 0) {
                            imageLoaderImageToFile.DisplayImage(url, iv, null, path, fileName);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The default drawable is decoded inside the UI runnable, not
                                    // on the worker thread.
                                    iv.setImageBitmap(GetRecyclableBitmap.img_catch(ParentActivity.this, R.drawable.image_default));
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }).start();
    }

    public void clearImageCache() {
        // The loader is static, so this clears the cache for every instance, not just this screen.
        if (imageLoaderImageToFile != null) {
            imageLoaderImageToFile.clearCache();
        }
    }

    /**
     * Unlike the overload above, this one decodes the file on the calling thread, passes url on
     * without checking whether it is empty, and hands the caller's callback to the loader.
     */
    public void loadImageToFile(ImageView iv, String url, String path, String fileName, ImageToFileLoader.afterImageLoaded action) {
        try {
            Bitmap bmp = GetBitmapFromUri.getBitmapFromUri(Uri.parse("file://" + path + fileName), this, 1920);
            if (bmp != null) {
                iv.setImageBitmap(bmp);
            } else {
                imageLoaderImageToFile.DisplayImage(url, iv, action, path, fileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * show push notification
     */
    public void showPushNotification(PushNotification mPushNotification, boolean vibrate) {
        if (inflater == null)
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final Dialog settingDialog = new Dialog(ParentActivity.this);
        View v = inflater.inflate(R.layout.view_dialog_push_notification, null);
        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(mPushNotification.getTitle());
        TextView content = (TextView) v.findViewById(R.id.content);
        content.setText(mPushNotification.getContent());
        TextView time = (TextView) v.findViewById(R.id.time);
        time.setText(mPushNotification.getDate());

        Button positiveBtn = (Button) v.findViewById(R.id.positive);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is built as not cancelable, so this button is the only way it is
                // dismissed.
                if (settingDialog != null)
                    settingDialog.cancel();
            }
        });

        // A window feature must be requested before content is set, so this call has to stay ahead
        // of setContentView.
        settingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        settingDialog.setContentView(v);
        settingDialog.setCancelable(false);
        settingDialog.show();

        if (vibrate) {
            // Pattern values are in milliseconds: wait 0, vibrate 3000, pause 1000; the repeat
            // index -1 plays it once.
            final long pattern[] = {0, 3000, 1000};
            vib = (Vibrator) getSystemService(ParentActivity.this.VIBRATOR_SERVICE);
            vib.vibrate(pattern, -1);
        }
    }

    ListView searchListView;
    SearchableFilterAdapter mSearchAdapter;
    ArrayList<SearchableFilterItem> searchFilterList;

    SearchView searchView;

    public void initialMenuSearch(Menu menu) {
        // First phase: while the list is null, the items are loaded in the background and the
        // callback calls this method again, which then takes the else branch.
        if (searchFilterList == null) {
            new GetSearchFilterListTask(ParentActivity.this, new PostExecutionSearchList() {
                @Override
                public void onPostExecution(ArrayList<SearchableFilterItem> result) {
                    // Builds the list in the order exhibitor, product, event, each headed by an
                    // item with a null source id that the adapter treats as a header. Example: a
                    // result of [product P1, exhibitor E1] becomes [exhibitor header, E1, product
                    // header, P1, event header]. Items of any other type are dropped.
                    searchFilterList = new ArrayList<SearchableFilterItem>();
                    searchFilterList.add(new SearchableFilterItem("exhibitor", null, getString(R.string.exhibitor), null));
                    for (SearchableFilterItem SFI : result) {
                        if ("exhibitor".equals(SFI.getType())) {
                            searchFilterList.add(SFI);
                        }
                    }
                    searchFilterList.add(new SearchableFilterItem("product", null, getString(R.string.product), null));
                    for (SearchableFilterItem SFI : result) {
                        if ("product".equals(SFI.getType())) {
                            searchFilterList.add(SFI);
                        }
                    }

                    searchFilterList.add(new SearchableFilterItem("event", null, getString(R.string.event), null));

                    for (SearchableFilterItem SFI : result) {
                        if ("event".equals(SFI.getType())) {
                            searchFilterList.add(SFI);
                        }
                    }
                    initialMenuSearch(menu);//recursion
                }
            }).execute();
        } else {
            // Second phase: each call with the list already loaded builds a fresh adapter from the
            // activity's current list.
            MenuItem menuSearchItem = menu.findItem(R.id.menu_search);

            searchListView = (ListView) findViewById(R.id.searchListView);
            mSearchAdapter = new SearchableFilterAdapter(ParentActivity.this, searchFilterList);
            searchListView.setAdapter(mSearchAdapter);
            searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Header rows are disabled by isEnabled, so clicks come from real items; a
                    // type outside these three cases starts nothing.
                    SearchableFilterItem mSearchFilter = mSearchAdapter.getItem(position);

                    if (mSearchFilter != null) {
                        String sourceId = mSearchFilter.getSourceId();
                        Intent intent;
                        switch (mSearchFilter.getType()) {
                            case ("exhibitor"):
                                intent = new Intent(ParentActivity.this, ExhibitorActivity.class);
                                intent.putExtra("from_search", true);
                                intent.putExtra("id", sourceId);
                                startActivity(intent);
                                break;
                            case ("product"):
                                intent = new Intent(ParentActivity.this, ProductActivity.class);
                                intent.putExtra("from_search", true);
                                intent.putExtra("id", sourceId);
                                startActivity(intent);
                                break;
                            case ("event"):
                                intent = new Intent(ParentActivity.this, ScheduleContentActivity.class);
                                intent.putExtra("from_search", true);
                                // Events pass the source id under "event_id", while exhibitors and
                                // products use "id".
                                intent.putExtra("event_id", sourceId);
                                startActivity(intent);
                                break;
                        }
                    }
                }
            });

            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            searchView = (SearchView) menuSearchItem.getActionView();
            // Links the SearchView to the search configuration declared for this activity's
            // component.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(true);


            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            final TextView mToolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);

            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The toolbar title is hidden while the search box is open and shown again in
                    // onClose.
                    mToolbarTitle.setVisibility(View.GONE);
                }
            });

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    hideSoftKeyboard();
                    mToolbarTitle.setVisibility(View.VISIBLE);
                    // Returning false lets SearchView carry out its normal close after the title
                    // is restored.
                    return false;
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    // Returning true marks the submit as handled, so the SearchView does nothing
                    // further with it; submitting only hides the keyboard.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {

                    // The result list is visible only while there is text, so clearing the query
                    // hides it.
                    if (newText != null && newText.length() > 0) {
                        searchListView.setVisibility(View.VISIBLE);
                    } else {
                        searchListView.setVisibility(View.GONE);
                    }

                    if (mSearchAdapter != null) {
                        mSearchAdapter.filter(newText);
                    }
                    return false;
                }
            });

            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {
                        // Losing focus collapses the search box back to its icon.
                        searchView.setIconified(true);
                    }
                }
            });
        }
    }

    /**
     * Loads the search items off the UI thread and hands them to the callback on the UI thread.
     */
    private class GetSearchFilterListTask extends AsyncTask<Void, Void,
            ArrayList<SearchableFilterItem>> {
        Context mContext;
        PostExecutionSearchList postExecution;

        GetSearchFilterListTask(Context context, PostExecutionSearchList onPost) {
            this.mContext = context;
            this.postExecution = onPost;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<SearchableFilterItem> doInBackground(Void... params) {
            ArrayList<SearchableFilterItem> searchFilterList;
            try {
                searchFilterList = CallDBSQLMethod.getSearchFilterList(mContext);
            } catch (Exception e) {
                e.printStackTrace();
                // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so the
                // callback never runs on failure, searchFilterList stays null, and the next
                // initialMenuSearch call loads again.
                cancel(true);
                searchFilterList = null;
            }
            return searchFilterList;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(ArrayList<SearchableFilterItem> output) {
            if (postExecution != null)
                postExecution.onPostExecution(output);
        }
    }

    /**
     * displayList is the very list passed in, here the activity's searchFilterList, and filter
     * clears and refills it; originalList is a separate copy that keeps every item.
     */
    class SearchableFilterAdapter extends BaseAdapter {

        Context mContext;
        private ArrayList<SearchableFilterItem> originalList;
        private List<SearchableFilterItem> displayList;
        LayoutInflater inflater;

        SearchableFilterAdapter(Context mContext, List<SearchableFilterItem> itemList) {
            this.mContext = mContext;
            this.inflater = LayoutInflater.from(this.mContext);
            this.displayList = itemList;
            this.originalList = new ArrayList<SearchableFilterItem>();
            this.originalList.addAll(itemList);
        }

        public class ViewHolder {
            TextView itemTitle;
        }

        @Override
        public int getCount() {
            return displayList.size();
        }

        @Override
        public SearchableFilterItem getItem(int position) {
            return displayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Items with a null source id are the section headers, so they cannot be clicked.
            return (displayList.get(position).getSourceId() == null) ? false : super.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            View v = convertView;
            ViewHolder mHolder;
            // Rows are recycled through the ViewHolder tag, so colours are set on every call to
            // undo a recycled header or item style.
            if (convertView == null) {
                mHolder = new ViewHolder();
                v = inflater.inflate(R.layout.view_search_filter_list, null);
                mHolder.itemTitle = (TextView) v.findViewById(R.id.name);
                v.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) v.getTag();
            }

            mHolder.itemTitle.setText(displayList.get(position).getItemName());
            if (displayList.get(position).getSourceId() == null) {
                v.setBackgroundColor(ContextCompat.getColor(mContext, R.color.home_bg));
                mHolder.itemTitle.setTextColor(ContextCompat.getColor(mContext, android.R.color.tab_indicator_text));
            } else {
                v.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
                mHolder.itemTitle.setTextColor(ContextCompat.getColor(mContext, android.R.color.black));
            }
            return v;
        }

        // Filters items by query, keeping section headers (items without source id)
        public void filter(String query) {
            // Null and empty queries both restore the full list, headers included.
            if (query == null) {
                displayList.clear();
                displayList.addAll(originalList);
                notifyDataSetChanged();
            } else {
                final String lowerQuery = query.toLowerCase(Locale.getDefault());
                displayList.clear();
                if (lowerQuery.length() == 0) {
                    displayList.addAll(originalList);
                } else {
                    for (SearchableFilterItem mSearchFilter : originalList) {
                        // With a type filter set, only that type's header and its matching items
                        // are kept. Example: filter "product" with query "Ta" keeps the product
                        // header and products whose description contains "ta", ignoring case.
                        if (SEARCH_TYPE_FILTER != null) {
                            if (mSearchFilter.getSourceId() == null) {
                                if (SEARCH_TYPE_FILTER.equals(mSearchFilter.getType())) {
                                    displayList.add(mSearchFilter);
                                }
                            } else if (mSearchFilter.getType().equals(SEARCH_TYPE_FILTER)) {
                                if (mSearchFilter.getItemDescription().toLowerCase(Locale.getDefault()).contains(lowerQuery)) {
                                    displayList.add(mSearchFilter);
                                }
                            }
                        } else {
                            // Without a type filter, every header is kept even when none of its
                            // items match.
                            if (mSearchFilter.getSourceId() == null) {
                                displayList.add(mSearchFilter);
                            } else {
                                // Matching is against the item description, not the displayed
                                // name, lowercased with the default locale.
                                if (mSearchFilter.getItemDescription().toLowerCase(Locale.getDefault()).contains(lowerQuery)) {
                                    displayList.add(mSearchFilter);
                                }
                            }
                        }
                    }
                }
                notifyDataSetChanged();
            }
        }
    }

    public void hideSoftKeyboard() {
        // Does nothing when no view has focus, since there is no window token to pass.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Null means search all types; filter reads it on each keystroke, so a change takes effect on
     * the next query change.
     */
    String SEARCH_TYPE_FILTER = null;

    public void setSearchTypeFilter(String typeFilter) {
        this.SEARCH_TYPE_FILTER = typeFilter;
    }

    public void showProgressDialog() {
        // Posted to the UI thread, so worker threads may call it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each call replaces the field, so closeProgressDialog cancels only the most
                // recently created dialog.
                progressDialog = new ProgressDialog(ParentActivity.this, R.style.ProgressDialogStyle);
                // Skips show() while the activity is finishing, so no dialog is opened over a
                // closing window.
                if (!isFinishing())
                    progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setContentView(R.layout.view_progress);
            }
        });
    }

    public void closeProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cancels only a dialog that is currently showing, and nothing while the activity
                // is finishing.
                if (!isFinishing()) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.cancel();
                }
            }
        });
    }

    /**
     * Receives the loaded search items; it runs from onPostExecute, so on the UI thread.
     */
    interface PostExecutionSearchList {
        void onPostExecution(ArrayList<SearchableFilterItem> result);
    }




    public void uploadUserData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This thread only starts GetVisitorDataTask, whose callback gives the visitor
                // record.
                new GetVisitorDataTask(ParentActivity.this,new GetVisitorDataTask.PostExecution() {
                    @Override
                    public void onPostExecution(VisitorObject result) {
                        if(result!=null)
                            if(result.getUpdate()==1) {
                                ArrayList<NameValuePair> params = new ArrayList<>();

                                params.add(new BasicNameValuePair("user_id", Integer.toString(result.getId())));
                                params.add(new BasicNameValuePair("name", result.getName()));
                                params.add(new BasicNameValuePair("comName", result.getComName()));
                                params.add(new BasicNameValuePair("comTitle", result.getComTitle()));
                                params.add(new BasicNameValuePair("comTel", result.getComTel()));
                                params.add(new BasicNameValuePair("comCountry", result.getComCountry()));
                                // Retry count starts at 0, so the post is tried at most six times.
                                updateUserData(new CaptureActivity.DataMatchingMethod() {

                                    @Override
                                    public void afterMatching(String data) {
                                        try {
                                            JSONObject obj = new JSONObject(data);
                                            String resultCode = obj.getString("result_code");
                                            // Any other result code leaves the update flag set, so
                                            // the profile is sent again on a later pause.
                                            if (resultCode.equals("S1")) {//S1: upload succeeded, clear the update flag
                                                ContentValues cv = new ContentValues();
                                                cv.put("visitor_update", 0);
                                                CallDBSQLMethod.UpdateDataBaseData(ParentActivity.this,cv,"db_name_visitor",null);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }


                                }, params, 0);
                            }
                    }
                }).execute();
            }
        }).start();
    }

    /**
     * upload user data to server, retrying up to 5 times if internet communication failed
     *
     * @param onDataObtain called with the server response
     * @param params       user data to post
     * @param NUM          number of retries done so far
     */
    private void updateUserData(final CaptureActivity.DataMatchingMethod onDataObtain, final ArrayList<NameValuePair> params, final int NUM) {
        request = (new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "https://expo.example/app/api/user/update";
                // Sends the same params on each attempt; there is no delay between tries.
                String result = InternetHandler.sendPostDataToInternetUrl(params, url, getApplicationContext());
                boolean failed = true;
                // A null or empty response counts as a failure; any other text, even an error
                // body, ends the retries.
                if (result != null) {
                    if (!result.equals("")) {
                        failed = false;
                    }
                }
                // Each retry runs on a new thread. Example: with NUM 0 and every attempt failing,
                // the calls go 0 to 5 and the sixth attempt's empty or null result is passed to
                // the callback, where parsing it as JSON throws and is caught.
                if (failed && NUM < 5) {
                    updateUserData(onDataObtain, params, NUM + 1);
                } else {
                    onDataObtain.afterMatching(result);
                }
            }
        }));
        request.start();
    }


}
