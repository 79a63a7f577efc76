/*
 * Shows a three-level browser over one product list loaded from the local database: top
 * categories, then sub-categories, then products, and opens ProductActivity when a product is
 * tapped. ProductListAdapter keeps a copy of the full fetched list and refills the shown list in
 * place for each level. The activity fields currentSourceCategory and currentSecondSourceCategory
 * record which parent rows led to the current level, so handleBackAction can step back one level
 * and reselect that parent. Collected products are fetched separately and only decide whether a
 * star is drawn beside a product. A broadcast sets a flag that makes the next onResume reload
 * those collected products.
 */
package com.melritix.android.si.enus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ProductListActivity extends ParentActivity {

    /**
     * Holds the thread most recently started by getItemList or getItemListVersion; each retry
     * replaces it.
     */
    Thread dataObtain;
    private Toolbar mToolbar;
    TextView mToolbarTitle;

    /**
     * Level codes stored in ProductListAdapter.currentView and read by handleBackAction.
     */
    final int VIEW_LIST_CATEGORY_FIRST = 0;
    final int VIEW_LIST_CATEGORY_SECOND = 1;
    final int VIEW_LIST_PRODUCT = 2;

    ListView productListView;
    TextView noProduct;

    ProductListAdapter mAdapter;

    /**
     * Category id of the top-level row that opened the current sub-category or product level, or
     * -1 at the top level. filterCategoryList(int) sets it and filterProductList keeps it, so the
     * product level still knows its grandparent.
     */
    int currentSourceCategory = -1;
    /**
     * Category id of the sub-category whose products are shown; -1 at either category level.
     */
    int currentSecondSourceCategory = -1;

    /**
     * Set by refreshReceiver, possibly while another screen is in front, and consumed by the next
     * onResume.
     */
    boolean refreshList = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_list);

        logShowEvents(null, null, "Product List");

        initialViews();
        getProductListFromDB();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver stays registered until onDestroy, so broadcasts that arrive while the
        // screen is paused still set refreshList.
        registerReceiver(refreshReceiver, new IntentFilter("action_refresh_product_list"));

        // The flag is cleared first, so any number of broadcasts before one resume cause a single
        // collection reload.
        if (refreshList) {
            refreshList = false;

            if (mAdapter != null)
                mAdapter.refreshCollections();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example if the activity is destroyed before onResume ran; that exception is caught
        // and logged here.
        try {
            unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // The screen is left only when neither the search view nor a list level used the back
        // press.
        if (!handleBackAction())
            super.onBackPressed();
    }

    /**
     * Returns true when the press was used inside the screen. An open search view is collapsed
     * first; otherwise the list goes up one level. At the top level, or before the adapter exists,
     * nothing happens and false is returned.
     */
    public boolean handleBackAction() {
        boolean consume = false;

        if (searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
            consume = true;
        } else {
            if (mAdapter != null) {
                switch (mAdapter.currentView) {
                    case VIEW_LIST_CATEGORY_FIRST:
                        break;
                    case VIEW_LIST_CATEGORY_SECOND:
                        consume = true;

                        if (mAdapter != null) {
                            mToolbarTitle.setText(R.string.drawer_product_list);
                            // Saved before filtering because filterCategoryList resets
                            // currentSourceCategory to -1. The saved id is then used to scroll
                            // back to the row the user came from.
                            int source = currentSourceCategory;
                            mAdapter.filterCategoryList();
                            if (productListView != null)
                                productListView.setSelection(mAdapter.getCategoryDisplayIndexById(source));
                        }
                        break;
                    case VIEW_LIST_PRODUCT:
                        consume = true;

                        if (mAdapter != null) {
                            // Restores the sub-category level title from the top-level row's name.
                            // The product level left currentSourceCategory unchanged, so it still
                            // names that row.
                            mToolbarTitle.setText(mAdapter.getCategoryNameById(currentSourceCategory));
                            // Saved for the same reason, because filterCategoryList(int) resets
                            // currentSecondSourceCategory. For example, going back from the
                            // products of sub-category 12 under category 3 shows the children of 3
                            // and selects the row with id 12, or row 0 if no row matches.
                            int source = currentSecondSourceCategory;
                            mAdapter.filterCategoryList(currentSourceCategory);
                            if (productListView != null)
                                productListView.setSelection(mAdapter.getCategoryDisplayIndexById(source));
                        }
                        break;
                }
            }
        }

        return consume;
    }

    /**
     * Only raises refreshList; the reload itself happens in the next onResume.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            refreshList = true;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        initialMenuSearch(menu);
        setSearchTypeFilter("product");

        return true;
    }

    public void initialViews(){

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Clears the built-in title so only the custom toolbar_title TextView shows the level
        // name.
        mToolbar.setTitle("");
        mToolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        mToolbarTitle.setText(R.string.drawer_product_list);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        productListView = (ListView) findViewById(R.id.productListView);
        noProduct = (TextView) findViewById(R.id.noProduct);
    }

    private void getProductListFromDB() {
        // A null result, from a database failure that cancels the task, shows the empty-state
        // text. An empty but non-null list still goes to setupList, which shows no rows and does
        // not show that text.
        new GetProductListTask(ProductListActivity.this, new PostExecutionList() {
            @Override
            public void onPostExecution(final ArrayList<ProductObject> result) {

                // The callback already runs on the UI thread from onPostExecute or onCancelled, so
                // runOnUiThread runs the block at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null)
                            setupList(result);
                        else
                            noProduct.setVisibility(View.VISIBLE);
                    }
                });
            }
        }).execute();
    }

    /**
     * Callback shared by both list tasks and by refreshCollections; it receives a fetched product
     * list, or null.
     */
    interface PostExecutionList {
        void onPostExecution(ArrayList<ProductObject> result);
    }

    /**
     * Loads every product and category row in one call. The progress dialog opened in onPreExecute
     * is closed on both the success path and the cancel path.
     */
    private class GetProductListTask extends AsyncTask<Void, Void, ArrayList<ProductObject>> {

        Context mContext;

        PostExecutionList postExecution;

        GetProductListTask(Context context, PostExecutionList onPost) {
            mContext = context;
            postExecution = onPost;
        }

        @Override
        protected ArrayList<ProductObject> doInBackground(Void... params) {
            ArrayList<ProductObject> output = null;

            try {
                output = CallDBSQLMethod.getProductListData(mContext);
            } catch (Exception e) {
                // Cancelling means onCancelled runs instead of onPostExecute; it hands on no
                // products, so the empty-state text is shown.
                cancel(true);
            }

            return output;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(ArrayList<ProductObject> output) {
            closeProgressDialog();

            if (postExecution != null)
                postExecution.onPostExecution(output);
        }

        @Override
        protected void onCancelled() {
            closeProgressDialog();
            if (postExecution != null)
                postExecution.onPostExecution(null);
        }
    }

    /**
     * Loads the collected products. Unlike GetProductListTask, a cancel skips the callback, so
     * after a database failure collectionList keeps its previous value and the stars stay as
     * before.
     */
    private class GetProductCollectionTask extends AsyncTask<Void, Void, ArrayList<ProductObject>> {

        Context mContext;

        PostExecutionList postExecution;

        GetProductCollectionTask(Context context, PostExecutionList onPost) {
            mContext = context;
            postExecution = onPost;
        }

        @Override
        protected ArrayList<ProductObject> doInBackground(Void... params) {
            ArrayList<ProductObject> output = null;

            try {
                output = CallDBSQLMethod.getProductCollectionData(mContext);
            } catch (Exception e) {
                cancel(true);
            }

            return output;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(ArrayList<ProductObject> output) {
            closeProgressDialog();

            if (postExecution != null)
                postExecution.onPostExecution(output);
        }

        @Override
        protected void onCancelled() {
            closeProgressDialog();
        }
    }

    private void setupList(ArrayList<ProductObject> list) {

        // The adapter's displayList is this same list object and each filter clears and refills
        // it. The adapter first copies every row into originalList, so no row is lost.
        mAdapter = new ProductListAdapter(this, list);
        productListView.setAdapter(mAdapter);
        productListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (mAdapter != null) {
                    // position indexes displayList, which matches the rows on screen because every
                    // filter refills it before calling notifyDataSetChanged.
                    ProductObject mProduct = mAdapter.displayList.get(position);

                    // A row with a category id is a category. A category that also has a source id
                    // is a sub-category, so tapping it lists its products; tapping a top-level row
                    // lists its sub-categories.
                    if (mProduct.getCategoryId() != -1) {

                        if (mProduct.getSourceCategoryId() != -1)
                            mAdapter.filterProductList(mProduct.getCategoryId());
                        else
                            mAdapter.filterCategoryList(mProduct.getCategoryId());

                        mToolbarTitle.setText(mProduct.getName());
                    } else {

                        // A product row passes its fields in a Bundle under the "data" extra;
                        // source_index_id is the id of the sub-category the product belongs to.
                        Intent viewContent = new Intent(ProductListActivity.this, ProductActivity.class);

                        Bundle data = new Bundle();
                        data.putString("id", mProduct.getProductId());
                        data.putString("name", mProduct.getName());
                        data.putInt("source_index_id", mProduct.getSourceCategoryId());
                        data.putString("exhibitorID", mProduct.getExhibitorId());
                        data.putString("exhibitorName", mProduct.getExhibitorName());
                        data.putString("showBoots", mProduct.getShowBoots());
                        data.putString("description", mProduct.getDescription());
                        data.putString("specification", mProduct.getSpecification());
                        data.putString("image", mProduct.getImage());

                        viewContent.putExtra("data", data);
                        startActivity(viewContent);
                    }
                }
            }
        });

        // Starts at the top level. This also resets both current-source fields and the level code
        // before the collections load.
        mAdapter.filterCategoryList();
        mAdapter.refreshCollections();
    }

    /**
     * Backs the ListView with rows of two shapes, category rows and product rows; a categoryId of
     * -1 selects the product shape.
     */
    class ProductListAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater inflator;
        /**
         * Null until GetProductCollectionTask first delivers a list; while it is null, no star is
         * drawn.
         */
        ArrayList<ProductObject> collectionList;
        List<ProductObject> displayList;
        ArrayList<ProductObject> originalList;

        /**
         * One of the VIEW_LIST_* codes, set only by the three filter methods. Its default of 0
         * equals VIEW_LIST_CATEGORY_FIRST.
         */
        int currentView;

        ProductListAdapter(Context context, List<ProductObject> itemList) {
            mContext = context;
            inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            displayList = itemList;

            originalList = new ArrayList<>();
            originalList.addAll(itemList);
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

        class MainListHolder {
            private View productFrame;
            private TextView name;
            private TextView exhibitor;
            private ImageView image;
            private ImageView collect;

            private View categoryFilterFrame;
            private TextView filterDisplay;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row reuses its tagged MainListHolder, which avoids repeated findViewById
            // calls; only a new row is inflated.
            View v = convertView;
            MainListHolder mHolder;
            if (convertView == null) {
                mHolder = new MainListHolder();
                v = inflator.inflate(R.layout.view_product_list_item, null);

                mHolder.productFrame = v.findViewById(R.id.productFrame);
                mHolder.categoryFilterFrame = v.findViewById(R.id.categoryFilterFrame);
                mHolder.name = (TextView) v.findViewById(R.id.name);
                mHolder.exhibitor = (TextView) v.findViewById(R.id.exhibitor);
                mHolder.image = (ImageView) v.findViewById(R.id.image);
                mHolder.collect = (ImageView) v.findViewById(R.id.collect);
                mHolder.filterDisplay = (TextView) v.findViewById(R.id.filterDisplay);

                v.setTag(mHolder);
            } else {
                mHolder = (MainListHolder) v.getTag();
            }

            int categoryId = displayList.get(position).getCategoryId();

            // Both frames are hidden first because a recycled row may have shown the other row
            // type.
            mHolder.categoryFilterFrame.setVisibility(View.GONE);
            mHolder.productFrame.setVisibility(View.GONE);

            if (categoryId == -1) {

                mHolder.name.setText(displayList.get(position).getName());
                mHolder.exhibitor.setText(displayList.get(position).getExhibitorName());
                // The default image is set first so a recycled row does not keep another product's
                // picture while the file loads. The file name comes from the product id; for
                // example, id "42" gives "product_42_image.png" in PRODUCT_FOLDER_PATH.
                mHolder.image.setImageResource(R.drawable.image_default);

                loadImageToFile(mHolder.image, displayList.get(position).getImage(),
                        Constant.PRODUCT_FOLDER_PATH, "product_" + displayList.get(position).getProductId() + "_image.png"
                        , new ImageToFileLoader.afterImageLoaded() {
                            @Override
                            public void afterAction() {
                                // Redraws the whole list when the loader's callback fires.
                                notifyDataSetChanged();
                            }
                        });

                // Scans collectionList once for each product row drawn and stops at the first
                // matching id.
                boolean collected = false;

                if (collectionList != null) {
                    for (ProductObject productObject: collectionList) {
                        // Only an equal collection id counts as collected.
                        if (displayList.get(position).getProductId().equals(productObject.getProductId())) {
                            collected = true;
                            break;
                        }
                    }
                }

                if (collected)
                    mHolder.collect.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_star_blue_on));
                else
                    mHolder.collect.setImageBitmap(null);

                mHolder.productFrame.setVisibility(View.VISIBLE);
            } else {

                mHolder.filterDisplay.setText(displayList.get(position).getName());
                mHolder.categoryFilterFrame.setVisibility(View.VISIBLE);
            }

            return v;
        }

        /**
         * Shows the top-level categories: rows that have a category id and no source id. It resets
         * both source fields and the level code, then scrolls to the first row. For example, the
         * rows (cat 3, src -1), (cat 12, src 3) and (product, src 12) leave only the first.
         */
        public void filterCategoryList() {
            displayList.clear();

            for (ProductObject item : originalList) {
                if (item.getSourceCategoryId() == -1
                        && item.getCategoryId() != -1)
                    displayList.add(item);
            }

            notifyDataSetChanged();
            currentSourceCategory = -1;
            currentSecondSourceCategory = -1;
            currentView = VIEW_LIST_CATEGORY_FIRST;

            if (productListView != null)
                productListView.setSelectionAfterHeaderView();

        }

        /**
         * Shows the sub-categories whose source id equals source; products are excluded because
         * their category id is -1. With the rows above, source 3 keeps only (cat 12, src 3).
         */
        public void filterCategoryList(int source) {
            displayList.clear();

            for (ProductObject item : originalList) {
                if (item.getSourceCategoryId() == source
                        && item.getCategoryId() != -1)
                    displayList.add(item);
            }

            notifyDataSetChanged();
            currentSourceCategory = source;
            currentSecondSourceCategory = -1;
            currentView = VIEW_LIST_CATEGORY_SECOND;

            if (productListView != null)
                productListView.setSelectionAfterHeaderView();
        }

        /**
         * Shows the products whose source id equals the tapped sub-category. currentSourceCategory
         * is left as it is, so back returns to the sub-category level. With the rows above, source
         * 12 keeps the product row.
         */
        public void filterProductList(int source) {
            displayList.clear();

            for (ProductObject item : originalList) {
                if (item.getSourceCategoryId() == source
                        && item.getCategoryId() == -1)
                    displayList.add(item);
            }

            notifyDataSetChanged();
            currentSecondSourceCategory = source;
            currentView = VIEW_LIST_PRODUCT;

            if (productListView != null)
                productListView.setSelectionAfterHeaderView();
        }

        /**
         * Restores every row, categories and products together, without changing currentView or
         * the source fields.
         */
        public void filterReset() {
            displayList.clear();
            displayList.addAll(originalList);

            notifyDataSetChanged();
        }

        public void refreshCollections() {

            // Each call starts a new task. The result replaces collectionList and the list is
            // redrawn, so the stars match the stored collection.
            new GetProductCollectionTask(mContext, new PostExecutionList() {
                @Override
                public void onPostExecution(ArrayList<ProductObject> result) {
                    collectionList = result;
                    notifyDataSetChanged();
                }
            }).execute();
        }

        /**
         * Returns the name of the first row in the full list with this category id, or null if
         * none matches. Passing -1 matches the first product row.
         */
        public String getCategoryNameById(int id) {
            String name = null;

            for (ProductObject item : originalList) {
                if (item.getCategoryId() == id)
                {
                    name = item.getName();
                    break;
                }
            }

            return name;
        }

        /**
         * Returns the position of the first shown row with this category id, or 0 when none
         * matches, so a missing id scrolls to the top.
         */
        public int getCategoryDisplayIndexById(int id) {
            int index = 0;

            for (ProductObject item : displayList) {
                if (item.getCategoryId() == id)
                {
                    index = displayList.indexOf(item);
                    break;
                }
            }

            return index;
        }
    }

    interface PostExecutionInt {
        void onPostExecution(int result);
    }

    /**
     * Reads the stored version number of the product list. A negative value creates the version
     * records and reports 0. A database error reports -1 but also cancels the task, so onCancelled
     * runs and the callback is not called.
     */
    private class GetProductListVersionTask extends AsyncTask<Void, Void, Integer> {

        Context mContext;

        PostExecutionInt postExecution;

        GetProductListVersionTask(Context context, PostExecutionInt onPost) {
            mContext = context;
            postExecution = onPost;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int output = 0;

            try {
                output = CallDBSQLMethod.getListVersion(mContext, "version_product_list");

                if (output < 0) {
                    CallDBSQLMethod.createVersionList(mContext);

                    output = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
                cancel(true);

                output = -1;
            }

            return output;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(Integer output) {
            closeProgressDialog();

            if (postExecution != null)
                postExecution.onPostExecution(output);
        }

        @Override
        protected void onCancelled() {
            closeProgressDialog();
        }
    }

    /**
     * Fetches the product list from the server on a new thread and passes the response text to
     * onDataObtain on that thread. A null or empty response retries with retry + 1 until retry
     * reaches 5, so starting at 0 makes at most six requests, each on a fresh thread. After the
     * last failure the callback still receives the null or empty text.
     */
    private void getItemList(final CaptureActivity.DataMatchingMethod onDataObtain, final int retry) {

        dataObtain = new Thread(new Runnable() {

            @Override
            public void run() {
                String url = "https://events.example/api/product/list";

                String input = InternetHandler.sendGetDataToInternet(url, null, getApplicationContext());
                boolean success = false;

                if (input != null && !input.equals(""))
                    success = true;

                if (!success && retry < 5) {
                    getItemList(onDataObtain, retry + 1);
                } else {

                    onDataObtain.afterMatching(input);
                }
            }

        });
        dataObtain.start();
    }

    /**
     * Uses the same retry scheme as getItemList for the data version endpoint: up to six requests
     * when starting at 0, with the callback run on the background thread.
     */
    private void getItemListVersion(final CaptureActivity.DataMatchingMethod onDataObtain, final int retry) {

        dataObtain = new Thread(new Runnable() {

            @Override
            public void run() {
                String url = "https://events.example/api/data/version";

                String input = InternetHandler.sendGetDataToInternet(url, null, getApplicationContext());
                boolean success = false;

                if (input != null && !input.equals(""))
                    success = true;

                if (!success && retry < 5) {
                    getItemListVersion(onDataObtain, retry + 1);
                } else {

                    onDataObtain.afterMatching(input);
                }
            }

        });
        dataObtain.start();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // At the top level the toolbar's up arrow closes the screen; at a deeper level it only
        // steps back one list level.
        if (!handleBackAction())
            finish();

        return super.onSupportNavigateUp();
    }
}
