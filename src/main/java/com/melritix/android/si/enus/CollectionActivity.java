/*
 * Shows the user's saved exhibitors, products and schedule entries in one list behind three tabs,
 * and copies the saved schedule entries into the user's Google Calendar. Each tab loads its rows
 * from the local database in a background task and builds its adapter once. After that, picking
 * the tab again swaps the kept adapter back into the shared ListView and reloads it. Every list
 * ends with one extra default-constructed row that acts as an add entry and opens the matching
 * browse screen. A sync goes through setInsertFromApi, which checks Play Services, the account and
 * the network in turn; the account picker and the Play Services dialog return through
 * onActivityResult, which calls setInsertFromApi again, and a permission grant reruns
 * chooseAccount.
 */
package com.melritix.android.si.enus;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.CalendarScopes;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.EventReminder;
import com.google.api.services.calendar.model.Events;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The progress helpers, event logging and image loading called below are not defined here and come
 * from ParentActivity or its ancestors.
 */
public class CollectionActivity extends ParentActivity {

    /////////////////////////// Google Calendar API Parameters ////////////////////////
    GoogleAccountCredential mCredential;
    /**
     * Shown only while MakeInsertEventRequestTask runs; the three database loads use the inherited
     * showProgressDialog instead.
     */
    ProgressDialog mProgress;
    /**
     * Request codes only need to differ from each other, so that onActivityResult and the
     * AfterPermissionGranted annotation can tell which flow returned.
     */
    static final int REQUEST_ACCOUNT_PICKER = 1000;
    static final int REQUEST_AUTHORIZATION = 1001;
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;

    private static final String PREF_ACCOUNT_NAME = "accountName";
    /**
     * Asks for the read/write calendar scope, because the sync inserts events and does not just
     * read them.
     */
    private static final String[] SCOPES = { CalendarScopes.CALENDAR } ;
    /////////////////////////// Google Calendar API Parameters end ////////////////////////
    private Toolbar mToolbar;
    private TextView mToolbarTitle;

