/*
 * Opens the camera, decodes QR codes from preview frames with ZBar, decrypts each code, and when
 * it holds a card ID in the expected form stores it in db_name_card_collection and opens
 * CardDetailActivity. The camera is only opened once the signed-in visitor is loaded in onResume,
 * and it is released in onPause, so each resume opens it again. Frames pass through one preview
 * callback gated by scanningAvailable so one frame is decoded at a time; after a miss, handler
 * delays reopen the gate and allow another autofocus. showingTheResult stops rescanning once a
 * card is accepted.
 */
package com.melritix.android.si.enus;

import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.apache.commons.lang3.StringUtils;

public class ScannerActivity extends ParentActivity {

	private CameraPreview cameraPreview;
	private CameraMgr cameraMgr;
	private ImageScanner imageScanner;
	/**
	 * Set once a matching card is found; it keeps the callback from restarting preview and lets
	 * the scan button resume scanning.
	 */
	private boolean showingTheResult = false;
	private boolean barcodeScanning = true;
	private FrameLayout previewFrame;
	private Handler autoFocusHandler;
	private Button scanBtn;
	TextView statusView;
	private Toolbar mToolbar;
	TextView mToolbarTitle;
	VisitorObject mVisitor;
	/**
	 * True when the launching intent's "data" extra is set; going back then reopens
	 * CardCollectionActivity.
	 */
	boolean fromList = false;

