/*
 * Brings a local database of exhibitors, products, events and a search index up to date, then
 * hands off to MainActivity. On create, a background thread reads the stored list versions. If any
 * of them is -1, the bundled locale-specific asset files are parsed and merged in a fixed chain:
 * search index, exhibitors, products, then events. After that, a server version check runs, and
 * only lists whose server version is higher are refetched and merged through the same handlers.
 * Separately, 100 ms after creation the activity starts MainActivity and finishes, so loading
 * carries on in threads that still hold this activity as their Context. Network fetches share one
 * single-thread executor and retry by resubmitting themselves.
 */
package com.melritix.android.si.enus;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ParentActivity, whose static getLocale decides which language of bundled assets is
 * preloaded.
 */
public class SplashScreen extends ParentActivity{

    private static int SPLASH_TIME_OUT = 1000;
    /**
     * Built while the activity object is constructed on the main thread, so runnables posted
     * through it run on the UI thread. Both onCreate and executeActivityProceed post through this
     * handler.
     */
    Handler handler = new Handler();

    Toolbar mToolbar;
    TextView mToolbarTitle;
    View displayView;
    View logoView;
    View imageBg;
    MaterialDialog materialDialog;

    /**
     * A single worker thread, so every network fetch and every retry runs one at a time in
     * submission order. A retry is queued behind whatever is already waiting, so fetches for
     * different lists interleave instead of blocking each other.
     */
    ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    /**
     * Values stored in the filterType column for the three exhibitor filter kinds.
     * handleExhibitorData tags each filter entry with one of them.
     */
    final int FILTER_TYPE_NAME = 0;
    final int FILTER_TYPE_COUNTRY = 1;
    final int FILTER_TYPE_AREA = 2;


    /**
     * Asset base names, each joined with a locale suffix below. For example, PRELOAD_EXHIBITOR +
     * PRELOAD_EN opens preload_exhibitor_en.txt.
     */
    final String PRELOAD_SEARCH_INDEX = "preload_search_index";
    final String PRELOAD_EXHIBITOR = "preload_exhibitor";
    final String PRELOAD_PRODUCT = "preload_product";
    final String PRELOAD_EVENT = "preload_event";

