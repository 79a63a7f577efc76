/*
 * Scans barcodes from the live camera preview with ZBar, and closes with RESULT_OK when a decoded
 * code contains a fixed marker string. onCreate builds the views and gives the CameraPreview the
 * preview and autofocus callbacks. Each preview frame passes a half-second throttle and is scanned
 * as greyscale; a match ends the screen, and anything else restarts the preview. Three flags
 * shared by the callbacks steer this: scanningAvailable gates frames, barcodeScanning keeps the
 * one-second autofocus loop going, and showingTheResult records that a match was found.
 */
package com.melritix.android.si.enus;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class LoginScanner extends ParentActivity {
    private CameraMgr cameraMgr;
    private ImageScanner imageScanner;
    private Button scanBtn;
    private FrameLayout previewFrame;
    private CameraPreview cameraPreview;
    private Handler autoFocusHandler;
    private Toolbar mToolbar;
    TextView statusView,mToolbarTitle;
    /**
     * Set just before a matching code finishes the screen; the restart after each scanned frame
     * and the scan button both test it.
     */
    private boolean showingTheResult = false;

    /**
     * While true, each autofocus completion schedules another focus a second later; it is cleared
     * while a decoded frame is handled.
     */
    private boolean barcodeScanning = true;
    /**
     * Frame gate: cleared when a frame is taken for scanning and set again 500 ms later, so most
     * preview frames are dropped unscanned.
     */
    boolean scanningAvailable = true;
    private Camera.PreviewCallback previewCallback;
    private Camera.AutoFocusCallback autoFocusCallback;

    public LoginScanner() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before initControls, which reads its camera to build the CameraPreview.
        cameraMgr = new CameraMgr();
        setContentView(R.layout.activity_zbar_scanner);
        scanBtn = (Button) findViewById(R.id.ScanButton);
        previewFrame = (FrameLayout) findViewById(R.id.cameraPreview);
        autoFocusHandler = new Handler();

        initControls();
    }

    @Override
    public boolean onSupportNavigateUp() {
        LoginScanner.this.finish();
        return super.onSupportNavigateUp();
    }

    private void initControls() {
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        mToolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        mToolbarTitle.setText(R.string.app_name);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.image_cancel);

        statusView = (TextView) findViewById(R.id.statusView);
        statusView.setText(R.string.scanner_hint);


        imageScanner = new ImageScanner();
        // Symbol type 0 applies the setting to every symbology; a density of 3 scans every third
        // pixel column and row, which is faster but can miss small codes.
        imageScanner.setConfig(0, Config.X_DENSITY, 3);
        imageScanner.setConfig(0, Config.Y_DENSITY, 3);


        previewCallback = new Camera.PreviewCallback() {
            public void onPreviewFrame(byte[] data, Camera camera) {
                if (scanningAvailable) {

                    if (data == null) {
                        return;
                    }

                    // Closed before the slow scan so that frames arriving meanwhile return at
                    // once; at 30 frames a second, about 15 frames are skipped in each half-second
                    // window.
                    scanningAvailable = false;

                    Log.d("devlog", "onPreviewFrame");
                    Log.d("devlog", "onPreviewFrame data = " + data.length);

                    Camera.Parameters parameters = camera.getParameters();
                    Camera.Size size = parameters.getPreviewSize();

                    // Y800 is ZBar's 8-bit greyscale format, so it reads width times height bytes,
                    // which is the luminance part at the start of the preview buffer.
                    Image barcodeImg = new Image(size.width, size.height, "Y800");
                    barcodeImg.setData(data);

                    int result = imageScanner.scanImage(barcodeImg);

                    // A nonzero result means at least one symbol was decoded. The callback is
                    // detached and the preview stopped so that no more frames arrive while the
                    // result is handled.
                    if (result != 0) {
                        barcodeScanning = false;
                        cameraMgr.setPreviewCallback(null);
                        cameraMgr.stopPreview();
                        SymbolSet syms = imageScanner.getResults();
                        Symbol sym;
                        for (Symbol symbol : syms) {
                            sym = symbol;
                            String resultMessage = sym.getData().trim();

                            if (resultMessage != null) {
                                // A match returns RESULT_OK to the caller and finishes the screen;
                                // the toast below shows the decoded text whether it matched or
                                // not.
                                if (resultMessage.contains("login.example")) {
                                    showingTheResult = true;
                                    LoginScanner.this.setResult(RESULT_OK);
                                    LoginScanner.this.finish();
                                }
                                Utils.customToast(LoginScanner.this, resultMessage,
                                        Toast.LENGTH_SHORT);
                            }
                            // Only the first decoded symbol is considered.
                            break;
                        }
                    }

                    // With no match, including frames where nothing decoded, the callback is
                    // attached again and preview and autofocus restart so scanning continues.
                    if (!showingTheResult) {
                        showingTheResult = false;
                        cameraMgr.setPreviewCallback(previewCallback);

                        cameraMgr.doPreview();
                        barcodeScanning = true;
                        cameraMgr.doAutoFocus();
                    }

                    // Reopens the frame gate half a second after this frame, whatever the outcome.
                    autoFocusHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scanningAvailable = true;
                        }
                    }, 500);
                }
            }
        };


        autoFocusCallback = new Camera.AutoFocusCallback() {

            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                // Chains focusing: each completion schedules doAutoFocus a second later, which
                // gives a steady refocus cycle while barcodeScanning holds.
                autoFocusHandler.postDelayed(doAutoFocus, 1000);
            }
        };


        cameraPreview = new CameraPreview(LoginScanner.this, cameraMgr.getCamera(),
                previewCallback, autoFocusCallback);
        previewFrame.addView(cameraPreview);


        scanBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts scanning the same way as after an unmatched frame, but only once
                // showingTheResult has been set.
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

    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            if (barcodeScanning)
                cameraMgr.doAutoFocus();
        }
    };

    /**
     * Shows a dialog titled with the app name that cannot be cancelled; its OK button only
     * dismisses it.
     */
    private void showAlertDialog(String message) {
        new AlertDialog.Builder(this).setTitle(
                this.getResources().getString(R.string.app_name))
                .setCancelable(false).setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }
}
