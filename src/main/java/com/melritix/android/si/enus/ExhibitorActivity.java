/*
 * Shows one exhibitor's details and the list of its products, and lets the user star the exhibitor
 * as a collected item. onCreate loads the visitor first and only then calls getExhibitorData,
 * which finds the exhibitor by id, by booth number or from a bundle of strings in the intent.
 * loadExhibitorData fills the views and starts two background reads: the collected exhibitors,
 * which set the star button, and this exhibitor's products, which build the adapter. A star click
 * runs ExhibitorCollectionIOTask, which updates the status column and writes a record row, then
 * re-reads the star state and broadcasts a refresh. A registered receiver only raises refreshList,
 * and onResume then reloads the product stars.
 */
package com.melritix.android.si.enus;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ExhibitorActivity extends ParentActivity {
	private Toolbar mToolbar;
	TextView mToolbarTitle;
	ImageView image, collectBtn;
	TextView nameTv, mainProductTv, placeTv, websiteTv, telTv, faxTv, addressTv, conEmailTv, brandNameTv;
	View conEmailFrame, faxFrame, brandNameTitle, brandNameFrame, websiteFrame;
	VisitorObject mVisitor;
	ExhibitorObject mExhibitor;
	ListView productListView;
	ProductListAdapter mProductAdapter;

	/**
	 * Set by refreshReceiver and consumed in onResume, so a broadcast that arrives while the
	 * screen is in the background is acted on once the screen returns.
	 */
	boolean refreshList = false;
	/**
	 * Only raises the flag and does no view work; it is registered in onResume for the action
	 * "action_refresh_product_list" and unregistered in onDestroy.
	 */
	BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			refreshList = true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exhibitor);

		initialViews();
		// The exhibitor lookup starts only inside this callback, so mVisitor is set before the
		// star button is wired; ExhibitorCollectionIOTask writes mVisitor.getId() into each record
		// row.
		new GetVisitorDataTask(this, new GetVisitorDataTask.PostExecution() {
			@Override
			public void onPostExecution(VisitorObject result) {
				mVisitor = result;
				getExhibitorData();
			}
		}).execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(refreshReceiver, new IntentFilter("action_refresh_product_list"));
		// The flag is cleared before the reload, so one broadcast causes one reload. With no
		// adapter yet the flag is simply dropped, because getExhibitorProductData calls
		// refreshCollections itself once it builds the adapter.
		if (refreshList) {
			refreshList = false;
			if (mProductAdapter != null) {
				mProductAdapter.refreshCollections();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; the catch prints it, so destruction goes on.
		try {
			unregisterReceiver(refreshReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must run before any data arrives, since loadExhibitorData and updateCollection use these
	 * fields. The toolbar's own title is blanked and the custom toolbar_title view shows the text
	 * instead.
	 */
	public void initialViews() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setTitle("");
		mToolbarTitle = ((TextView) mToolbar.findViewById(R.id.toolbar_title));
		mToolbarTitle.setText(R.string.exhibitors);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		nameTv = (TextView) findViewById(R.id.name);
		image = (ImageView) findViewById(R.id.image);
		placeTv = (TextView) findViewById(R.id.place);
		websiteTv = (TextView) findViewById(R.id.website);
		websiteFrame = ((View) findViewById(R.id.websiteFrame));
		telTv = (TextView) findViewById(R.id.phoneNumber);
		faxTv = (TextView) findViewById(R.id.faxNumber);
		faxFrame = ((View) findViewById(R.id.faxFrame));
		addressTv = (TextView) findViewById(R.id.address);
		conEmailTv = (TextView) findViewById(R.id.conEmail);
		conEmailFrame = (View) findViewById(R.id.conEmailFrame);
		brandNameTv = (TextView) findViewById(R.id.brandName);
		brandNameFrame = (View) findViewById(R.id.brandNameFrame);
		brandNameTitle = (View) findViewById(R.id.brandNameTitle);
		mainProductTv = (TextView) findViewById(R.id.productMain);
		productListView = (ListView) findViewById(R.id.productListView);
	}

	/**
	 * Chooses one source in priority order: "from_search" with an "id" extra, then "from_map" with
	 * a "boothNo" extra, then a "data" bundle. hasData means a load was started or done. A missing
	 * intent, key or bundle leaves it false, and the screen finishes with a toast. For example,
	 * from_search true with no id ends here even when from_map is also true, because the map
	 * branch is skipped. The two lookups finish the screen themselves when their result is null.
	 */
	public void getExhibitorData() {
		boolean hasData = false;
		Intent intent = getIntent();
		if (intent != null) {
			Boolean isFromSearch = intent.getBooleanExtra("from_search", false),
					fromMap = intent.getBooleanExtra("from_map", false);
			if (isFromSearch) {
				String id = intent.getStringExtra("id");
				if (id != null) {
					hasData = true;
					new GetSingleItemTaskById(ExhibitorActivity.this, id, new PostExecutionSingleItem() {

						@Override
						public void onPostExecution(ExhibitorObject result) {
							if (result != null) {
								mExhibitor = result;
								loadExhibitorData(mExhibitor);
							} else {
								finish();
								Utils.customToast(ExhibitorActivity.this, R.string.item_no_data, Toast.LENGTH_SHORT);
							}
						}
					}).execute();
				}
			} else if (fromMap) {
				String boothNo = intent.getStringExtra("boothNo");
				if (boothNo != null) {
					hasData = true;
					new GetSingleItemTaskByBoothNo(ExhibitorActivity.this, boothNo, new PostExecutionSingleItem() {

						@Override
						public void onPostExecution(ExhibitorObject result) {
							if (result != null) {
								mExhibitor = result;
								loadExhibitorData(mExhibitor);
							} else {
								finish();
								Utils.customToast(ExhibitorActivity.this, R.string.item_no_data, Toast.LENGTH_SHORT);
							}
						}
					}).execute();
				}
			} else {
				Bundle bundle = intent.getBundleExtra("data");
				if (bundle != null) {
					// Keys that are absent in the bundle give null strings; the optional fields
					// are hidden later when null or blank.
					String id = bundle.getString("id"), name = bundle.getString("name"),
							showArea = bundle.getString("showArea"), mainProduct = bundle.getString("mainProduct"),
							brandName = bundle.getString("brandName"), boothNo = bundle.getString("boothNo"),
							website = bundle.getString("webSite"), salesContact = bundle.getString("salesContact"),
							tel = bundle.getString("comTel"), fax = bundle.getString("comFax"),
							address = bundle.getString("comAddress"), logo = bundle.getString("logo"),
							showVenues = bundle.getString("showVenues");
					// Arguments are passed by position, so their order, not the local names,
					// decides which field each string fills.
					mExhibitor = new ExhibitorObject(id, name, boothNo, showVenues, website, tel, fax, address,
							salesContact, brandName, mainProduct, logo, showArea);
					loadExhibitorData(mExhibitor);
					hasData = true;
				}
			}
		}
		if (!hasData) {
			finish();
			Utils.customToast(this, R.string.item_no_data, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * The parameter shadows the field of the same name, and the click listeners below capture the
	 * parameter. Website, fax, contact email and brand count as empty when null or whitespace
	 * only, and their frames are then hidden. Phone, address and main product are set as they
	 * come. The logo is cached under the exhibitor folder as "exhibitor_<id>_image.png".
	 */
	private void loadExhibitorData(final ExhibitorObject mExhibitor) {
		logShowEvents(mExhibitor.getExhibitorId(), mExhibitor.getName(), "Exhibitor Content");
		nameTv.setText(mExhibitor.getName());
		loadImageToFile(image, mExhibitor.getLogo(), Constant.EXHIBITOR_FOLDER_PATH,
				"exhibitor_" + mExhibitor.getExhibitorId() + "_image.png");

		// The underlined map label opens MapImageActivity with "from_map" and this booth number,
		// the same extras getExhibitorData reads for the map route.
		placeTv.setText(Html.fromHtml("<u>" + getString(R.string.drawer_map) + "</u>"));
		placeTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent map = new Intent(ExhibitorActivity.this, MapImageActivity.class);
				map.putExtra("from_map", true);
				map.putExtra("boothNo", mExhibitor.getBoothNo());
				startActivity(map);
			}
		});

		final String webUrl = mExhibitor.getWebsite();
		if (webUrl != null && webUrl.trim().toString().length() > 0) {
			websiteTv.setText(Html.fromHtml(getString(R.string.exhibitor_web_text)));
			websiteTv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						if (!webUrl.contains("http")) {
							String url = "http://" + webUrl;
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
						} else {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
							startActivity(intent);
						}
					} catch (Exception e) {
						Utils.customToast(ExhibitorActivity.this, R.string.invalid_url, Toast.LENGTH_SHORT);
					}

				}
			});
		} else {
			websiteFrame.setVisibility(View.GONE);
		}
		telTv.setText(mExhibitor.getTel());
		if (mExhibitor.getFax() != null && mExhibitor.getFax().trim().toString().length() > 0)
			faxTv.setText(mExhibitor.getFax());
		else
			faxFrame.setVisibility(View.GONE);
		addressTv.setText(mExhibitor.getAddress());
		if (mExhibitor.getConEmail() != null && mExhibitor.getConEmail().trim().toString().length() > 0)
			conEmailTv.setText(mExhibitor.getConEmail());
		else
			conEmailFrame.setVisibility(View.GONE);
		if (mExhibitor.getBrandName() != null && mExhibitor.getBrandName().trim().toString().length() > 0)
			brandNameTv.setText(mExhibitor.getBrandName());
		else {
			brandNameFrame.setVisibility(View.GONE);
			brandNameTitle.setVisibility(View.GONE);
		}
		mainProductTv.setText(mExhibitor.getMainProduct());
		// Both reads run in the background and can finish in either order; neither depends on the
		// other.
		updateCollectionFromDB();
		getExhibitorProductData();
	}

	/**
	 * Reads this exhibitor's products in the background. The adapter, click handling and sizing
	 * are set only when at least one product comes back. A null or empty result leaves the list
	 * untouched and mProductAdapter null.
	 */
	public void getExhibitorProductData() {
		new GetExhibitorProductTask(ExhibitorActivity.this, new PostExecutionProductList() {

			@Override
			public void onPostExecution(ArrayList<ProductObject> result) {
				if (result != null && result.size() > 0) {
					mProductAdapter = new ProductListAdapter(ExhibitorActivity.this, result);
					productListView.setAdapter(mProductAdapter);
					productListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
							if (mProductAdapter != null) {
								// The click position indexes displayList directly, since no header
								// views are added to this list.
								ProductObject mProduct = mProductAdapter.displayList.get(i);
								Intent viewContent = new Intent(ExhibitorActivity.this, ProductActivity.class);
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
					});
					// The stars load after the adapter is set, and the height is fixed so every
					// row is laid out at once rather than scrolling inside the list.
					mProductAdapter.refreshCollections();
					setListViewHeightBasedOnChildren();
					productListView.setVisibility(View.VISIBLE);
				}
			}
		}).execute();
	}

	/**
	 * Height is count × 60dp + (count − 1) × 5dp dividers + 2 × 5dp padding, with each dp value
	 * converted by BitmapUtils.convertDpToPixel and truncated to int. For example, 3 products give
	 * 180 + 10 + 10 = 200dp worth of pixels. This assumes each row is exactly 60dp tall.
	 */
	public void setListViewHeightBasedOnChildren() {
		if (this.mProductAdapter != null) {
			int cell_height = (int) BitmapUtils.convertDpToPixel(this, 60);
			int listviewHeight = 0;
			for (int i = 0; i < this.mProductAdapter.getCount(); i++) {
				listviewHeight += cell_height;

			}
			int divider_height = (int) BitmapUtils.convertDpToPixel(this, 5);
			// With one product the divider term is 0. The adapter only exists after at least one
			// product was returned, so count − 1 is never negative here.
			divider_height = (this.mProductAdapter.getCount() - 1) * divider_height;
			listviewHeight += divider_height;
			int padding = (int) BitmapUtils.convertDpToPixel(this, 5);
			listviewHeight += (2 * padding);
			ViewGroup.LayoutParams params = this.productListView.getLayoutParams();
			params.height = listviewHeight;
			this.productListView.setLayoutParams(params);
		}
	}

	/**
	 * Callback for the two single-exhibitor lookups; null means no exhibitor matched the key.
	 */
	interface PostExecutionSingleItem {
		public void onPostExecution(ExhibitorObject result);
	}

	/**
	 * If the query throws, cancel(true) makes AsyncTask skip onPostExecute, so the callback does
	 * not run. Only a returned null reaches getExhibitorData's callback and finishes the screen.
	 */
	private class GetSingleItemTaskByBoothNo extends AsyncTask<Void, Void, ExhibitorObject> {

		PostExecutionSingleItem postExecution;
		Context mContext;
		String boothNo;

		GetSingleItemTaskByBoothNo(Context context, String boothNo, PostExecutionSingleItem onPost) {
			this.mContext = context;
			this.boothNo = boothNo;
			this.postExecution = onPost;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected ExhibitorObject doInBackground(Void... params) {
			ExhibitorObject outPut = null;
			try {
				outPut = CallDBSQLMethod.getExhibitorDataByBoothNo(mContext, boothNo);
			} catch (Exception e) {
				cancel(true);
			}
			return outPut;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(ExhibitorObject output) {
			if (postExecution != null) {
				postExecution.onPostExecution(output);
			}
		}
	}

	/**
	 * Works like the booth lookup but looks the exhibitor up by its id.
	 */
	private class GetSingleItemTaskById extends AsyncTask<Void, Void, ExhibitorObject> {

		PostExecutionSingleItem postExecution;
		Context mContext;
		String id;

		GetSingleItemTaskById(Context context, String id, PostExecutionSingleItem onPost) {
			this.mContext = context;
			this.id = id;
			this.postExecution = onPost;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected ExhibitorObject doInBackground(Void... params) {
			ExhibitorObject outPut = null;
			try {
				outPut = CallDBSQLMethod.getExhibitorDataById(mContext, id);
			} catch (Exception e) {
				cancel(true);
			}
			return outPut;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(ExhibitorObject output) {
			if (postExecution != null) {
				postExecution.onPostExecution(output);
			}
		}
	}

	interface PostExecutionList {
		public void onPostExecution(ArrayList<ExhibitorObject> result);
	}

	/**
	 * Reads the collected exhibitors behind a progress dialog. The dialog is closed in both
	 * onPostExecute and onCancelled, so a failing query does not leave it open.
	 */
	private class GetExhibitorListTask extends AsyncTask<Void, Void, ArrayList<ExhibitorObject>> {

		PostExecutionList postExecution;
		Context mContext;

		GetExhibitorListTask(Context context, PostExecutionList onPost) {
			this.mContext = context;
			this.postExecution = onPost;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected ArrayList<ExhibitorObject> doInBackground(Void... params) {
			ArrayList<ExhibitorObject> outPut = null;
			try {
				outPut = CallDBSQLMethod.getExhibitorCollectionData(mContext);
			} catch (Exception e) {
				cancel(true);
			}
			return outPut;
		}

		@Override
		protected void onCancelled() {
			closeProgressDialog();
		}

		@Override
		protected void onPostExecute(ArrayList<ExhibitorObject> output) {
			closeProgressDialog();
			if (postExecution != null) {
				postExecution.onPostExecution(output);
			}
		}
	}

	interface PostExecutionProductList {
		public void onPostExecution(ArrayList<ProductObject> result);
	}

	/**
	 * doInBackground reads the field mExhibitor on the worker thread, so the field must be set
	 * before execute. loadExhibitorData ensures this, since it runs only after the field is
	 * assigned.
	 */
	private class GetExhibitorProductTask extends AsyncTask<Void, Void, ArrayList<ProductObject>> {

		PostExecutionProductList postExecution;
		Context mContext;

		GetExhibitorProductTask(Context context, PostExecutionProductList onPost) {
			this.mContext = context;
			this.postExecution = onPost;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected ArrayList<ProductObject> doInBackground(Void... params) {
			ArrayList<ProductObject> outPut = null;
			try {
				outPut = CallDBSQLMethod.getExhibitorProductData(mContext, mExhibitor.getExhibitorId());
			} catch (Exception e) {
				cancel(true);
			}
			return outPut;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(ArrayList<ProductObject> output) {
			if (postExecution != null) {
				postExecution.onPostExecution(output);
			}
		}
	}

	/**
	 * Reads all collected products, not only this exhibitor's; the adapter matches them to its
	 * rows by product id.
	 */
	private class GetProductCollectionTask extends AsyncTask<Void, Void, ArrayList<ProductObject>> {

		PostExecutionProductList postExecution;
		Context mContext;

		GetProductCollectionTask(Context context, PostExecutionProductList onPost) {
			this.mContext = context;
			this.postExecution = onPost;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected ArrayList<ProductObject> doInBackground(Void... params) {
			ArrayList<ProductObject> outPut = null;
			try {
				outPut = CallDBSQLMethod.getProductCollectionData(mContext);
			} catch (Exception e) {
				cancel(true);
			}
			return outPut;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(ArrayList<ProductObject> output) {
			if (postExecution != null) {
				postExecution.onPostExecution(output);
			}
		}
	}

	/**
	 * true when the status update on the exhibitor row reported success.
	 */
	interface PostExecution {
		public void onPostExecution(boolean result);
	}

	/**
	 * collect is the state before the click: false adds the exhibitor to the collection and true
	 * removes it.
	 */
	private class ExhibitorCollectionIOTask extends AsyncTask<Void, Void, Boolean> {
		Context mContext;
		PostExecution postExecution;
		boolean collect;
		Handler handler = new Handler();

		ExhibitorCollectionIOTask(Context context, PostExecution onPost, boolean collect) {
			this.mContext = context;
			this.postExecution = onPost;
			this.collect = collect;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The status column is updated first, and a record row is inserted only when that
			// succeeded. The row holds the visitor id, exhibitor id and name, type "exhibitor",
			// the local time and status 1 for add or 0 for remove. The insert's result is not
			// checked, and an exception in either step cancels the task.
			Boolean outPut = false;
			try {
				if (!collect) {
					outPut = sendInsertRequest();
					if (outPut) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String currentDateTime = sdf.format(new Date());
						ContentValues cv = new ContentValues();
						cv.put("user_id", mVisitor.getId());
						cv.put("target_id", mExhibitor.getExhibitorId());
						cv.put("target_name", mExhibitor.getName());
						cv.put("target_type", "exhibitor");
						cv.put("time", currentDateTime);
						cv.put("status", 1);
						CallDBSQLMethod.InsertDataBaseData(mContext, "db_name_collection_record", cv);
					}
				} else {
					outPut = sendRemoveRequest();
					if (outPut) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String currentDateTime = sdf.format(new Date());
						ContentValues cv = new ContentValues();
						cv.put("user_id", mVisitor.getId());
						cv.put("target_id", mExhibitor.getExhibitorId());
						cv.put("target_name", mExhibitor.getName());
						cv.put("target_type", "exhibitor");
						cv.put("time", currentDateTime);
						cv.put("status", 0);
						CallDBSQLMethod.InsertDataBaseData(mContext, "db_name_collection_record", cv);
					}
				}

			} catch (Exception e) {
				// When cancelled, onCancelled runs instead of onPostExecute.
				cancel(true);
				outPut = false;
			}
			return outPut;
		}

		/**
		 * Sets status 1 on the exhibitor row. sqlEscapeString wraps the id in single quotes and
		 * doubles any quote inside it, so the id is matched as one literal.
		 */
		private Boolean sendInsertRequest() {
			if (mExhibitor == null)
				return false;
			ContentValues updateExhibitorData = new ContentValues();
			updateExhibitorData.put("status", 1);
			Boolean output = CallDBSQLMethod.UpdateDataBaseData(mContext, updateExhibitorData,
					"db_name_exhibitor_list",
					" id = " + DatabaseUtils.sqlEscapeString(String.valueOf(mExhibitor.getExhibitorId())));
			return output;
		}

		/**
		 * Sets status 0 on the same row, returning false at once when there is no exhibitor or its
		 * id is null.
		 */
		private Boolean sendRemoveRequest() {
			if (mExhibitor == null)
				return false;
			String userId = mExhibitor.getExhibitorId();
			if (userId == null)
				return false;
			ContentValues updateExhibitorData = new ContentValues();
			updateExhibitorData.put("status", 0);
			Boolean output = CallDBSQLMethod.UpdateDataBaseData(mContext, updateExhibitorData,
					"db_name_exhibitor_list",
					" id = " + DatabaseUtils.sqlEscapeString(String.valueOf(mExhibitor.getExhibitorId())));
			return output;
		}

		/**
		 * The dialog closes before the callback, which re-reads the state and re-enables the star.
		 */
		@Override
		protected void onPostExecute(Boolean output) {
			closeProgressDialog();
			if (postExecution != null) {
				postExecution.onPostExecution(output);
			}
		}

		@Override
		protected void onCancelled() {
			// A failed toggle closes the dialog, enables the star again and shows the stored state.
			closeProgressDialog();
			collectBtn.setEnabled(true);
			updateCollectionFromDB();
		}
	}

	/**
	 * Each call re-reads the collected exhibitors and rebinds the star with the result. A null
	 * result counts as not collected. It runs after loading, after each toggle and after a
	 * cancelled toggle, so the star always reflects the stored state.
	 */
	private void updateCollectionFromDB() {
		new GetExhibitorListTask(ExhibitorActivity.this, new PostExecutionList() {
			@Override
			public void onPostExecution(ArrayList<ExhibitorObject> result) {
				boolean collect = false;
				if (result != null) {
					for (ExhibitorObject st : result) {
						// A collected id equal to this exhibitor's id marks it as collected.
						if (st.getExhibitorId().equals(mExhibitor.getExhibitorId())) {
							collect = true;
							break;
						}
					}
					updateCollection(collect);
				} else {
					updateCollection(collect);
				}
			}
		}).execute();
	}

	/**
	 * Each call replaces the click listener with one that captures this collect value, so a click
	 * acts on the state last read. The view is disabled until the task's callback runs, which
	 * keeps a second toggle from starting mid-write. The toast uses the state from before the
	 * click: collect true means the exhibitor was just removed.
	 */
	private void updateCollection(final boolean collect) {
		collectBtn = (ImageView) mToolbar.findViewById(R.id.collectBtn);
		collectBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				view.setEnabled(false);
				new ExhibitorCollectionIOTask(ExhibitorActivity.this, new PostExecution() {
					@Override
					public void onPostExecution(boolean result) {
						// The re-read and re-enable happen whether or not the write succeeded.
						updateCollectionFromDB();
						view.setEnabled(true);
						// Nothing was stored: no message and no refresh.
						if (!result) return;
						if (collect) {
							Utils.customToast(ExhibitorActivity.this, R.string.remove_from_collection,
									Toast.LENGTH_SHORT);
						} else {
							Utils.customToast(ExhibitorActivity.this, R.string.add_to_collection, Toast.LENGTH_SHORT);
						}
						// Other screens are told about a change only after the status update
						// succeeded.
						sendBroadcast(new Intent("action_refresh_exhibitor_list"));
					}
				}, collect).execute();
			}
		});
		if (collect) {
			collectBtn.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_star_white_on));
		} else {
			collectBtn.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_star_white_off));
		}
		collectBtn.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onSupportNavigateUp() {
		// The screen finishes before super runs, so going up always closes this screen whatever
		// super then does.
		finish();
		return super.onSupportNavigateUp();
	}

	/**
	 * Rows show product name, image and a star for collected products. collectionList stays null
	 * until refreshCollections returns, and no row is starred until then.
	 */
	class ProductListAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater inflator;
		List<ProductObject> displayList;
		ArrayList<ProductObject> originalList, collectionList;

		ProductListAdapter(Context context, List<ProductObject> itemList) {
			this.mContext = context;
			inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// displayList is the list passed in, not a copy, while originalList is a snapshot
			// taken here; filterReset restores displayList from that snapshot.
			displayList = itemList;
			originalList = new ArrayList<ProductObject>();
			originalList.addAll(itemList);
		}

		@Override
		public int getCount() {
			return this.displayList.size();
		}

		@Override
		public ProductObject getItem(int i) {
			return displayList.get(i);
		}

		@Override
		public long getItemId(int position) {
			// The row position is used as its id, so ids change if displayList is reordered.
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {
			MainListHolder mHolder;

			if (view == null) {
				mHolder = new MainListHolder();
				view = inflator.inflate(R.layout.view_product_list_item, null);
				mHolder.productFrame = ((View) view.findViewById(R.id.productFrame));
				mHolder.categoryFilterFrame = ((View) view.findViewById(R.id.categoryFilterFrame));
				mHolder.name = (TextView) view.findViewById(R.id.name);
				mHolder.exhibitor = (TextView) view.findViewById(R.id.exhibitor);
				mHolder.exhibitor.setVisibility(View.GONE);
				mHolder.image = (ImageView) view.findViewById(R.id.image);
				mHolder.collect = (ImageView) view.findViewById(R.id.collect);
				mHolder.filterDisplay = (TextView) view.findViewById(R.id.filterDisplay);
				view.setTag(mHolder);
			} else {
				mHolder = (MainListHolder) view.getTag();
			}
			mHolder.name.setText(getItem(position).getName());
			// Each product image is cached under the product folder as "product_<id>_image.png".
			loadImageToFile(mHolder.image, getItem(position).getImage(), Constant.PRODUCT_FOLDER_PATH,
					"product_" + getItem(position).getProductId() + "_image.png");
			// A linear scan per row, so drawing costs rows × collected products comparisons.
			boolean collect = false;
			if (collectionList != null) {
				for (ProductObject st : collectionList) {
					// A row is starred when its id equals a collected product id.
					if (getItem(position).getProductId().equals(st.getProductId())) {
						collect = true;
						break;
					}
				}
			}

			if (collect) {
				mHolder.collect.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_star_blue_on));
				mHolder.collect.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the star's space so rows line up. This branch also clears a star
				// left over from a recycled row.
				mHolder.collect.setVisibility(View.INVISIBLE);
			}
			mHolder.productFrame.setVisibility(View.VISIBLE);

			return view;
		}

		public void filterReset() {
			displayList.clear();
			displayList.addAll(originalList);
			notifyDataSetChanged();
		}

		/**
		 * Replaces collectionList with a fresh read and redraws; a null result clears every star.
		 */
		public void refreshCollections() {
			new GetProductCollectionTask(mContext, new PostExecutionProductList() {

				@Override
				public void onPostExecution(ArrayList<ProductObject> result) {
					collectionList = result;
					notifyDataSetChanged();
				}
			}).execute();

		}

		/**
		 * Returns the name of the first product in originalList whose category id matches, or null
		 * when none matches.
		 */
		public String getCategoryNameById(int id) {
			String name = null;
			for (final ProductObject item : originalList) {
				if (item.getCategoryId() == id) {
					name = item.getName();
					break;
				}
			}
			return name;
		}

		/**
		 * Returns the position of the first displayed product in the category. The result is 0
		 * both when the first row matches and when nothing matches.
		 */
		public int getCategoryDisplayIndexById(int id) {
			int index = 0;
			for (final ProductObject item : displayList) {
				if (item.getCategoryId() == id) {
					index = displayList.indexOf(item);
					break;
				}
			}
			return index;
		}

		/**
		 * Caches a row's views so getView avoids findViewById on recycled rows.
		 */
		class MainListHolder {
			private View productFrame, categoryFilterFrame;
			private ImageView image, collect;
			private TextView name, exhibitor, filterDisplay;
		}
	}
}