    /**
     * Suffix chosen in executePreloadDataUpdate: PRELOAD_ZH for the "zh" locale and PRELOAD_EN for
     * every other locale.
     */
    final String PRELOAD_ZH = "_zh.txt";
    final String PRELOAD_EN = "_en.txt";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);


        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        // Clears the default toolbar title. The layout's toolbar_title TextView is looked up
        // separately on the next line.
        mToolbar.setTitle("");

        mToolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        imageBg = findViewById(R.id.imageBg);
        logoView = findViewById(R.id.loginLogo);
        // Must run before getSupportActionBar below, so that the action bar being configured is
        // this toolbar.
        setSupportActionBar(mToolbar);

        //Removed back button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        Log.e("ParentActivity", "CREATE");

        // Preloading runs on a plain thread so asset reading and JSON parsing stay off the UI
        // thread. When the preload chain completes, it hands over to executeDataUpdate on the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e("ParentActivity", "DATA PRELOAD");

                executePreloadDataUpdate(new PostPreload() {
                    @Override
                    public void onPostPreload() {

                        Log.e("ParentActivity", "DATA UPDATE");

                        // executeDataUpdate creates and executes another GetListVersionTask, and
                        // it is posted here so that work starts from the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                executeDataUpdate();
                            }
                        });
                    }
                });
            }
        }).start();
        // Scheduled 100 ms after creation and not tied to the preload at all. MainActivity is
        // therefore started while loading may still be running, and the loader threads keep using
        // this activity as their Context.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("ParentActivity", "ACTIVITY PROCEED");
                executeActivityProceed();
            }
        },100);




    }

    /**
     * Reads the stored versions via GetListVersionTask. When none of the three is -1, it calls
     * onPost straight away. Otherwise it loads the four bundled asset files in order, each
     * handler's completion callback opening the next file, and onPost fires only after the event
     * data is merged. If any step throws, the exception is printed and the remaining steps and
     * onPost do not run.
     */
    private void executePreloadDataUpdate(final PostPreload onPost) {

        // Example: locale "zh" sets 1 and selects PRELOAD_ZH. Locale "en", or any other value such
        // as "fr", leaves 0 and selects PRELOAD_EN.
        int localeIndex = 0;
        String locale = ParentActivity.getLocale(this);

        switch (locale) {

            case "en":
                localeIndex = 0;
                break;
            case "zh":
                localeIndex = 1;
                break;
        }

        final String preloadLocale = (localeIndex == 1) ? PRELOAD_ZH : PRELOAD_EN;

        GetListVersionTask getVersion = new GetListVersionTask(this, new PostExecutionListVersion() {
            @Override
            public void onPostExecution(int exhibitorVersion, int productVersion, int eventVersion) {

                try {

                    // The code treats -1 as "no stored version" (executeDataUpdate calls that case
                    // firstTime). A single -1 among the three triggers the full asset preload,
                    // even if the other two lists are already stored.
                    if (exhibitorVersion != -1
                            && productVersion != -1
                            && eventVersion != -1) {

                        onPost.onPostPreload();

                    } else {

                        final AssetManager am = getAssets();
                        // With the English suffix this opens preload_search_index_en.txt. A
                        // missing asset throws IOException, which the outer catch prints, ending
                        // the preload without calling onPost.
                        InputStream is = am.open(PRELOAD_SEARCH_INDEX + preloadLocale);

                        //convert to string
                        String searchIndexData = getStreamString(is);
                        // The chain is strictly sequential because each handler calls its callback
                        // only after its own merge. Exhibitor rows are therefore written before
                        // product rows, and product rows before event rows.
                        handleSearchIndexData(searchIndexData, new PostPreload() {
                            @Override
                            public void onPostPreload() {

                                try {

                                    // Same pattern for the next asset: if opening or reading
                                    // throws, the catch below prints it and the rest of the chain
                                    // stops.
                                    InputStream is = am.open(PRELOAD_EXHIBITOR + preloadLocale);

                                    //convert to string
                                    String exhibitorData = getStreamString(is);
                                    handleExhibitorData(exhibitorData, new PostPreload() {
                                        @Override
                                        public void onPostPreload() {

                                            try {

                                                InputStream is = am.open(PRELOAD_PRODUCT + preloadLocale);

                                                //convert to string
                                                String productData = getStreamString(is);
                                                handleProductData(productData, new PostPreload() {
                                                    @Override
                                                    public void onPostPreload() {

                                                        try {

                                                            InputStream is = am.open(PRELOAD_EVENT + preloadLocale);

                                                            //convert to string
                                                            String eventData = getStreamString(is);
                                                            handleEventData(eventData, new PostPreload() {
                                                                @Override
                                                                public void onPostPreload() {
                                                                    // The last step of the chain, reached only after all
                                                                    // four assets were merged; it forwards to the
                                                                    // caller's onPost, which schedules
                                                                    // executeDataUpdate.
                                                                    onPost.onPostPreload();
                                                                }
                                                            });

                                                        } catch (Exception e1) {
                                                            e1.printStackTrace();
                                                        }
                                                    }
                                                });
                                            } catch (Exception e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    });

                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Returns immediately; everything above runs later in the task's completion callback.
        getVersion.execute();
    }

    /**
     * Copies the stream one byte at a time into memory, closes it, and decodes the bytes with the
     * platform default charset via ByteArrayOutputStream.toString(). On an IOException, the bytes
     * read so far are still returned, which may be an empty string, and the stream is left
     * unclosed by this method.
     */
    private String getStreamString(InputStream is) {

        ByteArrayOutputStream bArray = new ByteArrayOutputStream();

        try {

            int next = is.read();

            while (next != -1) {
                bArray.write(next);
                next = is.read();
            }
            is.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return bArray.toString();
    }

    // Escapes single quotes for use inside a quoted SQL literal
    private static String sqlQuote(String value) {
        // Example: O'Neil becomes O''Neil, so the id stays inside the quoted literal that the
        // where clauses below build around it. A null value passes through as null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Replaces the whole search index table with the rows of a JSON array of objects carrying
     * source_id, name, content and type. A null result does nothing and skips onPost. Unparsable
     * text, including an empty string, is printed and also skips onPost. onPost is null when this
     * is called from executeDataUpdate.
     */
    private void handleSearchIndexData(String result, final PostPreload onPost) {

        if (result != null) {

            try {
                JSONArray searchIndexData = new JSONArray(result);

                // The table is cleared before inserting, so an array with zero entries leaves it
                // empty yet still calls onPost.
                CallDBSQLMethod.clearTableData(this, "db_name_search_index");
                for (int i = 0; i < searchIndexData.length(); i++) {

                    JSONObject searchIndex = searchIndexData.getJSONObject(i);

                    // getString throws JSONException when a key is missing. That aborts the loop
                    // partway through, after the clear and some inserts, and onPost is not called.
                    String sourceId = searchIndex.getString("source_id");
                    String name = searchIndex.getString("name");
                    String content = searchIndex.getString("content");
                    String type = searchIndex.getString("type");

                    ContentValues cv = new ContentValues();
                    cv.put("source_id", sourceId);
                    cv.put("name", name);
                    cv.put("content", content);
                    cv.put("type", type);


                    // open is true only for the first insert and close only for the last; with a
                    // single entry, both are true on the same call. The flags are handed to
                    // InsertDataBaseData, which receives them once per row.
                    boolean open = (i == 0);
                    boolean close = (i == searchIndexData.length() - 1);
                    CallDBSQLMethod.InsertDataBaseData(this, "db_name_search_index", cv, open, close);
                }

                if (onPost != null) {
                    onPost.onPostPreload();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses an exhibitor payload into one list. Filter entries (name, country and area, each
     * tagged with a FILTER_TYPE value) come first, followed by exhibitor entries. It then reads
     * the stored exhibitor rows in GetExhibitorListTask and merges on a new thread. A null or
     * empty result, or a parse failure, shows the server error toast on the UI thread and skips
     * onPost.
     */
    private void handleExhibitorData(String result, final PostPreload onPost) {

        if (result != null && result.length() > 0) {

            final ArrayList<ExhibitorObject> list = new ArrayList<>();

            try {
                JSONObject exhibitorData = new JSONObject(result);
                // Kept final for the merge thread, which stores it as version_exhibitor_list only
                // after all rows are written.
                final int fExhibitorVersion = exhibitorData.getInt("version");

                // isNull is true for both a missing key and a JSON null, so each of the four
                // sections is optional and may simply be absent.
                if (!exhibitorData.isNull("filterNameIndex")) {

                    JSONArray nameFilters = exhibitorData.getJSONArray("filterNameIndex");

                    for (int i = 0; i < nameFilters.length(); i++) {

                        JSONObject nameFilter = nameFilters.getJSONObject(i);
                        int index = nameFilter.getInt("id");
                        String display = nameFilter.getString("value");

                        ExhibitorObject newNameFilter = new ExhibitorObject(FILTER_TYPE_NAME, index, display);
                        list.add(newNameFilter);
                    }
                }

                if (!exhibitorData.isNull("filterCountryIndex")) {

                    JSONArray countryFilters = exhibitorData.getJSONArray("filterCountryIndex");

                    for (int i = 0; i < countryFilters.length(); i++) {

                        JSONObject countryFilter = countryFilters.getJSONObject(i);
                        int index = countryFilter.getInt("id");
                        String display = countryFilter.getString("value");

                        ExhibitorObject newCountryFilter = new ExhibitorObject(FILTER_TYPE_COUNTRY, index, display);
                        list.add(newCountryFilter);
                    }
                }

                if (!exhibitorData.isNull("filterAreaIndex")) {

                    JSONArray areaFilters = exhibitorData.getJSONArray("filterAreaIndex");

                    for (int i = 0; i < areaFilters.length(); i++) {

                        JSONObject areaFilter = areaFilters.getJSONObject(i);
                        int index = areaFilter.getInt("id");
                        String display = areaFilter.getString("value");

                        ExhibitorObject newAreaFilter = new ExhibitorObject(FILTER_TYPE_AREA, index, display);
                        list.add(newAreaFilter);
                    }
                }

                if (!exhibitorData.isNull("data")) {

                    JSONArray exhibitors = exhibitorData.getJSONArray("data");

                    for (int i = 0; i < exhibitors.length(); i++) {

                        JSONObject exhibitor = exhibitors.getJSONObject(i);
                        String id = exhibitor.getString("id");
                        String name = exhibitor.getString("name");
                        String showArea = exhibitor.getString("showArea");
                        String mainProduct = exhibitor.getString("mainProduct");
                        String brandName = exhibitor.getString("brandName");
                        String boothNo = exhibitor.getString("boothNo");
                        String website = exhibitor.getString("webSite");
                        String salesContact = exhibitor.getString("salesContact");
                        String tel = exhibitor.getString("comTel");
                        String fax = exhibitor.getString("comFax");
                        String address = exhibitor.getString("comAddress");
                        String logo = exhibitor.getString("logo");
                        String showVenues = exhibitor.getString("showVenues");
                        int filterCountryId = exhibitor.getInt("filter_country_id");
                        int filterNameId = exhibitor.getInt("filter_name_id");
                        int filterAreaId = exhibitor.getInt("filter_area_id");
                        // Each exhibitor entry carries the ids of its name, country and area
                        // filters, which correspond to the id values read for the filter entries
                        // above.
                        ExhibitorObject mExhibitor = new ExhibitorObject(id, name, boothNo, showVenues, website, tel, fax, address, salesContact, brandName, mainProduct, logo, showArea,filterNameId,filterCountryId,filterAreaId);
                        list.add(mExhibitor);
                    }
                }


                // The stored list is read first so the merge can tell updated rows from new ones
                // and find rows that disappeared. The merge code allows result to be null, in
                // which case nothing is updated or deleted by id.
                GetExhibitorListTask getData = new GetExhibitorListTask(this, new PostExecutionList() {
                    @Override
                    public void onPostExecution(final ArrayList<ExhibitorObject> result) {

                        // Database writes run on a fresh thread rather than inside the task's
                        // completion callback.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // Deletes every row whose filterType is not '-1' before the list
                                // is written again. Rows with filterType '-1' survive and are
                                // reconciled by id below.
                                CallDBSQLMethod.clearTableData(SplashScreen.this, "db_name_exhibitor_list", " filterType != '-1'");

                                //insert data method
                                for (ExhibitorObject exhibitorObject : list) {
                                    ContentValues cv = new ContentValues();

                                    cv.put("filterType", exhibitorObject.getFilterType());
                                    cv.put("filterIndex", exhibitorObject.getFilterIndex());
                                    cv.put("filter_name_id", exhibitorObject.getNameFilterId());
                                    cv.put("filter_country_id", exhibitorObject.getCountryFilterId());
                                    cv.put("filter_area_id", exhibitorObject.getAreaFilterId());

                                    cv.put("id", exhibitorObject.getExhibitorId());
                                    cv.put("name", exhibitorObject.getName());
                                    cv.put("showArea", exhibitorObject.getShowArea());
                                    cv.put("mainProduct", exhibitorObject.getMainProduct());
                                    cv.put("brandName", exhibitorObject.getBrandName());
                                    cv.put("boothNo", exhibitorObject.getBoothNo());
                                    cv.put("webSite", exhibitorObject.getWebsite());
                                    cv.put("salesContact", exhibitorObject.getConEmail());
                                    cv.put("comTel", exhibitorObject.getTel());
                                    cv.put("comFax", exhibitorObject.getFax());
                                    cv.put("comAddress", exhibitorObject.getAddress());
                                    cv.put("showVenues", exhibitorObject.getShowVenues());
                                    cv.put("logo", exhibitorObject.getLogo());

                                    // Entries without an exhibitor id are inserted directly,
                                    // without any matching.
                                    if (exhibitorObject.getExhibitorId() == null) {

                                        CallDBSQLMethod.InsertDataBaseData(SplashScreen.this, "db_name_exhibitor_list", cv);

                                    } else {

                                        // Upsert by id. Example: stored ids {A, B} and new ids {B,
                                        // C} give B updated in place and C inserted; A is then
                                        // deleted by the loop that follows.
                                        boolean update = false;
                                        if (result != null) {

                                            for (ExhibitorObject exhibitor : result) {

                                                if (exhibitorObject.getExhibitorId().equals(exhibitor.getExhibitorId())) {
                                                    update = true;
                                                    break;
                                                }
                                            }
                                        }

                                        if (update) {
                                            CallDBSQLMethod.UpdateDataBaseData(SplashScreen.this, cv, "db_name_exhibitor_list", " id = '" + sqlQuote(exhibitorObject.getExhibitorId()) + "'");
                                        } else {
                                            CallDBSQLMethod.InsertDataBaseData(SplashScreen.this, "db_name_exhibitor_list", cv);
                                        }
                                    }
                                }

                                //Checking for deleted item
                                if (result != null) {

                                    for (ExhibitorObject exhibitorObject : result) {

                                        if (exhibitorObject.getExhibitorId() != null) {

                                            boolean delete = true;

                                            for (ExhibitorObject newExhibitor : list) {

                                                if (newExhibitor.getExhibitorId() != null && newExhibitor.getExhibitorId().equals(exhibitorObject.getExhibitorId())) {
                                                    delete = false;
                                                    break;
                                                }
                                            }

                                            if (delete) {
                                                CallDBSQLMethod.clearTableData(SplashScreen.this, "db_name_exhibitor_list", " id = '" + sqlQuote(exhibitorObject.getExhibitorId()) + "'");
                                            }
                                        }
                                    }
                                }

                                // Written last, so the stored version advances only after the rows
                                // are merged; executeDataUpdate compares against it on the next
                                // run. The update is tried first with a null where clause, and
                                // when it reports false, a row is inserted instead.
                                ContentValues listVersion = new ContentValues();
                                listVersion.put("version_exhibitor_list", fExhibitorVersion);

                                if (!CallDBSQLMethod.UpdateDataBaseData(SplashScreen.this, listVersion, "db_name_version_list", null)) {

                                    CallDBSQLMethod.InsertDataBaseData(SplashScreen.this, "db_name_version_list", listVersion);
                                }


                                // Continues the preload chain. The update path passes null, so
                                // that path simply ends here.
                                if (onPost != null) {
                                    onPost.onPostPreload();
                                }

                            }
                        }).start();
                    }
                });

                // execute returns at once, so this method returns before any row is written; the
                // merge happens in the callback.
                getData.execute();

            } catch (JSONException e) {
                e.printStackTrace();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Toasts must run on the UI thread, and this handler can be reached from
                        // background threads, hence runOnUiThread.
                        Utils.customToast(SplashScreen.this, R.string.message_server_error, Toast.LENGTH_SHORT);
                    }
                });
            }

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utils.customToast(SplashScreen.this, R.string.message_server_error, Toast.LENGTH_SHORT);
                }
            });

        }

    }

    /**
     * Same shape as handleExhibitorData, for products. Category entries from filterCategoryIndex
     * and product entries from data go into one list, which is merged against the stored product
     * list on a new thread. version_product_list is recorded afterwards. Null, empty or unparsable
     * input shows the server error toast and skips onPost.
     */
    private void handleProductData(String result, final PostPreload onPost) {

        if (result != null && result.length() > 0) {

            final ArrayList<ProductObject> list = new ArrayList<>();

            try {
                JSONObject productData = new JSONObject(result);
                // Kept final so the merge thread can record it after the rows are written.
                final int fProductVersion = productData.getInt("version");

                if (!productData.isNull("filterCategoryIndex")) {

                    JSONArray categoryIndex = productData.getJSONArray("filterCategoryIndex");

                    for (int i = 0; i < categoryIndex.length(); i++) {

                        JSONObject category = categoryIndex.getJSONObject(i);
                        int id = category.getInt("id");
                        String display = category.getString("value");
                        int sourceIndex = category.getInt("source_index_id");
                        ProductObject newCategory = new ProductObject(id, sourceIndex, display);
                        list.add(newCategory);
                    }
                }

                if (!productData.isNull("data")) {

                    JSONArray products = productData.getJSONArray("data");

                    for (int i = 0; i < products.length(); i++) {

                        JSONObject product = products.getJSONObject(i);

                        String id = product.getString("id");
                        int sourceIndexId = product.getInt("filter_category_id");
                        String name = product.getString("name");

                        String exhibitorId = product.getString("exhibitorID");
                        String exhibitorName = product.getString("exhibitorName");
                        String showBoots = product.getString("showBoots");
                        String description = product.getString("description");
                        String specification = product.getString("specification");
                        String image = product.getString("image");

                        ProductObject mProduct = new ProductObject(id, sourceIndexId, name, exhibitorId, exhibitorName, showBoots, description, specification, image);
                        list.add(mProduct);

                    }
                }


                // Reads the stored product rows so the merge can decide between update, insert and
                // delete for each id.
                GetProductListTask getData = new GetProductListTask(this, new PostExecutionListProduct() {
                    @Override
                    public void onPostExecution(final ArrayList<ProductObject> result) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // Removes rows whose id is NULL before the new list is written.
                                // Rows that have an id are kept and matched below.
                                CallDBSQLMethod.clearTableData(SplashScreen.this, "db_name_product_list", " id ISNULL ");


                                //insert data method
                                for (ProductObject productObject : list) {

                                    ContentValues cv = new ContentValues();
                                    cv.put("id", productObject.getProductId());
                                    cv.put("source_index_id", productObject.getSourceCategoryId());
                                    cv.put("name", productObject.getName());
                                    cv.put("exhibitorID", productObject.getExhibitorId());
                                    cv.put("exhibitorName", productObject.getExhibitorName());
                                    cv.put("showBoots", productObject.getShowBoots());
                                    cv.put("description", productObject.getDescription());
                                    cv.put("specification", productObject.getSpecification());
                                    cv.put("image", productObject.getImage());
                                    cv.put("filter_category_id", productObject.getCategoryId());

                                    // Entries with a null product id are inserted directly. Others
                                    // are updated when the stored list already has that id, and
                                    // inserted otherwise.
                                    if (productObject.getProductId() == null) {
                                        CallDBSQLMethod.InsertDataBaseData(SplashScreen.this, "db_name_product_list", cv);

                                    } else {

                                        boolean update = false;
                                        if (result != null) {

                                            for (ProductObject product : result) {

                                                if (productObject.getProductId().equals(product.getProductId())) {
                                                    update = true;
                                                    break;
                                                }
                                            }
                                        }

                                        if (update) {
                                            CallDBSQLMethod.UpdateDataBaseData(SplashScreen.this, cv, "db_name_product_list", " id = '" + sqlQuote(productObject.getProductId()) + "'");
                                        } else {
                                            CallDBSQLMethod.InsertDataBaseData(SplashScreen.this, "db_name_product_list", cv);
                                        }

                                    }
                                }

                                //Checking for deleted item
                                if (result != null) {

                                    // Stored products whose id no longer appears in the new list
                                    // are deleted one by one. For example, a stored id P1 missing
                                    // from the new data removes the row where id = 'P1'.
                                    for (ProductObject productObject : result) {

                                        if (productObject.getProductId() != null) {

                                            boolean delete = true;

                                            for (ProductObject newProduct : list) {

                                                if (newProduct.getProductId() != null && newProduct.getProductId().equals(productObject.getProductId())) {
                                                    delete = false;
                                                    break;
                                                }
                                            }

                                            if (delete) {
                                                CallDBSQLMethod.clearTableData(SplashScreen.this, "db_name_product_list", " id = '" + sqlQuote(productObject.getProductId()) + "'");
                                            }
                                        }
                                    }
                                }

                                // Recorded after the merge so the next version check compares
                                // against what was actually written.
                                ContentValues listVersion = new ContentValues();
                                listVersion.put("version_product_list", fProductVersion);


                                if (!CallDBSQLMethod.UpdateDataBaseData(SplashScreen.this, listVersion, "db_name_version_list", null)) {

                                    CallDBSQLMethod.InsertDataBaseData(SplashScreen.this, "db_name_version_list", listVersion);
                                }


                                if (onPost != null) {
                                    onPost.onPostPreload();
                                }

                            }
                        }).start();
                    }
                });

                getData.execute();

            } catch (JSONException e) {
                e.printStackTrace();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.customToast(SplashScreen.this, R.string.message_server_error, Toast.LENGTH_SHORT);
                    }
                });
            }

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utils.customToast(SplashScreen.this, R.string.message_server_error, Toast.LENGTH_SHORT);
                }
            });

        }

    }

    /**
     * Events follow the same merge pattern with two differences. The data array is required, and
     * no rows are cleared up front, so every event row is reconciled by id. Failures show the
     * server error toast and skip onPost.
     */
    private void handleEventData(String result, final PostPreload onPost) {

        if (result != null && result.length() > 0) {

            final ArrayList<ScheduleObject> list = new ArrayList<>();

            try {
                JSONObject eventData = new JSONObject(result);
                final int fEventVersion = eventData.getInt("version");

                // getJSONArray throws when data is missing or null, so unlike the other handlers
                // an event payload without it is treated as a server error.
                JSONArray events = eventData.getJSONArray("data");

                for (int i = 0; i < events.length(); i++) {

                    JSONObject event = events.getJSONObject(i);

                    String id = event.getString("id");
                    String name = event.getString("name");
                    String location = event.getString("location");
                    String start = event.getString("startDate");
                    String end = event.getString("endDate");
                    String content = event.getString("introduction");
                    String organizer = event.getString("organizer");
                    String website = event.getString("webUrl");
                    String contact = event.getString("contact");
                    String filterDateId = event.getString("filter_date");


                    ScheduleObject scheduleObject = new ScheduleObject(id, name, start, end, location, content, filterDateId, organizer, website, contact);
                    list.add(scheduleObject);

                }



                GetEventListTask getData = new GetEventListTask(this, new PostExecutionListSchedule() {
                    @Override
                    public void onPostExecution(final ArrayList<ScheduleObject> result) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                //insert data method
                                for (ScheduleObject scheduleObject : list) {

                                    ContentValues cv = new ContentValues();
                                    cv.put("id", scheduleObject.getId());
                                    cv.put("name", scheduleObject.getTitle());
                                    cv.put("location", scheduleObject.getPlace());
                                    cv.put("startDate", scheduleObject.getStartTime());
                                    cv.put("endDate", scheduleObject.getEndTime());
                                    cv.put("introduction", scheduleObject.getContent());
                                    cv.put("organizer", scheduleObject.getOrganizer());
                                    cv.put("webUrl", scheduleObject.getWebUrl());
                                    cv.put("contact", scheduleObject.getContact());
                                    cv.put("filter_date", scheduleObject.getIndex());

                                    // Every new event goes through id matching. There is no
                                    // null-id insert branch here as in the other handlers, so each
                                    // event needs a non-null id.
                                    boolean update = false;
                                    if (result != null) {

                                        for (ScheduleObject schedule : result) {

                                            if (scheduleObject.getId().equals(schedule.getId())) {
                                                update = true;
                                                break;
                                            }
                                        }
                                    }

                                    if (update) {
                                        CallDBSQLMethod.UpdateDataBaseData(SplashScreen.this, cv, "db_name_schedule_list", " id = '" + sqlQuote(scheduleObject.getId()) + "'");
                                    } else {
                                        CallDBSQLMethod.InsertDataBaseData(SplashScreen.this, "db_name_schedule_list", cv);
                                    }
                                }

                                //Checking for deleted item
                                if (result != null) {

                                    // Deletes stored events absent from the new list, matching ids
                                    // with the same string equality used for updates.
                                    for (ScheduleObject scheduleObject : result) {

                                        if (scheduleObject.getId() != null) {

                                            boolean delete = true;

                                            for (ScheduleObject newSchedule : list) {

                                                if (newSchedule.getId() != null && newSchedule.getId().equals(scheduleObject.getId())) {
                                                    delete = false;
                                                    break;
                                                }
                                            }

                                            if (delete) {
                                                CallDBSQLMethod.clearTableData(SplashScreen.this, "db_name_schedule_list", " id = '" + sqlQuote(scheduleObject.getId()) + "'");
                                            }
                                        }
                                    }
                                }

                                // Stored as version_event_list once all event rows are merged,
                                // with an update first and an insert when the update reports
                                // false.
                                ContentValues listVersion = new ContentValues();
                                listVersion.put("version_event_list", fEventVersion);


                                if (!CallDBSQLMethod.UpdateDataBaseData(SplashScreen.this, listVersion, "db_name_version_list", null)) {

                                    CallDBSQLMethod.InsertDataBaseData(SplashScreen.this, "db_name_version_list", listVersion);
                                }


                                if (onPost != null) {
                                    onPost.onPostPreload();
                                }

                            }
                        }).start();
                    }
                });

                getData.execute();

            } catch (JSONException e) {
                e.printStackTrace();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.customToast(SplashScreen.this, R.string.message_server_error, Toast.LENGTH_SHORT);
                    }
                });

            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utils.customToast(SplashScreen.this, R.string.message_server_error, Toast.LENGTH_SHORT);
                }
            });

        }

    }

    /**
     * Reads the local versions and fetches the server's version document via getItemListVersion,
     * which makes up to three attempts. For each list whose server version is strictly higher, it
     * starts a fetch and merge with a null completion callback, so the refreshes run
     * independently. Example: stored exhibitor version 4 against server version 5 refetches
     * exhibitors, while stored product version 7 against server version 7 leaves products alone.
     */
    private void executeDataUpdate() {

        GetListVersionTask getVersion = new GetListVersionTask(this, new PostExecutionListVersion() {
            @Override
            public void onPostExecution(final int exhibitorVersionOld, final int productVersionOld, final int eventVersionOld) {

                getItemListVersion(new CaptureActivity.DataMatchingMethod() {
                    @Override
                    public void afterMatching(String result) {

                        // True when at least one list still has no stored version, meaning the
                        // asset preload did not complete.
                        boolean firstTime = (exhibitorVersionOld == -1 || productVersionOld == -1 || eventVersionOld == -1);

                        // These stay -1 when parsing fails. Since -1 > old is false for any old of
                        // -1 or above, a failed version check refreshes nothing.
                        int exhibitorVersion = -1;
                        int productVersion = -1;
                        int eventVersion = -1;
                        try {

                            JSONObject dataVersion = new JSONObject(result);

                            exhibitorVersion = dataVersion.getInt("version_exhibitor_list");
                            productVersion = dataVersion.getInt("version_product_list");
                            eventVersion = dataVersion.getInt("version_event_list");


                        } catch (JSONException e) {
                            e.printStackTrace();

                            // Only a first-time failure shows the blocking dialog, because there
                            // is no local data to fall back on. Its single Close action finishes
                            // the activity.
                            if (firstTime) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        materialDialog = new MaterialDialog.Builder(SplashScreen.this)
                                                .widgetColor(ContextCompat.getColor(SplashScreen.this, R.color.colorPrimary))
                                                .title(R.string.network_error_message)
                                                .cancelable(false)
                                                .content(R.string.update_fail_hint)
                                                .positiveText(R.string.close)
                                                .positiveColor(ContextCompat.getColor(SplashScreen.this, R.color.colorPrimary))
                                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                        finish();
                                                    }
                                                })
                                                .build();

                                        // The dialog is skipped once finish() has been called, for
                                        // example by executeActivityProceed.
                                        if (!SplashScreen.this.isFinishing()) {
                                            materialDialog.show();
                                        }
                                    }
                                });

                            }
                        }

                        // Strictly greater: an equal or lower server version keeps the local list.
                        boolean exhibitorUpdate = (exhibitorVersion > exhibitorVersionOld);
                        boolean productUpdate = (productVersion > productVersionOld);
                        boolean eventUpdate = (eventVersion > eventVersionOld);


                        if (exhibitorUpdate || productUpdate || eventUpdate) {

                            // The search index is refetched whenever any of the three lists
                            // changed. A retry value of 5 means a single attempt, since retry < 5
                            // is already false.
                            getSearchIndexList(new CaptureActivity.DataMatchingMethod() {
                                @Override
                                public void afterMatching(String result) {
                                    handleSearchIndexData(result, null);
                                }
                            }, 5);

                        }

                        if (exhibitorUpdate) {

                            // Retry 3 allows attempts with values 3, 4 and 5, so three requests
                            // are made before the callback receives whatever the last one
                            // returned, possibly null or empty.
                            getExhibitorList(new CaptureActivity.DataMatchingMethod() {
                                @Override
                                public void afterMatching(String result) {
                                    handleExhibitorData(result, null);
                                }
                            }, 3);
                        }

                        if (productUpdate) {

                            getProductList(new CaptureActivity.DataMatchingMethod() {
                                @Override
                                public void afterMatching(String result) {
                                    handleProductData(result, null);
                                }
                            }, 3);
                        }

                        if (eventUpdate) {

                            getScheduleList(new CaptureActivity.DataMatchingMethod() {
                                @Override
                                public void afterMatching(String result) {
                                    handleEventData(result, null);
                                }
                            }, 3);
                        }


                    }
                }, 3);

            }
        });

        getVersion.execute();
    }

    /**
     * Posts with zero delay through the handler, so startActivity and finish run in a later pass
     * of the UI message loop, not inside the runnable that called this method.
     */
    private void executeActivityProceed() {

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Start main activity
                Intent i = new Intent(SplashScreen.this, MainActivity.class);
                startActivity(i);

                // close this activity
                finish();
                // Called right after finish with zero animation resources so the switch to
                // MainActivity shows no transition.
                overridePendingTransition(0, 0);
            }
        }, 0);
    }

    /**
     * Runs one GET on mExecutorService. A null or empty body with retry below 5 resubmits with
     * retry + 1; otherwise the callback gets the body, which after the final attempt can still be
     * null or empty. The callback runs on the executor thread, not the UI thread.
     */
    private void getSearchIndexList(final CaptureActivity.DataMatchingMethod onDataObtain, final int retry) {

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {

                boolean success = false;
                String url = "https://exhibition.example/api/searchIndex";

                String result = InternetHandler.sendGetDataToInternet(url, null, getApplicationContext());

                if (result != null && !result.equals("")) {
                    success = true;
                }

                if (!success && retry < 5) {

                    getSearchIndexList(onDataObtain, retry + 1);

                } else {

                    onDataObtain.afterMatching(result);

                }
            }
        });
    }

    /**
     * Same retry scheme as getSearchIndexList, for the version document. executeDataUpdate starts
     * it at 3, giving up to three requests.
     */
    private void getItemListVersion(final CaptureActivity.DataMatchingMethod onDataObtain, final int retry) {

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {

                boolean success = false;
                String url = "https://exhibition.example/api/data/version";

                String result = InternetHandler.sendGetDataToInternet(url, null, getApplicationContext());

                if (result != null && !result.equals("")) {
                    success = true;
                }

                if (!success && retry < 5) {

                    getItemListVersion(onDataObtain, retry + 1);

                } else {

                    onDataObtain.afterMatching(result);

                }
            }
        });
    }

    /**
     * Same retry scheme, for the exhibitor list. The callback passes the body to
     * handleExhibitorData on the executor thread.
     */
    private void getExhibitorList(final CaptureActivity.DataMatchingMethod onDataObtain, final int retry) {

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {

                boolean success = false;
                String url = "https://exhibition.example/api/exhibitor/list";

                String result = InternetHandler.sendGetDataToInternet(url, null, getApplicationContext());

                if (result != null && !result.equals("")) {
                    success = true;
                }

                if (!success && retry < 5) {

                    getExhibitorList(onDataObtain, retry + 1);

                } else {

                    onDataObtain.afterMatching(result);

                }
            }
        });
    }

    /**
     * Same retry scheme, for the product list. The callback passes the body to handleProductData.
     */
    private void getProductList(final CaptureActivity.DataMatchingMethod onDataObtain, final int retry) {

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {

                boolean success = false;
                String url = "https://exhibition.example/api/product/list";

                String result = InternetHandler.sendGetDataToInternet(url, null, getApplicationContext());

                if (result != null && !result.equals("")) {
                    success = true;
                }

                if (!success && retry < 5) {

                    getProductList(onDataObtain, retry + 1);

                } else {

                    onDataObtain.afterMatching(result);

                }
            }
        });
    }

    /**
     * Same retry scheme, for the event list. The callback passes the body to handleEventData.
     */
    private void getScheduleList(final CaptureActivity.DataMatchingMethod onDataObtain, final int retry) {

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {

                boolean success = false;
                String url = "https://exhibition.example/api/event/list";

                String result = InternetHandler.sendGetDataToInternet(url, null, getApplicationContext());

                if (result != null && !result.equals("")) {
                    success = true;
                }

                if (!success && retry < 5) {

                    getScheduleList(onDataObtain, retry + 1);

                } else {

                    onDataObtain.afterMatching(result);

                }
            }

        });

    }

    //Post threading retrieve data task
    interface PostExecutionListVersion {
        /**
         * Receives the stored versions in the order exhibitor, product, event, with -1 standing
         * for a list without a stored version.
         */
        void onPostExecution(int exhibitorVersion, int productVersion, int eventVersion);
    }

    /**
     * Reads the three stored list versions off the UI thread and hands them to the callback. On an
     * exception the task cancels itself, so the callback never runs.
     */
    private class GetListVersionTask extends AsyncTask<Void, Void, Integer[]> {

        PostExecutionListVersion postExecution;
        Context mContext;

        GetListVersionTask(Context context, PostExecutionListVersion onPost) {
            mContext = context;
            postExecution = onPost;

        }

        protected void onPreExecute() {

            //Before executing
        }

        protected Integer[] doInBackground(Void... unused) {

            Integer[] integers;
            try {

                int exhibitorVer = CallDBSQLMethod.getListVersion(mContext, "version_exhibitor_list");
                // Only the exhibitor version gets this check. A value below -1 makes the task call
                // createVersionList and report -1, which callers treat as no stored version.
                if (exhibitorVer < -1) {
                    CallDBSQLMethod.createVersionList(mContext);
                    exhibitorVer = -1;
                }

                int productVer = CallDBSQLMethod.getListVersion(mContext, "version_product_list");
                int eventVer = CallDBSQLMethod.getListVersion(mContext, "version_event_list");
                integers = new Integer[]{exhibitorVer, productVer, eventVer};

            } catch (Exception e) {

                e.printStackTrace();
                // With cancel(true), AsyncTask calls onCancelled instead of onPostExecute. The
                // callback is then not invoked, and whatever waits on it does not continue.
                cancel(true);
                integers = null;

            }
            return integers;
        }

        protected void onPostExecute(Integer[] output) {
            if (postExecution != null) {
                // The array always holds three entries in the order exhibitor, product, event, and
                // they are unboxed into the callback's int parameters.
                postExecution.onPostExecution(output[0], output[1], output[2]);
            }

        }

        protected void onCancelled() {

            //After executed canceled
        }


    }

    //Post threading retrieve data task
    interface PostExecutionList {
        /**
         * result is the stored exhibitor list as returned by getExhibitorListData. The merge code
         * also handles null.
         */
        void onPostExecution(ArrayList<ExhibitorObject> result);
    }

    /**
     * Loads the stored exhibitor rows so handleExhibitorData can compare ids. An exception cancels
     * the task, so the merge and its onPost do not run.
     */
    private class GetExhibitorListTask extends AsyncTask<Void, Void, ArrayList<ExhibitorObject>> {

        PostExecutionList postExecution;
        Context mContext;

        GetExhibitorListTask(Context context, PostExecutionList onPost) {
            mContext = context;
            postExecution = onPost;

        }

        protected ArrayList<ExhibitorObject> doInBackground(Void... unused) {

            ArrayList<ExhibitorObject> output;
            try {
                output = CallDBSQLMethod.getExhibitorListData(mContext);
            } catch (Exception e) {
                // Cancelling means onPostExecute is not called, so the merge thread for this
                // payload is never started.
                cancel(true);
                output = null;
            }
            return output;
        }

        protected void onPostExecute(ArrayList<ExhibitorObject> output) {
            if (postExecution != null) {
                postExecution.onPostExecution(output);
            }
        }


    }

    //Post threading retrieve data task
    interface PostExecutionListProduct {
        /**
         * result is the stored product list. The merge accepts null, in which case nothing is
         * updated or deleted by id.
         */
        void onPostExecution(ArrayList<ProductObject> result);
    }

    /**
     * Loads the stored product rows for handleProductData, with the same cancel-on-exception
     * behaviour as GetExhibitorListTask.
     */
    private class GetProductListTask extends AsyncTask<Void, Void, ArrayList<ProductObject>> {

        PostExecutionListProduct postExecution;
        Context mContext;

        GetProductListTask(Context context, PostExecutionListProduct onPost) {
            mContext = context;
            postExecution = onPost;

        }

        protected ArrayList<ProductObject> doInBackground(Void... unused) {

            ArrayList<ProductObject> output;
            try {
                output = CallDBSQLMethod.getProductListData(mContext);
            } catch (Exception e) {
                cancel(true);
                output = null;
            }
            return output;
        }

        protected void onPostExecute(ArrayList<ProductObject> output) {
            if (postExecution != null) {
                postExecution.onPostExecution(output);
            }
        }


    }

    //Post threading retrieve data task
    interface PostExecutionListSchedule {
        /**
         * result is the stored event list. With null, every new event is inserted and nothing is
         * deleted.
         */
        void onPostExecution(ArrayList<ScheduleObject> result);
    }

    /**
     * Loads the stored event rows for handleEventData. On an exception the task cancels, and the
     * event merge does not run.
     */
    private class GetEventListTask extends AsyncTask<Void, Void, ArrayList<ScheduleObject>> {

        PostExecutionListSchedule postExecution;
        Context mContext;

        GetEventListTask(Context context, PostExecutionListSchedule onPost) {
            mContext = context;
            postExecution = onPost;

        }

        protected ArrayList<ScheduleObject> doInBackground(Void... unused) {

            ArrayList<ScheduleObject> output;
            try {
                output = CallDBSQLMethod.getEventListData(mContext);
            } catch (Exception e) {
                cancel(true);
                output = null;
            }
            return output;
        }

        protected void onPostExecute(ArrayList<ScheduleObject> output) {
            if (postExecution != null) {
                postExecution.onPostExecution(output);
            }
        }


    }

    //Post threading retrieve data task
    interface PostPreload {
        /**
         * Completion signal for one preload step. Each handler calls it only after its merge
         * succeeded, so a failed step breaks the chain.
         */
        void onPostPreload();
    }

}
