/*
 * Shows one product's details, lets the user open its image, booth map and exhibitor, and toggles
 * whether it is in the user's collection. onCreate first loads the visitor in the background, and
 * only its callback starts getProductData, so mVisitor is set before any product is shown. The
 * product comes either from a database lookup by id (search results) or from fields in an intent
 * bundle, and loadProductData then fills the views and starts two more lookups: the collection
 * list that sets the star, and the exhibitor behind the exhibitor link. Tapping the star runs
 * ProductCollectionIOTask, whose callback re-reads the collection so the star and its listener
 * show the stored state.
 */
package com.melritix.android.si.enus;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ProductActivity extends ParentActivity{
	
	private Toolbar mToolbar;
	TextView mToolbarTitle;
	ImageView collectBtn;

	TextView nameTv;
	ImageView image;
	TextView exhibitorTv;
	TextView placeTv;
	TextView descriptionTv;
	TextView specificationTv;
	View specificationFrame;
	Button zoomBtn;

	/**
	 * Set by the visitor task's callback in onCreate and read by the collection writes for the
	 * user_id column.
	 */
	VisitorObject mVisitor;
	ProductObject mProduct;

	/**
	 * Stays null until GetExhibitorProductTask finishes, and stays null if that lookup finds
	 * nothing or throws.
	 */
	ExhibitorObject mExhibitor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_product);

		initialViews();
		
		new GetVisitorDataTask(this, new GetVisitorDataTask.PostExecution() {

			@Override
			public void onPostExecution(VisitorObject result) {
				
				mVisitor = result;
				getProductData();
			}
			
		}).execute();
	}
	
	public void initialViews() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setTitle("");
		mToolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
		mToolbarTitle.setText(R.string.products);
		setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

		nameTv = (TextView) findViewById(R.id.name);
		image = (ImageView) findViewById(R.id.image);

		exhibitorTv = (TextView) findViewById(R.id.exhibitor);
		placeTv = (TextView) findViewById(R.id.place);
		descriptionTv = (TextView) findViewById(R.id.description);
		specificationTv = (TextView) findViewById(R.id.specification);
		specificationFrame = findViewById(R.id.specificationFrame);
		zoomBtn = (Button) findViewById(R.id.zoomBtn);


		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mProduct != null) {
					Intent i = new Intent(ProductActivity.this, ImagePagerActivity.class);
					String fileName = "file://" + Constant.PRODUCT_FOLDER_PATH  + "product_" + mProduct.getProductId() + "_image.png";
					String[] imgList = { fileName };
					i.putExtra("img", imgList);
					startActivity(i);
				}
			}
		});
	}

	/**
	 * hasData ends up false when there is no intent, when the search flag is set but no id is
	 * given, or when the bundle is missing; the screen then closes with a toast. On the search
	 * path hasData is set before the lookup returns, so an empty result is handled in the callback
	 * instead.
	 */
	public void getProductData() {
		boolean hasData = false;
		Intent intent = getIntent();
		if (intent != null) {
			// A missing flag reads as false, so intents without it take the bundle path.
			Boolean fromSearch = intent.getBooleanExtra("from_search", false);
			if(fromSearch) {
				String id = intent.getStringExtra("id");
				if (id != null) {
					hasData = true;
					new GetSingleItemTask(this, id, new PostExecutionSingleItem() {

						@Override
						public void onPostExecution(ProductObject result) {
                            if(result!=null){
                                mProduct = result;
                                loadProductData(mProduct);
                            }else{
                                finish();
                                Utils.customToast(ProductActivity.this, R.string.item_no_data, Toast.LENGTH_SHORT);
                            }

						}

					}).execute();
				}
			} else {
				Bundle data = intent.getBundleExtra("data");
				if (data != null) {

					String id = data.getString("id");
					// Bundle.getInt gives 0 for a missing key, and getString gives null.
					int sourceIndexId = data.getInt("source_index_id");
					String name = data.getString("name");
					String exhibitorId = data.getString("exhibitorID");
					String exhibitorName = data.getString("exhibitorName");
					String showBoots = data.getString("showBoots");
					String description = data.getString("description");
					String specification = data.getString("specification");
					String imageUrl = data.getString("image");

					mProduct = new ProductObject(id, sourceIndexId, name, exhibitorId, exhibitorName, showBoots, 
							description, specification, imageUrl);
					
					loadProductData(mProduct);
					
					hasData = true;
				}
			}
		}

		if (!hasData) {
			finish();
			Utils.customToast(ProductActivity.this, R.string.item_no_data, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * The parameter shadows the field, and both callers pass the field itself, so the listeners
	 * below read the same object.
	 */
	private void loadProductData(ProductObject mProduct) {
		logShowEvents(mProduct.getProductId(), mProduct.getName(), "Product Content");

		nameTv.setText(mProduct.getName());

		loadImageToFile(image, mProduct.getImage(), Constant.PRODUCT_FOLDER_PATH, "product_" + mProduct.getProductId() + "_image.png");

		placeTv.setText(Html.fromHtml("<u>" + getString(R.string.drawer_map) + "</u>"));
		placeTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent map = new Intent(ProductActivity.this, MapImageActivity.class);
				map.putExtra("from_map", true);
				map.putExtra("boothNo", mProduct.getShowBoots());
				startActivity(map);
			}
		});

		exhibitorTv.setText(Html.fromHtml("<u>" + mProduct.getExhibitorName() + "</u>"));
		exhibitorTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps that come before the exhibitor lookup finishes, or after it found nothing,
				// do nothing.
				if (mExhibitor != null) {
					Intent viewContent = new Intent(ProductActivity.this, ExhibitorActivity.class);
					Bundle data = new Bundle();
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
					data.putString("logo", mExhibitor.getLogo());
					data.putString("showVenues", mExhibitor.getShowVenues());
					viewContent.putExtra("data", data);

					startActivity(viewContent);
				}
			}
		});

		descriptionTv.setText(mProduct.getDescription());

		// A null or whitespace-only specification hides the whole frame; "   " trims to length 0
		// and takes the else branch.
		if (mProduct.getSpecification() != null && mProduct.getSpecification().trim().toString().length() > 0) {
			specificationTv.setText(mProduct.getSpecification());
		} else {
			specificationFrame.setVisibility(View.GONE);
		}
		
		// Both follow-ups run only after the product is known, because each reads its id.
		updateCollectionFromDB();
		getProductExhibitorData(mProduct.getExhibitorId());
	}

	public void getProductExhibitorData(String id) {
		new GetExhibitorProductTask(this, id, new PostExecutionExhibitor() {

			@Override
			public void onPostExecution(ExhibitorObject result) {
				
				mExhibitor = result;
			}

		}).execute();
	}
	
	@Override
	public boolean onSupportNavigateUp() {
		finish();
		// finish() closes the screen first, and super still runs for the support library's
		// up-navigation handling.
		return super.onSupportNavigateUp();
	}
	
	interface PostExecutionSingleItem {
		void onPostExecution(ProductObject result);
	}
	
	/**
	 * Loads a single product by id from the local database. If the query throws, the task is
	 * cancelled, so AsyncTask calls onCancelled instead of onPostExecute and the callback never
	 * runs.
	 */
	private class GetSingleItemTask extends AsyncTask<Void, Void, ProductObject> {
		PostExecutionSingleItem postExecution;
		Context mContext;
		String id;

		GetSingleItemTask(Context context, String id, PostExecutionSingleItem onPost) {
			mContext = context;
			this.id = id;
			postExecution = onPost;
		}

		@Override
		protected ProductObject doInBackground(Void...params) {
			try {
				ProductObject data = CallDBSQLMethod.getProductData(mContext, id);
				return data;

			} catch (Exception e) {
				cancel(true);
				return null;
			}
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(ProductObject output) {
			if (postExecution != null) {
				postExecution.onPostExecution(output);
			}
		} 

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * Reads the collected products and marks the star "on" when any of them has this product's id;
	 * a null list (the query threw) leaves it "off".
	 */
	private void updateCollectionFromDB() {
		new GetProductListTask(this, new PostExecutionList() {

			@Override
			public void onPostExecution(ArrayList<ProductObject> result) {
				boolean collect = false;
				if (result != null) {
					for (ProductObject productObject : result) {
						if (productObject.getProductId().equals(mProduct.getProductId())) {
							collect = true;
							break;
						}
					}
				}
				
				updateCollection(collect);
			}

		}).execute();
	}
	
	private void updateCollection(final boolean collect) {
        // The listener is replaced on every refresh, so each tap uses the collect value from the
        // latest database read rather than a value kept in the view.
        collectBtn = (ImageView)mToolbar.findViewById(R.id.collectBtn);
		collectBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				// Disabling the star blocks a second tap while the toggle is still writing.
				view.setEnabled(false);

				new ProductCollectionIOTask(ProductActivity.this, new PostExecution() {
					@Override
					public void onPostExecution(boolean success) {
					    // Re-reading the collection here rebinds the listener and icon to the new
					    // state, so the next tap toggles the other way.
					    updateCollectionFromDB();

						view.setEnabled(true);
						// Nothing was stored: no message and no refresh.
						if (!success) return;
						// collect is the state before the tap, so true means the product was just
						// removed.
						if (collect) {
                            Utils.customToast(ProductActivity.this, R.string.remove_from_collection, Toast.LENGTH_SHORT);
						} else {
                            Utils.customToast(ProductActivity.this, R.string.add_to_collection, Toast.LENGTH_SHORT);
						}

						// Any receiver registered for this action can reload its product list
						// after the change.
						sendBroadcast(new Intent("action_refresh_product_list"));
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
	
	interface PostExecution {
		void onPostExecution(boolean success);
	}

	/**
	 * collect false adds the product and collect true removes it. Each branch first sets status on
	 * the product's row, and only if that update succeeds appends a collection_record row with
	 * status 1 for added or 0 for removed, so removals are kept as records and not deleted.
	 */
	private class ProductCollectionIOTask extends AsyncTask<Void, Void, Boolean> {
		PostExecution postExecution;
		Context mContext;
		boolean collect;

		Handler handler = new Handler();

		ProductCollectionIOTask(Context context, PostExecution onPost, boolean collect) {
			mContext = context;
			postExecution = onPost;
			this.collect = collect;
		}

		@Override
		protected Boolean doInBackground(Void...params) {
			try {
				if (!collect) {
					boolean success =  sendInsertRequest();
					if (success) {
						// SimpleDateFormat(String) uses the default locale and time zone with a
						// 24-hour clock.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String currentDateTime = sdf.format(new Date());
						
						ContentValues cv = new ContentValues();
						// With nobody logged in mVisitor is null and this throws; the catch below
						// then cancels the task and returns false.
						cv.put("user_id", mVisitor.getId());
						cv.put("target_id", mProduct.getProductId());
						cv.put("target_name", mProduct.getName());
						cv.put("target_type", "product");
						cv.put("time", currentDateTime);
						cv.put("status", 1);
						CallDBSQLMethod.InsertDataBaseData(mContext, "db_name_collection_record", cv);
					}

					return success;

				} else {
					boolean success = sendRemoveRequest();
					if (success) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String currentDateTime = sdf.format(new Date());
						
						ContentValues cv = new ContentValues();
						cv.put("user_id", mVisitor.getId());
						cv.put("target_id", mProduct.getProductId());
						cv.put("target_name", mProduct.getName());
						cv.put("target_type", "product");
						cv.put("time", currentDateTime);
						cv.put("status", 0);
						CallDBSQLMethod.InsertDataBaseData(mContext, "db_name_collection_record", cv);
					}

					return success;
				}

			} catch (Exception e) {
				cancel(true);
				return false;
			}
		}

		/**
		 * Marks the product as collected by setting status 1 on its row in db_name_product_list.
		 */
		private Boolean sendInsertRequest() {
			if (mProduct == null) { 
				return false;
			}
			
			ContentValues productData = new ContentValues();
			productData.put("status", 1);
			// sqlEscapeString wraps the id in single quotes and doubles any quote inside it, so id
			// O'1 gives the clause " id = 'O''1'".
			boolean result = CallDBSQLMethod.UpdateDataBaseData(mContext, productData, "db_name_product_list", " id = " + DatabaseUtils.sqlEscapeString(String.valueOf(mProduct.getProductId())));
			return result;
		}

		/**
		 * Mirrors sendInsertRequest with status 0, and also returns false for a product without an
		 * id.
		 */
		private Boolean sendRemoveRequest() {
			if (mProduct == null) { 
				return false;
			}

			String productId = mProduct.getProductId();
			
			if (productId == null) {
				return false;
			}
			
			ContentValues productData = new ContentValues();
			productData.put("status", 0);
			boolean result = CallDBSQLMethod.UpdateDataBaseData(mContext, productData, "db_name_product_list", " id = " + DatabaseUtils.sqlEscapeString(String.valueOf(mProduct.getProductId())));
			return result;
		}

		@Override
		protected void onPreExecute() {

			// The progress dialog opened here is closed in onPostExecute, or in onCancelled.
			showProgressDialog();
		}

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
	 * Callback for GetProductListTask, run on the main thread with the collected products or null.
	 */
	interface PostExecutionList {
		void onPostExecution(ArrayList<ProductObject> result);
	}

	/**
	 * Unlike the single-item and exhibitor lookups, this one shows the progress dialog while it
	 * reads.
	 */
	private class GetProductListTask extends AsyncTask<Void, Void, ArrayList<ProductObject>> {
		PostExecutionList postExecution;
		Context mContext;

		GetProductListTask(Context context, PostExecutionList onPost) {
			mContext = context;
			postExecution = onPost;
		}

		@Override
		protected ArrayList<ProductObject> doInBackground(Void...params) {
			try {
				ArrayList<ProductObject> data = CallDBSQLMethod.getProductCollectionData(mContext);
				return data;

			} catch (Exception e) {
				cancel(true);
				return null;
			}
		}

		@Override
		protected void onPreExecute() {

			showProgressDialog();
		}

		@Override
		protected void onPostExecute(ArrayList<ProductObject> output) {
			closeProgressDialog();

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
	 * Callback for GetExhibitorProductTask, run on the main thread with the exhibitor or null.
	 */
	interface PostExecutionExhibitor {
		void onPostExecution(ExhibitorObject result);
	}

	/**
	 * Loads the exhibitor by id with no progress dialog, so the page stays usable while the
	 * exhibitor link waits for its data.
	 */
	private class GetExhibitorProductTask extends AsyncTask<Void, Void, ExhibitorObject> {
		PostExecutionExhibitor postExecution;
		Context mContext;
		String id;

		GetExhibitorProductTask(Context context, String id, PostExecutionExhibitor onPost) {
			mContext = context;
			postExecution = onPost;
			this.id = id;
		}

		@Override
		protected ExhibitorObject doInBackground(Void...params) {
			try {
				ExhibitorObject data = CallDBSQLMethod.getExhibitorDataById(mContext, id);
				return data;

			} catch (Exception e) {
				cancel(true);
				return null;
			}
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(ExhibitorObject output) {
			if (postExecution != null) {
				postExecution.onPostExecution(output);
			}
		} 

		@Override
		protected void onCancelled() {

		}
	}


}