	private PreviewCallback previewCallback;
	// focus when scanning
	private AutoFocusCallback autoFocusCallback;
	/**
	 * Reopened 300 ms after a frame is handled, so at most one frame is decoded at a time.
	 */
	boolean scanningAvailable = true;
	/**
	 * Allows one autofocus request per 1000 ms.
	 */
	boolean autofocusAvailable = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logShowEvents(null, null, "Scanner");
		setContentView(R.layout.activity_zbar_scanner);
		scanBtn = (Button) findViewById(R.id.ScanButton);
		previewFrame = (FrameLayout) findViewById(R.id.cameraPreview);
		if (getIntent() != null) {
			fromList = getIntent().getBooleanExtra("data", false);
		}
		autoFocusHandler = new Handler();
		initControls();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each scanned card is stored with the visitor's id, so the camera waits until the visitor
		// is loaded; with no visitor the user is told to log in and the screen closes.
		if (mVisitor == null) {
			new GetVisitorDataTask(this, new GetVisitorDataTask.PostExecution() {

				@Override
				public void onPostExecution(VisitorObject result) {
					if (result != null) {
						mVisitor = result;
						// A screen left before the visitor loaded opens the camera on its next resume.
						if (cameraMgr == null && getLifecycle().getCurrentState().isAtLeast(android.arch.lifecycle.Lifecycle.State.RESUMED)) {
							cameraMgr = new CameraMgr();
							cameraPreview = new CameraPreview(ScannerActivity.this, cameraMgr.getCamera(), previewCallback, autoFocusCallback);
							previewFrame.addView(cameraPreview);
						}
					} else {
						Utils.customToast(ScannerActivity.this, R.string.no_login, Toast.LENGTH_SHORT);
						finish();
					}
				}
			}).execute();
		} else {
			if (cameraMgr == null) {
				cameraMgr = new CameraMgr();
				cameraPreview = new CameraPreview(this, cameraMgr.getCamera(), previewCallback, autoFocusCallback);
				previewFrame.addView(cameraPreview);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The preview callback is cleared before release so no frame reaches the released camera;
		// nulling cameraMgr makes the next onResume open a new one.
		if (cameraPreview != null && cameraMgr != null) {
			cameraMgr.getCamera().setPreviewCallback(null);
			cameraPreview.getHolder().removeCallback(cameraPreview);
			cameraMgr.releaseCamera();
			cameraMgr = null;
			previewFrame.removeAllViews();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onSupportNavigateUp() {
		if (fromList) {
			startActivity(new Intent(this, CardCollectionActivity.class));
		}
		finish();
		return super.onSupportNavigateUp();
	}

	@Override
	public void onBackPressed() {
		if (fromList) {
			startActivity(new Intent(this, CardCollectionActivity.class));
		}
		finish();
	}

	private void initControls() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setTitle("");
		mToolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
		mToolbarTitle.setText(R.string.card_scanner);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.image_cancel);
		statusView = (TextView) findViewById(R.id.statusView);
		statusView.setText(R.string.scanner_hint);
		imageScanner = new ImageScanner();
		// ZBar density 3 scans every third pixel row and column, trading accuracy for speed.
		imageScanner.setConfig(0, Config.X_DENSITY, 3);
		imageScanner.setConfig(0, Config.Y_DENSITY, 3);
		// enable qr code, disable all others
		imageScanner.setConfig(0, 0, 0);
		imageScanner.setConfig(64, Config.ENABLE, 1);
		previewCallback = new PreviewCallback() {
			public void onPreviewFrame(final byte[] data, final Camera camera) {
				if (ScannerActivity.this.isFinishing()) {
					return;
				}

				if (!scanningAvailable) {
					return;
				}

				if (data == null) {
					return;
				}
				// ignore further frames until this one is handled
				scanningAvailable = false;

				// The frame's leading bytes are read as one greyscale byte per pixel at the
				// preview size.
				Parameters parameters = camera.getParameters();
				Size size = parameters.getPreviewSize();
				Image barcodeImage = new Image(size.width, size.height, "Y800");
				barcodeImage.setData(data);
				int result = imageScanner.scanImage(barcodeImage);
				// A non-zero result means symbols were found; preview is stopped so no new frames
				// arrive while the result is handled.
				if (result != 0) {
					barcodeScanning = false;
					cameraMgr.setPreviewCallback(null);
					cameraMgr.stopPreview();
					SymbolSet syms = imageScanner.getResults();
					for (Symbol sym : syms) {
						String resultMessage = sym.getData().trim();
						String targetId = null;
						boolean formMatch = false;
						if (resultMessage != null && resultMessage.length() > 0) {
							// A code shorter than 16 characters, bad Base64 or a failed decryption
							// throws here and leaves an empty message, which then fails the form
							// check.
							try {
								// the last 16 characters are the IV, the rest is Base64 cipher text
								int ivHeadIndex = resultMessage.length() - 16;
								String iv = resultMessage.substring(ivHeadIndex, resultMessage.length());
								String originalData = resultMessage.substring(0, ivHeadIndex);
								byte[] TextByte = SecurityUtils.DecryptAES(iv.getBytes("UTF-8"), key.getBytes("UTF-8"),
										Base64.decode(originalData.getBytes("UTF-8"), Base64.DEFAULT));
								String decrypt = new String(TextByte, "UTF-8");
								resultMessage = decrypt;
							} catch (Exception e) {
								e.printStackTrace();
								resultMessage = "";
							}
							// The plain text must hold exactly 16 '@' signs, giving 17 fields
							// numbered 0 to 16. Field 1, between the first and second '@', must be
							// "SI2017", and field 15, between the 15th and 16th '@', is the card
							// ID. Example: fields a, SI2017, ..., 42, z give the ID "42"; an empty
							// field 15 gives no match.
							if (StringUtils.countMatches(resultMessage, "@") == 16) {
								char[] sArray = resultMessage.toCharArray();
								int targetIndex = -1, index = 0;
								int showIDYearIndexStart = 0;
								int showIDYearIndexEnd = 0;
								int idStart = 0, idEnd = sArray.length - 1;
								for (char c : sArray) {
									if (c == '@') {
										targetIndex++;
										switch (targetIndex) {
										case 0:
											showIDYearIndexStart = index + 1;
											break;
										case 1:
											showIDYearIndexEnd = index;
											break;
										// idEnd is set below idStart here, so the ID stays empty
										// unless the next '@' closes it.
										case 14:
											idStart = index + 1;
											idEnd = index;
											break;
										case 15:
											idEnd = index;
											break;
										default:
											break;
										}
									}
									index++;
								}
								String showIdYear = "";
								if (showIDYearIndexEnd > showIDYearIndexStart) {
									showIdYear = resultMessage.substring(showIDYearIndexStart, showIDYearIndexEnd);
								}
								String id = "";
								if (idEnd > idStart) {
									id = resultMessage.substring(idStart, idEnd);
								}
								if (showIdYear.equals("SI2017")) {
									formMatch = true;
									if (id.length() > 0) {
										targetId = id;
									} else
										formMatch = false;

								}
							}
							if (formMatch) {
								final String fTargetId = targetId;
								showingTheResult = true;
								// A card already stored is not inserted again; both cases open its
								// detail screen and close the scanner.
								CardObject card = CallDBSQLMethod.getCardData(ScannerActivity.this, fTargetId);
								if (card == null) {
									ContentValues cv = new ContentValues();
									cv.put("target_id", fTargetId);
									cv.put("user_id", mVisitor.getId());
									cv.put("status", 1);
									CallDBSQLMethod.InsertDataBaseData(ScannerActivity.this, "db_name_card_collection", cv);
									Utils.customToast(ScannerActivity.this, R.string.add_to_contact_info, Toast.LENGTH_SHORT);
									Intent detail = new Intent(ScannerActivity.this, CardDetailActivity.class);
									detail.putExtra("target_id", fTargetId);
									startActivity(detail);
									finish();
								} else {
									Utils.customToast(ScannerActivity.this, R.string.duplicate_collection, Toast.LENGTH_SHORT);
									Intent detail = new Intent(ScannerActivity.this, CardDetailActivity.class);
									detail.putExtra("target_id", fTargetId);
									startActivity(detail);
									finish();
								}
							} else {
								// The no-match toast is posted to the UI thread; showingTheResult
								// stays false, so the code below restarts preview.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Utils.customToast(ScannerActivity.this, R.string.no_match_card, Toast.LENGTH_SHORT);
									}
								});
							}
						}
						// Only the first symbol is handled; the loop ends after it.
						break;
					}
				}

				// Runs after every frame except one whose card was accepted.
				if (!showingTheResult) {
					showingTheResult = false;
					// restart the preview if it was stopped
					if (cameraMgr.previewCallback == null) {
						cameraMgr.setPreviewCallback(previewCallback);
						cameraMgr.doPreview();
					}
					barcodeScanning = true;
					if (autofocusAvailable) {
						autofocusAvailable = false;
						cameraMgr.doAutoFocus();
						autoFocusHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								autofocusAvailable = true;
							}
						}, 1000);
					}

					autoFocusHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							scanningAvailable = true;
						}
					}, 300);
				}

			}

		};
		// Focus results are ignored; focus is requested again from the frame callback.
		autoFocusCallback = new AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
			}
		};
		scanBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps only resume scanning while a result is shown and are ignored otherwise.
				if (showingTheResult) {
					showingTheResult = false;
					cameraMgr.setPreviewCallback(previewCallback);
					cameraMgr.doPreview();
					barcodeScanning = true;
					cameraMgr.doAutoFocus();
				}
			}
		});
	}

	/**
	 * AES key whose UTF-8 bytes decrypt every scanned code; codes made with another key fail to
	 * decrypt and are treated as no match.
	 */
	final String key = "AES_KEY_PLACEHOLDER_32_BYTES_000";
}