    View filterExhibitor, filterProduct, filterSchedule;
    TextView filterExhibitorText, filterProductText, filterScheduleText;
    /**
     * Indicator views for the tabs; updateFilterSelection makes only the chosen tab's indicator
     * visible.
     */
    View filterExhibitorSelection, filterProductSelection, filterScheduleSelection;
    ImageView syncBtn;
    ListView collectionListView;
    TextView noCollection;
    /**
     * One adapter per tab, each null until its first load finishes; they are kept so that
     * returning to a tab reattaches the same adapter instead of building a new one.
     */
    ProductListAdapter mProductAdapter;
    ExhibitorListAdapter mExhibitorAdapter;
    ScheduleListAdapter mScheduleAdapter;
    /**
     * Tab index, where 0 is exhibitors, 1 is products and 2 is schedule; it is -1 only until
     * onCreate selects tab 0, and onResume uses it to refresh only the tab on screen.
     */
    int currentSelection = -1;
    /**
     * Raised by refreshReceiver when any of the three refresh actions arrives and cleared again in
     * onResume.
     */
    boolean refreshList = false;
    /**
     * The receiver only sets a flag, so no list work runs inside onReceive; the reload waits until
     * the screen resumes.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshList = true;
        }
    };

    /**
     * The views must exist before updateFilterSelection(0) styles the tabs and starts the first
     * exhibitor load, and the credential is set up before any sync click can reach
     * setInsertFromApi.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);

        logShowEvents(null, null, "Collection Page");

        initialViews();

        initialGoogleCalendar();

        updateFilterSelection(0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The filter holds the three refresh actions, one per tab; any of them marks the whole
        // screen for a refresh.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_refresh_exhibitor_list");
        filter.addAction("action_refresh_product_list");
        filter.addAction("action_refresh_schedule_list");
        registerReceiver(refreshReceiver, filter);

        // Only the visible tab is refreshed here, because the others reload anyway the next time
        // they are chosen: every updateXAdapter call ends with refreshCollections. The null checks
        // cover a tab whose first load has not finished yet.
        if(refreshList) {
            refreshList = false;
            if(currentSelection == 0 && mExhibitorAdapter != null) mExhibitorAdapter.refreshCollections();
            if(currentSelection == 1 && mProductAdapter != null) mProductAdapter.refreshCollections();
            if(currentSelection == 2 && mScheduleAdapter != null) mScheduleAdapter.refreshCollections();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The sync's progress dialog is only hidden after a run, so it is dismissed here.
        if (mProgress != null) {
            mProgress.dismiss();
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the call is wrapped to keep onDestroy from failing.
        try {
            unregisterReceiver(refreshReceiver);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Up navigation just closes this screen and returns to whatever is beneath it on the back
     * stack.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    /**
     * Binds the toolbar, tabs, list and empty-state text, and wires each tab to
     * updateFilterSelection with its fixed index, from 0 to 2.
     */
    private void initialViews()
    {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The default toolbar title is blanked so that only the custom title view inside the
        // toolbar shows the screen name.
        mToolbar.setTitle("");

        mToolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        mToolbarTitle.setText(R.string.my_collection);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        filterExhibitorText = (TextView)findViewById(R.id.filterExhibitorText);
        filterProductText = (TextView)findViewById(R.id.filterProductText);
        filterScheduleText = (TextView)findViewById(R.id.filterScheduleText);

        filterExhibitorSelection = findViewById(R.id.filterExhibitorSelection);
        filterProductSelection = findViewById(R.id.filterProductSelection);
        filterScheduleSelection = findViewById(R.id.filterScheduleSelection);

        filterExhibitor = findViewById(R.id.filterExhibitor);
        filterProduct = findViewById(R.id.filterProduct);
        filterSchedule = findViewById(R.id.filterSchedule);

        filterExhibitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateFilterSelection(0);
            }
        });
        filterProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateFilterSelection(1);
            }
        });
        filterSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateFilterSelection(2);
            }
        });

        collectionListView = (ListView)findViewById(R.id.collectionListView);

        syncBtn = (ImageView)mToolbar.findViewById(R.id.collectBtn);
        syncBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled only for the synchronous part of the click:
                // setInsertFromApi returns as soon as it has started a dialog, a picker or the
                // background task, and the button is enabled again right after.
                v.setEnabled(false);
                // Checks that the schedule adapter holds at least one real entry; before the
                // schedule tab has ever loaded, the adapter is null and the no-event toast is
                // shown instead.
                if(mScheduleAdapter != null && mScheduleAdapter.checkCollectionExist()) {
                    // Clearing the account name sends setInsertFromApi down the chooseAccount
                    // branch, so the user picks the target account on every sync.
                    if(mCredential != null) mCredential.setSelectedAccountName(null);
                    setInsertFromApi();
                }
                else {
                    Utils.customToast(CollectionActivity.this, R.string.no_event_for_sync, Toast.LENGTH_SHORT);
                }
                v.setEnabled(true);
            }
        });

        syncBtn.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_titlebar_synchronize));

        noCollection = (TextView)findViewById(R.id.noCollection);
    }

    /**
     * GONE takes the button out of the toolbar layout as well as hiding it; only the schedule tab
     * passes true.
     */
    private void updateSyncButton(boolean show)
    {
        if(show)
        {
            syncBtn.setVisibility(View.VISIBLE);
        }
        else
        {
            syncBtn.setVisibility(View.GONE);
        }
    }

    /**
     * First resets all three tabs to the default text color with hidden indicators, then
     * highlights the chosen one, so the previous selection never needs to be known. The first
     * visit to a tab starts a database load, and later visits reattach the kept adapter, which
     * reloads it as well. A value outside 0 to 2 leaves every tab plain and the list unchanged,
     * though currentSelection still takes the value.
     */
    private void updateFilterSelection(int position)
    {
        currentSelection = position;

        filterExhibitorText.setTextColor(ContextCompat.getColor(CollectionActivity.this, android.R.color.tab_indicator_text));
        filterProductText.setTextColor(ContextCompat.getColor(CollectionActivity.this, android.R.color.tab_indicator_text));
        filterScheduleText.setTextColor(ContextCompat.getColor(CollectionActivity.this, android.R.color.tab_indicator_text));

        filterExhibitorSelection.setVisibility(View.GONE);
        filterProductSelection.setVisibility(View.GONE);
        filterScheduleSelection.setVisibility(View.GONE);
        switch (position)
        {
            case 0:
                filterExhibitorText.setTextColor(ContextCompat.getColor(CollectionActivity.this, R.color.colorPrimary));
                filterExhibitorSelection.setVisibility(View.VISIBLE);
                if(mExhibitorAdapter == null) {
                    getExhibitorCollectionList();
                }
                else {
                    updateExhibitorAdapter();
                }
                updateSyncButton(false);
                break;
            case 1:
                filterProductText.setTextColor(ContextCompat.getColor(CollectionActivity.this, R.color.colorPrimary));
                filterProductSelection.setVisibility(View.VISIBLE);

                if(mProductAdapter == null) {
                    getProductCollectionList();
                }
                else {
                    updateProductAdapter();
                }
                updateSyncButton(false);
                break;
            case 2:
                filterScheduleText.setTextColor(ContextCompat.getColor(CollectionActivity.this, R.color.colorPrimary));
                filterScheduleSelection.setVisibility(View.VISIBLE);
                if(mScheduleAdapter == null) {
                    getScheduleCollectionList();
                }
                else {
                    updateScheduleAdapter();
                }
                updateSyncButton(true);
                break;
        }
    }

    /**
     * Shows the progress dialog and loads the saved exhibitors in the background; the callback
     * closes the dialog and builds the adapter. If the query throws, the task is cancelled,
     * onCancelled closes the dialog and no adapter is built, so mExhibitorAdapter stays null and
     * the next click on this tab tries again.
     */
    private void getExhibitorCollectionList()
    {
        showProgressDialog();

        new GetExhibitorCollectionTask(CollectionActivity.this, new PostExecutionExhibitor() {
            @Override
            public void onPostExecution(final ArrayList<ExhibitorObject> result) {
                closeProgressDialog();
                // onPostExecute already runs on the main thread, where runOnUiThread runs the
                // Runnable at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupExhibitorList(result);
                    }
                });
            }
        }).execute();
    }

    /**
     * The adapter takes the loaded list as its display list. updateExhibitorAdapter then attaches
     * it and starts a second load through refreshCollections, whose result replaces these rows.
     */
    private void setupExhibitorList(ArrayList<ExhibitorObject> exhibitorData)
    {
        mExhibitorAdapter = new ExhibitorListAdapter(this, exhibitorData);
        updateExhibitorAdapter();
    }

    /**
     * The three tabs share one ListView, so each switch replaces both the adapter and the click
     * listener.
     */
    private void updateExhibitorAdapter()
    {
        collectionListView.setAdapter(mExhibitorAdapter);
        collectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                if(mExhibitorAdapter != null)
                {
                    // position indexes displayList, which includes the trailing add row, so the
                    // last position maps to that row.
                    ExhibitorObject mExhibitor = mExhibitorAdapter.displayList.get(position);
                    if(mExhibitor != null)
                    {
                        // The add row opens the exhibitor browse screen; any other row opens the
                        // detail screen, with its fields packed in a Bundle under the extra key
                        // data.
                        if(mExhibitor.isAddBtn())
                        {
                            startActivity(new Intent(CollectionActivity.this, ExhibitorListActivity.class));
                        }
                        else
                        {
                            Intent viewContent = new Intent(CollectionActivity.this, ExhibitorActivity.class);
                            Bundle data = new Bundle();
                            // Each getter goes under a fixed key; the contact email is stored as
                            // salesContact, and the telephone and fax as comTel and comFax.
                            data.putString("id", mExhibitor.getExhibitorId());
                            data.putString("name", mExhibitor.getName());
                            data.putString("showArea", mExhibitor.getShowArea());
                            data.putString("mainProduct", mExhibitor.getMainProduct());
                            data.putString("brandName", mExhibitor.getBrandName());
                            data.putString("boothNo", mExhibitor.getBoothNo());
                            data.putString("webSite", mExhibitor.getWebsite());
                            data.putString("salesContact", mExhibitor.getConEmail());
                            data.putString("comTel", mExhibitor.getTel());
                            data.putString("comFax", mExhibitor.getFax());
                            data.putString("comAddress", mExhibitor.getAddress());
                            data.putString("logo",  mExhibitor.getLogo());
                            data.putString("showVenues", mExhibitor.getShowVenues());

                            viewContent.putExtra("data", data);
                            startActivity(viewContent);
                        }
                    }
                }
            }
        });
        // Reloads from the database even when the adapter was just built, so coming back to this
        // tab shows collection changes made on other screens.
        mExhibitorAdapter.refreshCollections();
    }

    /**
     * originalList holds only the database rows. displayList holds those rows plus the trailing
     * add row, and it is what getCount, getItem and getView use, so getCount is at least 1.
     */
    class ExhibitorListAdapter extends BaseAdapter
    {
        private Context mContext;
        private LayoutInflater inflator;
        ArrayList<ExhibitorObject> originalList;
        List<ExhibitorObject> displayList;

        /**
         * displayList is the caller's list itself, not a copy, so the add row is appended to that
         * list. originalList is filled before the append and so never holds the add row. A null
         * list gives an empty originalList and a display list holding just the add row.
         */
        ExhibitorListAdapter(Context context, List<ExhibitorObject> itemList) {
            mContext = context;
            inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            originalList = new ArrayList<ExhibitorObject>();
            if(itemList != null) {
                displayList = itemList;
                originalList.addAll(itemList);
            }
            else {
                displayList = new ArrayList<ExhibitorObject>();
                originalList.addAll(new ArrayList());
            }
            displayList.add(new ExhibitorObject());

        }

        @Override
        public int getCount() {
            return displayList.size();
        }

        @Override
        public ExhibitorObject getItem(int position) {
            return displayList.get(position);
        }

        /**
         * Row ids are simply positions; BaseAdapter reports no stable ids by default, so nothing
         * depends on them.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A row is inflated only when no recycled view is passed in, and its child views are
         * cached in the view's tag. Every frame is hidden first because a recycled row may still
         * show the frames of the row it held before; then only the add frame or the exhibitor
         * frame is made visible.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            final MainListHolder mHolder;
            if (convertView == null) {
                mHolder = new MainListHolder();

                v = inflator.inflate(R.layout.view_exhibitorlist_item, null);
                mHolder.exhibitorFrame = v.findViewById(R.id.exhibitorFrame);
                mHolder.nameFilterFrame = v.findViewById(R.id.nameFilterFrame);
                mHolder.countryFilterFrame = v.findViewById(R.id.countryFilterFrame);
                mHolder.areaFilterFrame = v.findViewById(R.id.areaFilterFrame);
                mHolder.addFrame = v.findViewById(R.id.addFrame);
                mHolder.name = (TextView)v.findViewById(R.id.name);
                mHolder.location = (TextView)v.findViewById(R.id.location);
                mHolder.image = (ImageView)v.findViewById(R.id.image);
                mHolder.collect = (ImageView)v.findViewById(R.id.collect);

                v.setTag(mHolder);
            } else {
                mHolder = (MainListHolder) v.getTag();
            }

            mHolder.nameFilterFrame.setVisibility(View.GONE);
            mHolder.exhibitorFrame.setVisibility(View.GONE);
            mHolder.countryFilterFrame.setVisibility(View.GONE);
            mHolder.areaFilterFrame.setVisibility(View.GONE);
            mHolder.addFrame.setVisibility(View.GONE);

            // The add row shows only its frame. A real row shows name, booth number, logo and a
            // filled star, since every exhibitor listed here comes from the collection query.
            if(displayList.get(position).isAddBtn()) {
                mHolder.addFrame.setVisibility(View.VISIBLE);
            }
            else {
                mHolder.name.setText(displayList.get(position).getName());
                mHolder.location.setText(displayList.get(position).getBoothNo());
                // The logo is handed to the inherited loadImageToFile with a file name built from
                // the id; an id of 42, for example, gives exhibitor_42_image.png in the exhibitor
                // folder.
                loadImageToFile(mHolder.image, displayList.get(position).getLogo(), Constant.EXHIBITOR_FOLDER_PATH, "exhibitor_"+displayList.get(position).getExhibitorId()+"_image.png");
                mHolder.collect.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.icon_star_blue_on));
                mHolder.exhibitorFrame.setVisibility(View.VISIBLE);
            }

            return v;
        }

        /**
         * Reloads from the database and rebuilds displayList in place, so the list object the
         * ListView already holds is kept and notifyDataSetChanged redraws it. A null result clears
         * the old rows; a query that throws cancels the task, so this callback does not run and
         * the rows stay as they were. The empty-state text shows when only the add row is left,
         * that is, when the size is 1.
         */
        public void refreshCollections() {
            new GetExhibitorCollectionTask(mContext, new PostExecutionExhibitor() {

                @Override
                public void onPostExecution(ArrayList<ExhibitorObject> result) {
                    if(result != null) {
                        // originalList becomes the task's own list while displayList stays a
                        // separate list, so after a refresh the two are never the same object.
                        originalList = result;
                    }
                    else {
                        originalList.clear();
                    }
                    displayList.clear();
                    displayList.addAll(originalList);
                    displayList.add(new ExhibitorObject());
                    notifyDataSetChanged();

                    if(displayList.size() > 1) {
                        noCollection.setVisibility(View.GONE);
                    }
                    else {
                        noCollection.setVisibility(View.VISIBLE);
                    }
                }
            }).execute();
        }

        /**
         * Cached child views of one row; the three filter frames are always hidden on this screen.
         */
        class MainListHolder
        {
            private View exhibitorFrame;
            private View nameFilterFrame;
            private View countryFilterFrame;
            private View areaFilterFrame;
            private View addFrame;
            private TextView name;
            private TextView location;
            private ImageView image;
            private ImageView collect;
        }
    }

    /**
     * Runs the exhibitor collection query off the main thread and hands the list to the callback.
     * An exception cancels the task, and AsyncTask then calls onCancelled instead of
     * onPostExecute, so the callback is skipped and only the progress dialog is closed.
     */
    private class GetExhibitorCollectionTask extends AsyncTask<Void, Void, ArrayList<ExhibitorObject>> {
        PostExecutionExhibitor postExecution;
        Context mContext;

        GetExhibitorCollectionTask(Context context, PostExecutionExhibitor onPost){
            mContext = context;
            this.postExecution = onPost;
        }

        @Override
        protected ArrayList<ExhibitorObject> doInBackground(Void... params) {
            ArrayList<ExhibitorObject> list = null;

            try {
                list = CallDBSQLMethod.getExhibitorCollectionData(mContext);
            } catch (Exception e) {
                cancel(true);
            }

            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<ExhibitorObject> output) {
            if (postExecution != null) {
                postExecution.onPostExecution(output);
            }
        }

        @Override
        protected void onCancelled() {
            closeProgressDialog();
        }
    }

    /**
     * Called on the main thread with the loaded list, which may be null.
     */
    interface PostExecutionExhibitor
    {
        void onPostExecution(ArrayList<ExhibitorObject> result);
    }

    /**
     * Same load-then-build flow as the exhibitor tab, using the product query and
     * ProductListAdapter; a failed query likewise leaves mProductAdapter null so that the next tab
     * click retries.
     */
    private void getProductCollectionList()
    {
        showProgressDialog();

        new GetProductCollectionTask(CollectionActivity.this, new PostExecutionProduct() {
            @Override
            public void onPostExecution(final ArrayList<ProductObject> result) {
                closeProgressDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupProductList(result);
                    }
                });
            }
        }).execute();
    }

    private void setupProductList(ArrayList<ProductObject> productData)
    {
        mProductAdapter = new ProductListAdapter(this, productData);
        updateProductAdapter();
    }

    /**
     * Replaces the shared list's adapter and click handler for the product tab, then reloads the
     * rows.
     */
    private void updateProductAdapter()
    {
        collectionListView.setAdapter(mProductAdapter);
        collectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {

                if(mProductAdapter != null)
                {
                    ProductObject mProduct = mProductAdapter.displayList.get(position);
                    if(mProduct != null)
                    {
                        // The add row opens the product browse screen; any other row opens the
                        // product detail screen with a Bundle under the key data.
                        if(mProduct.isAddBtn())
                        {
                            startActivity(new Intent(CollectionActivity.this, ProductListActivity.class));
                        }
                        else
                        {
                            Intent viewContent = new Intent(CollectionActivity.this, ProductActivity.class);

                            Bundle data = new Bundle();
                            data.putString("id", mProduct.getProductId());
                            data.putString("name", mProduct.getName());
                            // source_index_id is the only int value in this Bundle; every other
                            // field is a string.
                            data.putInt("source_index_id", mProduct.getSourceCategoryId());
                            data.putString("exhibitorID", mProduct.getExhibitorId());
                            data.putString("exhibitorName", mProduct.getExhibitorName());
                            data.putString("showBoots", mProduct.getShowBoots());
                            data.putString("description", mProduct.getDescription());
                            data.putString("specification", mProduct.getSpecification());
                            data.putString("image",  mProduct.getImage());

                            viewContent.putExtra("data", data);
                            startActivity(viewContent);
                        }
                    }
                }
            }
        });
        mProductAdapter.refreshCollections();
    }

    /**
     * Uses the same split between originalList and displayList, and the same trailing add row, as
     * the exhibitor adapter.
     */
    class ProductListAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater inflator;
        ArrayList<ProductObject> originalList;
        List<ProductObject> displayList;

        ProductListAdapter(Context context, List<ProductObject> itemList) {
            mContext = context;
            inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            originalList = new ArrayList<ProductObject>();
            if(itemList != null) {
                displayList = itemList;
                originalList.addAll(itemList);
            }
            else {
                displayList = new ArrayList<ProductObject>();
                originalList.addAll(new ArrayList());
            }
            displayList.add(new ProductObject());
        }

        @Override
        public int getCount() {
            return displayList.size();
        }

        @Override
        public ProductObject getItem(int position) {
            return displayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Product rows show name, exhibitor name, image and the filled star, while the category
         * filter frame stays hidden; the add row shows only its own frame.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            final MainListHolder mHolder;
            if (convertView == null) {
                mHolder = new MainListHolder();

                v = inflator.inflate(R.layout.view_product_list_item, null);
                mHolder.productFrame = v.findViewById(R.id.productFrame);
                mHolder.categoryFilterFrame = v.findViewById(R.id.categoryFilterFrame);
                mHolder.addFrame = v.findViewById(R.id.addFrame);
                mHolder.name = (TextView)v.findViewById(R.id.name);
                mHolder.exhibitor = (TextView)v.findViewById(R.id.exhibitor);
                mHolder.image = (ImageView)v.findViewById(R.id.image);
                mHolder.collect = (ImageView)v.findViewById(R.id.collect);

                v.setTag(mHolder);
            } else {
                mHolder = (MainListHolder) v.getTag();
            }

            mHolder.categoryFilterFrame.setVisibility(View.GONE);
            mHolder.productFrame.setVisibility(View.GONE);
            mHolder.addFrame.setVisibility(View.GONE);

            if(displayList.get(position).isAddBtn()) {
                mHolder.addFrame.setVisibility(View.VISIBLE);
            }
            else {
                mHolder.name.setText(displayList.get(position).getName());
                mHolder.exhibitor.setText(displayList.get(position).getExhibitorName());
                // The image file name is built from the product id; an id of 7, for example, gives
                // product_7_image.png in the product folder.
                loadImageToFile(mHolder.image, displayList.get(position).getImage(), Constant.PRODUCT_FOLDER_PATH, "product_"+displayList.get(position).getProductId()+"_image.png");
                mHolder.collect.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.icon_star_blue_on));
                mHolder.productFrame.setVisibility(View.VISIBLE);
            }

            return v;
        }

        /**
         * Copies originalList back into displayList and redraws; unlike refreshCollections, it
         * appends no add row.
         */
        public void filterReset() {
            displayList.clear();
            displayList.addAll(originalList);
            notifyDataSetChanged();
        }

        /**
         * Same in-place rebuild as the exhibitor refresh: the list is replaced with the new rows,
         * one add row is appended, and the empty-state text is shown when only that row remains.
         */
        public void refreshCollections() {
            new GetProductCollectionTask(mContext, new PostExecutionProduct() {

                @Override
                public void onPostExecution(ArrayList<ProductObject> result) {
                    if(result != null) {
                        originalList = result;
                    }
                    else {
                        originalList.clear();
                    }
                    displayList.clear();
                    displayList.addAll(originalList);
                    displayList.add(new ProductObject());
                    notifyDataSetChanged();

                    if(displayList.size() > 1) {
                        noCollection.setVisibility(View.GONE);
                    }
                    else {
                        noCollection.setVisibility(View.VISIBLE);
                    }
                }
            }).execute();
        }

        class MainListHolder
        {
            private View productFrame;
            private View categoryFilterFrame;
            private View addFrame;
            private TextView name;
            private TextView exhibitor;
            private ImageView image;
            private ImageView collect;
        }
    }

    /**
     * Product counterpart of the exhibitor task; on an exception the callback is skipped and
     * onCancelled closes the progress dialog.
     */
    private class GetProductCollectionTask extends AsyncTask<Void, Void, ArrayList<ProductObject>> {
        PostExecutionProduct postExecution;
        Context mContext;

        GetProductCollectionTask(Context context, PostExecutionProduct onPost){
            mContext = context;
            this.postExecution = onPost;
        }

        @Override
        protected ArrayList<ProductObject> doInBackground(Void... params) {
            ArrayList<ProductObject> list = null;

            try {
                list = CallDBSQLMethod.getProductCollectionData(mContext);
            } catch (Exception e) {
                cancel(true);
            }

            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<ProductObject> output) {
            if (postExecution != null) {
                postExecution.onPostExecution(output);
            }
        }

        @Override
        protected void onCancelled() {
            closeProgressDialog();
        }
    }

    interface PostExecutionProduct
    {
        void onPostExecution(ArrayList<ProductObject> result);
    }

    /**
     * Loads the saved schedule entries the same way; this tab's adapter must exist before a sync
     * can start.
     */
    private void getScheduleCollectionList()
    {
        showProgressDialog();

        new GetEventCollectionTask(CollectionActivity.this, new PostExecutionSchedule() {
            @Override
            public void onPostExecution(final ArrayList<ScheduleObject> result) {
                closeProgressDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupScheduleList(result);
                    }
                });
            }
        }).execute();
    }

    private void setupScheduleList(ArrayList<ScheduleObject> scheduleData)
    {
        mScheduleAdapter = new ScheduleListAdapter(this, scheduleData);
        updateScheduleAdapter();
    }

    /**
     * Attaches the schedule adapter and click handler, then reloads the rows, so the sync always
     * reads the entries as loaded on the latest visit to this tab.
     */
    private void updateScheduleAdapter()
    {
        collectionListView.setAdapter(mScheduleAdapter);
        collectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                if(mScheduleAdapter != null)
                {
                    ScheduleObject scheduleObject = mScheduleAdapter.displayList.get(position);
                    if(scheduleObject != null)
                    {
                        // The add row opens the schedule screen; any other row opens the entry's
                        // content screen.
                        if(scheduleObject.isAddBtn())
                        {
                            startActivity(new Intent(CollectionActivity.this, ScheduleActivity.class));
                        }
                        else
                        {
                            Intent contentDisplay = new Intent(CollectionActivity.this, ScheduleContentActivity.class);
                            Bundle data = new Bundle();
                            data.putString("event_id", scheduleObject.getId());
                            data.putString("event_title", scheduleObject.getTitle());
                            // Start and end times go into the Bundle in their stored form,
                            // unformatted.
                            data.putString("event_start_time", scheduleObject.getStartTime());
                            data.putString("event_end_time", scheduleObject.getEndTime());
                            data.putString("event_place", scheduleObject.getPlace());
                            data.putString("event_content", scheduleObject.getContent());

                            contentDisplay.putExtra("data", data);
                            startActivity(contentDisplay);
                        }
                    }
                }
            }
        });
        mScheduleAdapter.refreshCollections();
    }

    /**
     * Besides backing the schedule tab, this adapter feeds the sync: checkCollectionExist and
     * getSyncList both read originalList, which holds database rows only.
     */
    class ScheduleListAdapter extends BaseAdapter
    {
        private Context mContext;
        private LayoutInflater inflator;
        ArrayList<ScheduleObject> originalList;
        List<ScheduleObject> displayList;

        ScheduleListAdapter(Context context, List<ScheduleObject> itemList) {
            mContext = context;
            inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            originalList = new ArrayList<ScheduleObject>();
            if(itemList != null) {
                displayList = itemList;
                originalList.addAll(itemList);
            }
            else {
                displayList = new ArrayList<ScheduleObject>();
                originalList.addAll(new ArrayList());
            }
            displayList.add(new ScheduleObject());

        }

        @Override
        public int getCount() {
            return displayList.size();
        }

        @Override
        public ScheduleObject getItem(int position) {
            return displayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Only the schedule frame and the add frame are reset on each call; the place frame is set
         * on every real row below.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            final MainListHolder mHolder;
            if (convertView == null) {
                mHolder = new MainListHolder();

                v = inflator.inflate(R.layout.view_schedule_list_item, null);
                mHolder.title = (TextView)v.findViewById(R.id.title);
                mHolder.time = (TextView)v.findViewById(R.id.time);
                mHolder.place = (TextView)v.findViewById(R.id.place);
                mHolder.collect = (ImageView)v.findViewById(R.id.collect);
                mHolder.scheduleFrame = v.findViewById(R.id.scheduleFrame);
                mHolder.placeFrame = v.findViewById(R.id.placeFrame);
                mHolder.addFrame = v.findViewById(R.id.addFrame);

                v.setTag(mHolder);
            } else {
                mHolder = (MainListHolder) v.getTag();
            }

            mHolder.scheduleFrame.setVisibility(View.GONE);
            mHolder.addFrame.setVisibility(View.GONE);

            ScheduleObject mSchedule = displayList.get(position);

            if(mSchedule.isAddBtn()){
                mHolder.addFrame.setVisibility(View.VISIBLE);
            }
            else
            {
                // Both times need at least 12 characters, enough for yyyyMMddHHmm; any seconds are
                // dropped. Characters 0-4 become the year, 4-6 the month, 6-8 the day, 8-10 the
                // hour and 10-12 the minute, giving yyyy-MM-dd HH:mm ~ yyyy-MM-dd HH:mm. Shorter
                // values skip setting the time text.
                if(mSchedule.getStartTime().toString().length()>=12 && mSchedule.getEndTime().toString().length()>=12) {
                    String START_TIME = mSchedule.getStartTime().toString();
                    String END_TIME = mSchedule.getEndTime().toString();
                    //yyyyMMddHHmmss
                    //============= START TIME ===========
                    String yearStart = START_TIME.substring(0, 4);
                    String monthStart = START_TIME.substring(4, 6);
                    String dayStart = START_TIME.substring(6, 8);
                    String hourStart = START_TIME.substring(8, 10);
                    String minuteStart = START_TIME.substring(10, 12);
                    String startTime = yearStart + "-" + monthStart + "-" + dayStart + " " + hourStart + ":" + minuteStart;
                    //============ END TIME =============
                    String yearEnd = END_TIME.substring(0, 4);
                    String monthEnd = END_TIME.substring(4, 6);
                    String dayEnd = END_TIME.substring(6, 8);
                    String hourEnd = END_TIME.substring(8, 10);
                    String minuteEnd = END_TIME.substring(10, 12);
                    String endTime = yearEnd + "-" + monthEnd + "-" + dayEnd + " " + hourEnd + ":" + minuteEnd;

                    mHolder.time.setText(startTime + " ~ " + endTime);
                }
                mHolder.title.setText(mSchedule.getTitle());
                String mPlace = mSchedule.getPlace();
                // A null, empty or whitespace-only place hides its frame with INVISIBLE, which
                // keeps the frame's space in the row layout.
                if (mPlace!=null && mPlace.trim().toString().length() > 0) {
                    mHolder.place.setText(mSchedule.getPlace());
                    mHolder.placeFrame.setVisibility(View.VISIBLE);
                }
                else
                {
                    mHolder.placeFrame.setVisibility(View.INVISIBLE);
                }
                mHolder.collect.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_star_blue_on));
                mHolder.scheduleFrame.setVisibility(View.VISIBLE);
            }

            return v;
        }

        /**
         * Same rebuild as the other adapters. Because originalList is replaced or cleared here, a
         * sync started later reads the refreshed entries.
         */
        public void refreshCollections() {
            new GetEventCollectionTask(mContext, new PostExecutionSchedule() {

                @Override
                public void onPostExecution(ArrayList<ScheduleObject> result) {
                    if(result != null) {
                        originalList = result;
                    }
                    else {
                        originalList.clear();
                    }

                    displayList.clear();
                    displayList.addAll(originalList);
                    displayList.add(new ScheduleObject());
                    notifyDataSetChanged();

                    if(displayList.size() > 1) {
                        noCollection.setVisibility(View.GONE);
                    }
                    else {
                        noCollection.setVisibility(View.VISIBLE);
                    }
                }
            }).execute();
        }

        /**
         * True once any entry in originalList is not an add row. An empty list gives false, which
         * the sync button turns into the no-event toast.
         */
        public boolean checkCollectionExist()
        {
            boolean bool = false;

            for(ScheduleObject mSchedule:originalList)
            {
                if(!mSchedule.isAddBtn())
                {
                    bool = true;
                    break;
                }
            }

            return bool;
        }

        /**
         * Returns a new list of the real entries, so the sync task's loop is not affected when a
         * later refresh replaces or clears originalList.
         */
        public ArrayList<ScheduleObject> getSyncList()
        {
            ArrayList<ScheduleObject> newList = new ArrayList<ScheduleObject>();

            for(ScheduleObject mSchedule:originalList)
            {
                if(!mSchedule.isAddBtn())
                {
                    newList.add(mSchedule);
                }
            }

            return newList;
        }

        class MainListHolder
        {
            private View scheduleFrame;
            private View addFrame;
            private View placeFrame;
            private TextView title;
            private TextView time;
            private TextView place;
            private ImageView collect;
        }
    }

    /**
     * Schedule counterpart of the collection tasks, backing both the first load and
     * refreshCollections.
     */
    private class GetEventCollectionTask extends AsyncTask<Void, Void, ArrayList<ScheduleObject>> {
        PostExecutionSchedule postExecution;
        Context mContext;

        GetEventCollectionTask(Context context, PostExecutionSchedule onPost){
            mContext = context;
            this.postExecution = onPost;
        }

        @Override
        protected ArrayList<ScheduleObject> doInBackground(Void... params) {
            ArrayList<ScheduleObject> list = null;

            try {
                list = CallDBSQLMethod.getEventCollectionData(mContext);
            } catch (Exception e) {
                cancel(true);
            }

            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<ScheduleObject> output) {
            if (postExecution != null) {
                postExecution.onPostExecution(output);
            }
        }

        @Override
        protected void onCancelled() {
            closeProgressDialog();
        }
    }

    interface PostExecutionSchedule
    {
        void onPostExecution(ArrayList<ScheduleObject> result);
    }

    interface PostExecutionInt
    {
        void onPostExecution(int result);
    }

    /**
     * Creates the sync progress dialog and the OAuth2 credential once per activity; the credential
     * has no account until the picker sets one. The ExponentialBackOff makes the credential retry
     * token requests with growing delays.
     */
    private void initialGoogleCalendar()
    {
        mProgress = new ProgressDialog(this);
        mProgress.setMessage(getString(R.string.sync_progress));

        mCredential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());
    }

    int API_TYPE = -1;
    /**
     * Gate for the sync. Each failing check starts its own recovery and returns, and a successful
     * recovery calls back into this method, so all checks run again from the top. Only when Play
     * Services are available, an account is set and a network is up does the insert task start,
     * with a snapshot of the schedule entries. mScheduleAdapter must not be null here; the sync
     * button checks it before the first call.
     */
    private void setInsertFromApi()
    {
        API_TYPE = 1;

        if (!isGooglePlayServicesAvailable()) {
            acquireGooglePlayServices();
        }
        else if (mCredential.getSelectedAccountName() == null) {
            chooseAccount();
        }
        else if (! isDeviceOnline()) {
            // Being offline is reported with a toast only; nothing retries later.
            Utils.customToast(CollectionActivity.this, R.string.network_error_message, Toast.LENGTH_SHORT);
        }
        else {
            new MakeInsertEventRequestTask(mCredential, mScheduleAdapter.getSyncList()).execute();
        }
    }

    /**
     * On API 23 and higher, both GET_ACCOUNTS and WRITE_CALENDAR must be granted before the picker
     * opens; if they are not, they are requested, and EasyPermissions calls this method again
     * through the annotation once all are granted. Below API 23 they are granted at install time,
     * so the picker opens directly. The picker's result returns under REQUEST_ACCOUNT_PICKER.
     */
    @AfterPermissionGranted(REQUEST_PERMISSION_GET_ACCOUNTS)
    private void chooseAccount() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)
                    && EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_CALENDAR)) {
                startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
            }
            else {
                EasyPermissions.requestPermissions(this, "This app needs to access your Google account (via Contacts).", REQUEST_PERMISSION_GET_ACCOUNTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_CALENDAR);
            }
        }
        else {
            startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
        }
    }

    /**
     * Each successful recovery re-enters setInsertFromApi. A failed one ends the sync, and only
     * the Play Services failure shows a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode != RESULT_OK) {
                    Utils.customToast(CollectionActivity.this, R.string.google_play_service_notify, Toast.LENGTH_SHORT);
                }
                else {
                    setInsertFromApi();
                }
                break;
            case REQUEST_ACCOUNT_PICKER:
                // The picked name is held only in the credential, and the sync button clears it
                // again on the next press.
                if (resultCode == RESULT_OK && data != null  && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        mCredential.setSelectedAccountName(accountName);
                        setInsertFromApi();
                    }
                }
                break;
            case REQUEST_AUTHORIZATION:
                if (resultCode == RESULT_OK) {
                    setInsertFromApi();
                }
                break;
        }
    }

    /**
     * Passing the result to EasyPermissions lets it run the AfterPermissionGranted method once
     * every requested permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, and that counts as
     * offline.
     */
    private boolean isDeviceOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Any status other than SUCCESS, such as one that needs an update, counts as unavailable.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    /**
     * Only errors the user can resolve get a dialog; for any other error nothing is shown and the
     * sync simply stops.
     */
    private void acquireGooglePlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        }
    }

    /**
     * The outcome of the dialog returns to onActivityResult under REQUEST_GOOGLE_PLAY_SERVICES.
     */
    void showGooglePlayServicesAvailabilityErrorDialog(int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        Dialog dialog = apiAvailability.getErrorDialog(
                this,
                connectionStatusCode,
                REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }

    /**
     * Inserts each schedule entry into the user's primary calendar on a background thread,
     * skipping entries that already have a live copy there. The Calendar client is built in the
     * constructor, on the calling thread, from the credential the user chose.
     */
    private class MakeInsertEventRequestTask extends AsyncTask<Void, Void, String> {
        private Calendar mService = null;
        private Exception mLastError = null;

        private ArrayList<ScheduleObject> dataList;

        MakeInsertEventRequestTask(GoogleAccountCredential credential, ArrayList<ScheduleObject> dataList) {
            this.dataList = dataList;

            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

            mService = new Calendar.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName("Google Calendar API Android Quickstart")
                    .build();
        }

        /**
         * Any exception, including the auth and Play Services ones thrown by the client, is kept
         * in mLastError and the task is cancelled, so onCancelled can choose a recovery. Entries
         * inserted before the failure stay in the calendar, and on a rerun the duplicate check
         * finds them and skips them.
         */
        @Override
        protected String doInBackground(Void... params) {
            try {
                return setDataToApi();
            } catch (Exception e) {
                mLastError = e;
                cancel(true);
                return null;
            }

        }

        /**
         * For each entry, the times become RFC 3339 strings with a fixed +08:00 offset. The
         * primary calendar is then listed in full to look for an existing copy, and the event is
         * inserted only when no live copy exists. Entries whose start or end is shorter than 12
         * characters are skipped without any request. An exception stops the loop at that entry.
         */
        private String setDataToApi() throws IOException {
            int totalCount = 0;
            int successUpdated = 0;
            int duplicateCount = 0;
            totalCount = dataList.size();

            /////////////////////////////////
            int isDuplicate = 0; //Duplicate Calendar
            boolean isCanceled = false; //Canceled Calendar
            /////////////////////////////////

            for(ScheduleObject mSchedule:dataList)
            {
                // Lowercased because the same value serves both as the id of the inserted event
                // and as the text matched against listed event ids.
                String ID = mSchedule.getId().toLowerCase();

                String TITLE = mSchedule.getTitle();
                String START_TIME = mSchedule.getStartTime(); //yyyyMMddHHmmss
                String END_TIME = mSchedule.getEndTime(); //yyyyMMddHHmmss
                String PLACE = mSchedule.getPlace();

                // The id comes from the entry, so the list check below can recognise this event on
                // later syncs.
                Event event = new Event().setId(ID).setSummary(TITLE).setLocation(PLACE);

                if(mSchedule.getStartTime().toString().length()>=12 && mSchedule.getEndTime().toString().length()>=12) {
                    //yyyyMMddHHmmss
                    //============= START TIME ===========
                    String yearStart = START_TIME.substring(0, 4);
                    String monthStart = START_TIME.substring(4, 6);
                    String dayStart = START_TIME.substring(6, 8);
                    String hourStart = START_TIME.substring(8, 10);
                    String minuteStart = START_TIME.substring(10, 12);
                    // Characters 0-4, 4-6, 6-8, 8-10 and 10-12 become yyyy-MM-ddTHH:mm:00+08:00;
                    // the seconds are always written as 00, whatever the source holds.
                    String startTime = yearStart + "-" + monthStart + "-" + dayStart + "T" + hourStart + ":" + minuteStart + ":00+08:00";
                    //============ END TIME =============
                    String yearEnd = END_TIME.substring(0, 4);
                    String monthEnd = END_TIME.substring(4, 6);
                    String dayEnd = END_TIME.substring(6, 8);
                    String hourEnd = END_TIME.substring(8, 10);
                    String minuteEnd = END_TIME.substring(10, 12);
                    String endTime = yearEnd + "-" + monthEnd + "-" + dayEnd + "T" + hourEnd + ":" + minuteEnd + ":00+08:00";
                    //============================
                    DateTime startDateTime = new DateTime(startTime);
                    // Both ends also carry the Asia/Taipei zone id next to the +08:00 offset
                    // written into the time string.
                    EventDateTime start = new EventDateTime()
                            .setDateTime(startDateTime)
                            .setTimeZone("Asia/Taipei");
                    event.setStart(start);

                    DateTime endDateTime = new DateTime(endTime);
                    EventDateTime end = new EventDateTime()
                            .setDateTime(endDateTime)
                            .setTimeZone("Asia/Taipei");
                    event.setEnd(end);

                    // An RFC 5545 daily rule with COUNT=1 yields exactly one occurrence, so the
                    // event is recurring in form but happens once.
                    String[] recurrence = new String[] {"RRULE:FREQ=DAILY;COUNT=1"};
                    event.setRecurrence(Arrays.asList(recurrence));

                    // The calendar's default reminders are replaced by an email 24 * 60 = 1440
                    // minutes, one day, before the start and a popup 10 minutes before.
                    EventReminder[] reminderOverrides = new EventReminder[] {
                            new EventReminder().setMethod("email").setMinutes(24 * 60),
                            new EventReminder().setMethod("popup").setMinutes(10),
                    };
                    Event.Reminders reminders = new Event.Reminders()
                            .setUseDefault(false)
                            .setOverrides(Arrays.asList(reminderOverrides));
                    event.setReminders(reminders);

                    // primary is the API's name for the main calendar of the account the
                    // credential uses.
                    String calendarId = "primary";

                    // Deleted events are included so that a cancelled copy of an entry is detected
                    // and not treated as free. The list is fetched again for every entry, page by
                    // page, so events inserted earlier in the same loop are visible to later entries.
                    List<Event> items = new ArrayList<>();
                    String pageToken = null;
                    do {
                        Events events = mService.events().list("primary")
                                .setShowDeleted(true)
                                .setOrderBy("startTime")
                                .setSingleEvents(true)
                                .setPageToken(pageToken)
                                .execute();
                        // getNextPageToken returns null on the last page, which ends the do-while
                        // loop.
                        items.addAll(events.getItems());
                        pageToken = events.getNextPageToken();
                    } while (pageToken != null);
                    // Both flags are declared outside the loop, so they are reset for each entry
                    // before its ids are compared.
                    isDuplicate=0; //reset
                    isCanceled = false; //reset
                    for (Event item : items) {
                        // The entry's own id or one made by the timestamp suffix below counts. A
                        // cancelled copy only marks the entry cancelled; a live copy makes it a
                        // duplicate and ends the search.
                        if(item.getId().equals(ID) || item.getId().matches(ID + "\\d{14}")) {
                            if(item.getStatus().equals("cancelled"))
                                isCanceled = true;
                            else {
                                isDuplicate = 1;
                                break;
                            }
                        }
                    }

                    // A live copy counts as a duplicate and is not inserted again.
                    if (isDuplicate==1) {
                        duplicateCount++;
                    } else {
                        if(isCanceled)
                        {
                            // The id of a cancelled event stays taken, so a yyyyMMddHHmmss
                            // timestamp of the current time is appended to make a fresh id,
                            // which the match above still finds on later syncs.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                            String currentDateTime = sdf.format(new Date());
                            event.setId(ID + currentDateTime);
                        }
                        Log.e("Calendar",calendarId);
                        Log.e("Event",event.getId());
                        // The insert runs synchronously; an IOException here ends the whole loop
                        // through the catch in doInBackground.
                        mService.events().insert(calendarId, event).execute();
                        successUpdated++;
                    }
                }
            }
            return getString(R.string.sync_hint);
        }

        /**
         * Runs on the main thread before the background work, so the dialog stays up for the whole
         * sync.
         */
        @Override
        protected void onPreExecute() {
            mProgress.show();
        }

        /**
         * Reached only when the task was not cancelled. hide keeps the dialog for the next sync,
         * and onDestroy dismisses it. A null or empty result shows the server error toast;
         * otherwise the returned text is shown as a long toast.
         */
        @Override
        protected void onPostExecute(String output) {
            mProgress.hide();
            if (output == null || output.length() == 0) {
                Utils.customToast(CollectionActivity.this, R.string.message_server_error, Toast.LENGTH_SHORT);
            } else {
                Utils.customToast(CollectionActivity.this, output, Toast.LENGTH_LONG);
            }
        }

        /**
         * A Play Services error reuses the availability dialog. A recoverable auth error launches
         * its consent screen under REQUEST_AUTHORIZATION, whose OK result restarts the sync from
         * setInsertFromApi. Any other error logs its cause when there is one. The server error
         * toast appears whenever an error was stored, including in those two cases.
         */
        @Override
        protected void onCancelled() {
            mProgress.hide();
            if (mLastError != null) {
                if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                    showGooglePlayServicesAvailabilityErrorDialog(
                            ((GooglePlayServicesAvailabilityIOException) mLastError)
                                    .getConnectionStatusCode());
                } else if (mLastError instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) mLastError).getIntent(),
                            REQUEST_AUTHORIZATION);
                } else {
                    if(mLastError.getCause()!=null) Log.e("G_Calendar","The following error occurred: " + mLastError.getCause().getMessage());
                }
                Utils.customToast(CollectionActivity.this, R.string.message_server_error, Toast.LENGTH_SHORT);
            }
        }
    }
}
