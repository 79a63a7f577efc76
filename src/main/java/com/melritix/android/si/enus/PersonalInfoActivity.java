/*
 * Lets the user view and edit their visitor profile (name, organization, job title, phone, country
 * and profile photo), with the email shown read-only. onCreate builds the country lookup tables
 * first, then wires the views, then starts an asynchronous load that fills the fields and sets
 * mVisitor. The save button and the photo picker both rely on mVisitor having been set by that
 * load. Saving writes the edited fields to the local visitor table, marks the row as updated,
 * calls uploadUserData and closes with RESULT_OK. A picked photo is stored under the same visitor
 * file name the load step reads, and a broadcast announces the change.
 */
package com.melritix.android.si.enus;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;

public class PersonalInfoActivity extends ParentActivity{

  private Toolbar mToolbar;
  TextView mToolbarTitle;
  TextView mToolbarTextBtn;
  ImageToFileLoader imageLoaderImageToFile;
  
  VisitorObject mVisitor;
  
  View profileImgChange;
  RoundedImageView profileImage;
  TextView userName;
  EditText organization;
  EditText jobTitle;
  EditText phoneNumber;
  TextView email;
  TextView country;
  /**
   * Index into countryNameList and into the value side of countryCodeMap; it stays 0 until the
   * load or the country dialog changes it, and index 0 is saved as an empty code.
   */
  int countrySelection = 0;
  /**
   * Maps a country code to its position in the resource arrays; if a code appears twice, the later
   * index wins because put overwrites.
   */
  HashMap<String ,Integer> countryCodeMap;
  ArrayList<String> countryNameList;
  Thread request;
  
