/*
 * Decodes barcodes continuously with BarcodeView. Each read is treated as Base64 AES cipher text
 * followed by a 16-character IV, and the decrypted text is split on '@' into a year tag and an id.
 * If decryption fails, the raw text is parsed the same way. When the tag is "SI2017" and the id is
 * not empty, the id is added to the local card collection table unless it is already there, and
 * CardDetailActivity opens for it. Any other read shows a toast and allows scanning again after
 * 300 ms. onResume loads the visitor in the background; reads are ignored until it arrives, and
 * the activity closes if no visitor comes back.
 */
package com.melritix.android.si.enus;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CaptureActivity extends Activity {
    private BarcodeView barcodeView;
    View closeBtn;
    TextView statusView;
    boolean barcodeScanning = false;
    boolean scanningAvailable = true;
    /**
     * Set once a matching card is handled, which skips the re-arm step at the end of barcodeResult
     * while the activity moves to the detail screen.
     */
    private boolean showingTheResult = false;
    /**
     * Filled in by onResume; while it is null, every decoded read is ignored.
     */
    VisitorObject mVisitor;
    /**
     * Its UTF-8 bytes are the AES key passed to DecryptAES in barcodeResult.
     */
    final String key = "YOUR_AES_KEY_PLACEHOLDER";
    /**
     * Registered through decodeContinuous, so barcodeResult runs for every decoded frame, not just
     * once.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {

            // Reads that arrive after finish() are dropped.
            if (!CaptureActivity.this.isFinishing()) {
                // scanningAvailable is cleared at once so a code decoded again in the next frames
                // is not handled twice; it is set again 300 ms later unless a result was shown.
                // Codes read before the visitor has loaded are passed over.
                if (scanningAvailable && result != null && mVisitor != null) {     //防止多次掃到
                    scanningAvailable = false;
                    barcodeScanning = false;


                    String resultMessage = result.getText();

                    // Empty or null text skips parsing and goes straight to the re-arm step below.
                    if (resultMessage != null && resultMessage.length() > 0) {
                        String ivParameter;
                        boolean archive = false;
                        String targetId = null;
                        // the last 16 characters are the IV, the rest is the Base64 cipher text
                        try {
                            // For example, a 40-character message gives characters 24 to 39 as the
                            // IV and characters 0 to 23 as the cipher text. A message shorter than
                            // 16 characters throws here and is caught below.
                            ivParameter = resultMessage.substring(resultMessage.length() - 16, resultMessage.length());
                            String s = resultMessage.substring(0, resultMessage.length() - 16);

                            byte[] dS = SecurityUtils.DecryptAES(ivParameter.getBytes("UTF-8"), key.getBytes("UTF-8"), Base64.decode(s.getBytes("UTF-8"), Base64.DEFAULT));

                            String decrypt = new String(dS, "UTF-8");

                            resultMessage = decrypt;


                        } catch (Exception e) {
                            // Any exception, from a short message, bad Base64 or the decryption,
                            // leaves resultMessage as the raw scanned text, which is still parsed
                            // below.
                            e.printStackTrace();
                        }

                        // Exactly 16 '@' signs make 17 fields. The year tag lies between the 1st
                        // and 2nd '@', and the id between the 15th and 16th. targetIndex counts
                        // the '@' signs from 0. For "A@SI2017@...", the first '@' at index 1 gives
                        // a start of 2 and the second at index 8 gives an end of 8, so the tag is
                        // substring(2, 8) = "SI2017".
                        if (StringUtils.countMatches(resultMessage, "@") == 16) {
                            char[] sArray = resultMessage.toCharArray();
                            int showIDYearIndexStart = 0;
                            int showIDYearIndexEnd = 0;
                            int idStart = 0;
                            // These defaults are always overwritten, because the count check
                            // guarantees that the '@' signs numbered 0, 1, 14 and 15 are all
                            // reached.
                            int idEnd = sArray.length - 1;

                            int index = 0;
                            int targetIndex = -1;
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
                                        case 14:
                                            idStart = index + 1;
                                            // falls through
                                        case 15:
                                            idEnd = index;
                                            break;
                                    }
                                }
                                index++;
                            }
                            String showIdYear = "";
                            // Two adjacent '@' signs give an empty field, which stays "".
                            if (showIDYearIndexEnd > showIDYearIndexStart) {
                                showIdYear = resultMessage.substring(showIDYearIndexStart, showIDYearIndexEnd);
                            }
                            String id = "";
                            if (idEnd > idStart) {
                                id = resultMessage.substring(idStart, idEnd);
                            }

                            // Only the "SI2017" tag is accepted. Any other tag, or an empty id,
                            // leaves archive false and leads to the no-match toast.
                            if (showIdYear.equals("SI2017")) {
                                archive = true;
                                if (id.length() > 0) {
                                    targetId = id;
                                } else {
                                    archive = false;
                                }
                            }
                        }
                        if(archive){
                            // Set so the re-arm block at the end is skipped for this read.
                            showingTheResult = true;

                            final String fTargetId = targetId;
                            //Check Duplicate
                            CardObject cardObject = CallDBSQLMethod.getCardData(CaptureActivity.this, fTargetId);
                            // A null lookup means the id has not been collected yet, so a row is
                            // inserted with this visitor's id and status 1. Both branches then
                            // open the detail page for the same id and finish; only the toast
                            // differs.
                            if (cardObject == null) {
                                ContentValues cv = new ContentValues();
                                cv.put("target_id", fTargetId);
                                cv.put("user_id", mVisitor.getId());
                                cv.put("status", 1);
                                CallDBSQLMethod.InsertDataBaseData(CaptureActivity.this, "db_name_card_collection", cv);

                                Utils.customToast(CaptureActivity.this, R.string.add_to_contact_info, Toast.LENGTH_SHORT);
                                Intent detail = new Intent(CaptureActivity.this, CardDetailActivity.class);
                                detail.putExtra("target_id", fTargetId);
                                startActivity(detail);
                                finish();
                            } else {
                                Utils.customToast(CaptureActivity.this, R.string.duplicate_collection, Toast.LENGTH_SHORT);
                                Intent detail = new Intent(CaptureActivity.this, CardDetailActivity.class);
                                detail.putExtra("target_id", fTargetId);
                                startActivity(detail);
                                finish();
                            }
                        }else{
                            // The no-match case leaves showingTheResult false, so the block below
                            // re-arms scanning.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.customToast(CaptureActivity.this, R.string.no_match_card, Toast.LENGTH_SHORT);
                                }
                            });
                        }

                    }
                    // Reached after empty text or a code that did not match.
                    if (!showingTheResult) {
                        showingTheResult = false;
                        barcodeScanning = true;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scanningAvailable = true;

                            }
                        }, 300);
                    }
                }
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };

    /**
     * Runs the delayed re-arm Runnables on the looper of the thread that created the activity.
     */
    Handler handler = new Handler();
    /**
     * True when CardCollectionActivity started the scan with extra "data". That list finishes
     * itself when it launches the scanner, so closing here starts it again.
     */
    boolean fromList = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initTracker();
        logShowEvents(null,null,"Scanner");
        setContentView(R.layout.continuous_scan);

        if (getIntent() != null)
            fromList = getIntent().getBooleanExtra("data", false);

        View toolbar= findViewById(R.id.toolbar);

        toolbar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, StaticVarRestore.actionBarHeight));

        closeBtn = findViewById(R.id.closeBtn);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromList) {
                    Intent intent = new Intent(CaptureActivity.this, CardCollectionActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });

        barcodeView = (BarcodeView) findViewById(R.id.barcode_scanner);

        // Registered before the camera starts in onResume. pause() in onPause stops it again.
        barcodeView.decodeContinuous(callback);

        //====設定顯示內容====
        statusView = (TextView) findViewById(R.id.statusView);
        statusView.setText(R.string.scanner_hint);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The visitor is fetched only while it is missing, so returning to the screen does not
        // reload it. A null result means nobody is logged in and closes the scanner.
        if (mVisitor == null) {
            new GetVisitorDataTask(this, new GetVisitorDataTask.PostExecution() {
                @Override
                public void onPostExecution(VisitorObject object) {
                    if (object != null)
                        mVisitor = object;
                    else {
                        Utils.customToast(CaptureActivity.this, R.string.no_login, Toast.LENGTH_SHORT);
                        finish();
                    }
                }
            }).execute();
        }
        barcodeView.resume();
    }

    @Override
    public void onBackPressed() {
        // Mirrors the close button, so back and close both lead to the same screen.
        if (fromList) {
            Intent intent = new Intent(CaptureActivity.this, CardCollectionActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }
    //============================
    //   訊息統計
    //============================
    private FirebaseAnalytics mFirebaseAnalytics;

    private void initTracker() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * A null id or name falls back to the content type. A null content type is replaced only after
     * those fallbacks, so in that case the id and name stay null. Example: logShowEvents(null,
     * null, "Scanner") sends "Scanner" as the id, the name and the type.
     */
    public void logShowEvents(String itemId, String itemName, String contentType) {
        if (mFirebaseAnalytics == null) {
            initTracker();
        }
        if (mFirebaseAnalytics != null) {
            if (itemId == null) {
                itemId = contentType;
            }
            if (itemName == null) {
                itemName = contentType;
            }
            if (contentType == null) {
                contentType = "Unknown type (error)";
            }
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);

            mFirebaseAnalytics.logEvent("Screen_event", bundle);
        }
    }

    /**
     * Receives a raw server reply. In CardCollectionActivity it is called on a background thread
     * with the last response text, which may be null or empty once the retries run out.
     */
    public interface DataMatchingMethod {
        void afterMatching(String result);
    }
}