  /**
   * Request code that onActivityResult matches to recognize the result of the gallery pick.
   */
  final int PHOTO_PICKED_WITH_DATA = 1001;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_personal_info);
    
    logShowEvents(null, null, "Personal Info");

    // Order matters: the load callback reads countryCodeMap and countryNameList, so both must
    // exist before loadUserData starts.
    initialCountryData();
    initialViews();
    loadUserData();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Puts focus on this layout as the screen starts, so that focus rests there rather than on one
    // of the edit fields.
    RelativeLayout focuslayout = (RelativeLayout) findViewById(R.id.RequestFocusLayout);
    focuslayout.requestFocus();
  }

  private void initialCountryData(){
	  String[] countryCode = getResources().getStringArray(R.array.country_code_list);
	  String[] countryName = getResources().getStringArray(R.array.country_name_list);
	  countryCodeMap = new HashMap<String ,Integer>();
	  countryNameList = new ArrayList<String>();
	  // Codes and names are paired by index, so the name array must be at least as long as the
	  // code array or reading countryName[index] throws.
	  for(int index=0 ; index<countryCode.length ; index++){
		  countryCodeMap.put(countryCode[index], index);
		  countryNameList.add(countryName[index]);
	  }
  }
  
  public void initialViews(){
	
    mToolbar = (Toolbar) findViewById(R.id.toolbar);
    mToolbar.setTitle("");
    mToolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
    mToolbarTitle.setText(R.string.personal_information);
    mToolbarTextBtn = (TextView) mToolbar.findViewById(R.id.toolbar_text_btn);
    mToolbarTextBtn.setText(R.string.profile_save);
    mToolbarTextBtn.setVisibility(View.VISIBLE);
    mToolbarTextBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view){
    	// Collects the edited fields as column/value pairs; country is stored as its code via the
    	// reverse lookup from countrySelection, and visitor_update set to 1 flags the row as
    	// changed locally.
    	ContentValues cv = new ContentValues();
    	cv.put("name", userName.getText().toString());
		cv.put("comName", organization.getText().toString());
		cv.put("comCountry", getCountryCodeByIndex(countrySelection));
		cv.put("comTitle", jobTitle.getText().toString());
		cv.put("comTel", phoneNumber.getText().toString());
		cv.put("visitor_update", 1);
		// Updates only the row whose id matches the loaded visitor, so mVisitor must already have
		// been set by loadUserData.
		CallDBSQLMethod.UpdateDataBaseData(PersonalInfoActivity.this, cv, "db_name_visitor", " id = '" + mVisitor.getId() + "'" );
		Utils.customToast(PersonalInfoActivity.this, R.string.message_save_success, Toast.LENGTH_SHORT);
		uploadUserData();
		
		// RESULT_OK tells the calling activity the profile was saved; it is set before finish so
		// the caller receives it.
		PersonalInfoActivity.this.setResult(RESULT_OK);
		finish();
      }
    });
    setSupportActionBar(mToolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
   TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
	   
		@Override
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
			
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				textView.clearFocus(); // keyboard "done": drop focus and hide the keyboard
				hideSoftKeyboard();
			}		
			// Returning false leaves the event unconsumed, so the editor's default handling still
			// runs after this.
			return false;
		}
	};
	
    userName = (EditText) findViewById(R.id.name);
    userName.setOnEditorActionListener(actionListener);
 
    profileImage = (RoundedImageView) findViewById(R.id.profileImg);
    profileImage.setCornerRadius(1000);
    
    profileImgChange = findViewById(R.id.changeProfileImage);
    profileImgChange.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			doPickPhotoFromGallery();			
		}
	});  
    
    organization = (EditText) findViewById(R.id.organization);
    organization.setOnEditorActionListener(actionListener);

    jobTitle = (EditText) findViewById(R.id.jobTitle);
    jobTitle.setOnEditorActionListener(actionListener);

    phoneNumber = (EditText) findViewById(R.id.phoneNumber);
    phoneNumber.setOnEditorActionListener(actionListener);

    email = (TextView) findViewById(R.id.email);

    country = (TextView) findViewById(R.id.country);
    
    country.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			v.setEnabled(false);				
			new MaterialDialog.Builder(PersonalInfoActivity.this)
        .title(R.string.country)
        .items(countryNameList)
        .itemsCallback(new MaterialDialog.ListCallback() {
          @Override
          public void onSelection(MaterialDialog dialog, View view, int which, CharSequence countryName) {
            // which is the position in countryNameList, matching the indexes stored in
            // countryCodeMap, so getCountryCodeByIndex can map it back to a code at save time.
            countrySelection = which;
            country.setText(countryName);
            dialog.cancel();
          }
          
        })
        .itemsGravity(GravityEnum.START)
        .titleGravity(GravityEnum.START)
        .show();
			v.setEnabled(true);
		}
	});
  }

  /**
   * Reverse lookup by linear scan of the map entries for the key whose index equals selection;
   * e.g. selection 3 returns the code at position 3 of the code array. A selection of 0 or below,
   * or an index with no entry, yields an empty string.
   */
  private String getCountryCodeByIndex(int selection){
	  if(selection>0){
		  for(Map.Entry<String, Integer> countryCodeSet:countryCodeMap.entrySet()){
			  // The Integer value is unboxed against the int, so this compares numbers rather than
			  // object identity.
			  if(countryCodeSet.getValue() == selection){
				  return countryCodeSet.getKey();
			  }
		  }
	  }
	  return "";
  }
  
  private void loadUserData(){
	  showProgressDialog();
	  new GetVisitorDataTask(this, new GetVisitorDataTask.PostExecution() {
			
			@Override
			public void onPostExecution(VisitorObject visitor) {
				// The progress dialog is closed first so it is dismissed on both the success and
				// the failure path.
				closeProgressDialog();
				if(visitor != null) {
					mVisitor = visitor;
					userName.setText(mVisitor.getName());
					// Reads the photo from the same file name onActivityResult writes, visitor
					// plus the id plus .png in the user folder; when no bitmap comes back, the
					// image view keeps whatever it already shows.
					Bitmap bmp = GetBitmapFromUri.getBitmapFromUri(Uri.parse("file://"+Constant.USER_FOLDER_PATH + "visitor" + mVisitor.getId() + ".png"),PersonalInfoActivity.this,1280);
					if(bmp!= null) {
						profileImage.setImageBitmap(bmp);
					}
                   
					organization.setText(mVisitor.getComName());
					jobTitle.setText(mVisitor.getComTitle());
					phoneNumber.setText(mVisitor.getComTel());
					email.setText(mVisitor.getEmail());
					// The lookup uses the upper-cased stored code, so only upper-case entries in
					// the code list can match; an unknown code falls back to index 0 and shows the
					// first country name.
					if(countryCodeMap.containsKey(mVisitor.getComCountry().toUpperCase())){
						countrySelection = countryCodeMap.get(mVisitor.getComCountry().toUpperCase());
						if(countrySelection>=0){
							country.setText(countryNameList.get(countrySelection));
						}
					}else{
						countrySelection = 0;
						country.setText(countryNameList.get(countrySelection));
					}					
				} else {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Utils.customToast(PersonalInfoActivity.this, R.string.no_user_name, Toast.LENGTH_SHORT);
						}
					});
					// With no visitor data the screen closes right away after queuing the toast.
					PersonalInfoActivity.this.finish();
				}
			}
		}).execute();
  }

  @Override
  public boolean onSupportNavigateUp() {
    // finish is called before the superclass handling, so Up always closes this screen.
    finish();
    return super.onSupportNavigateUp();
  }

	@Override
	public void loadImageToFile(ImageView iv, String Url, String folder, String fileName){

		try {
			imageLoaderImageToFile.DisplayImage(Url,iv, null, folder, fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void doPickPhotoFromGallery() {
	     try {
	         // Launch picker to choose a profile photo
	         Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
	         photoPickerIntent.setType("image/*");
	         startActivityForResult(photoPickerIntent , PHOTO_PICKED_WITH_DATA);
	     } catch (ActivityNotFoundException e) {
	    	 e.printStackTrace();
	     }
	 }
	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	     super.onActivityResult(requestCode, resultCode, data);
	     switch (requestCode) {
	         case PHOTO_PICKED_WITH_DATA: {
	        	 if(resultCode == RESULT_OK) {
	        		// Decodes the picked image, saves it as visitor plus id plus .png in the user
	        		// folder (the file loadUserData reads) and shows it; if decoding returns null
	        		// nothing is saved, but the broadcast below is still sent.
	        		final Bitmap bmp = GetBitmapFromUri.getBitmapFromUri(data.getData(),PersonalInfoActivity.this,1280);
	 				if(bmp!=null) {
	 					FilesMkdir.mkdirsImagePathFile(bmp, Constant.USER_FOLDER_PATH, "visitor" + mVisitor.getId() + ".png");
	 					profileImage.setImageBitmap(bmp);
	 				}
	        	Intent intent = new Intent("refresh_user_profile_image"); 
				sendBroadcast(intent); // notify listeners that the profile image changed
	        	 }
	         }
	     }
	 }
	
	/**
	 * Posts params on a background thread and, on a null or empty reply, starts a fresh thread
	 * with retry plus one. Starting from 0, that allows up to six attempts (retry 0 through 5);
	 * the callback then gets the last result, which may be null or empty, and runs on that
	 * background thread. request always holds the most recently started thread.
	 */
	private void updateUserData(final CaptureActivity.DataMatchingMethod onDataObtain, final ArrayList<NameValuePair> params, final int retry){
		request = new Thread(new Runnable() {
			@Override
			public void run() {
				String url = "https://service.example/api/user/update";
				String result = InternetHandler.sendPostDataToInternetUrl(params, url,getApplicationContext());
				boolean success = false;
				if (result != null && !result.equals("")) {
					success = true;
				}
				if (!success && retry < 5) {
					updateUserData(onDataObtain, params, retry + 1);
				} else {
					onDataObtain.afterMatching(result);
				}
			}
		});
		request.start();
	}
	
}
