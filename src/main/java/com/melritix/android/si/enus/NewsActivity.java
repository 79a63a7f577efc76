/*
 * Shows a news page in a WebView. The "url" intent extra is passed to loadDataWithBaseURL as HTML
 * text one second after start, and the optional "title" extra becomes the toolbar title and is
 * logged. Without a url extra, a toast is shown and the screen closes. A tapped link stays in the
 * WebView only when it equals currentUrl; any other link goes to another app through ACTION_VIEW.
 * The WebViewClient callbacks and the AdvancedWebView.Listener methods share the load flag to show
 * the progress view once per load and hide it when the load ends.
 */
package com.melritix.android.si.enus;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import im.delight.android.webview.AdvancedWebView;

/**
 * Show the content passed in the "url" extra (currentUrl) in a WebView.
 *
 * implements AdvancedWebView's callback Listener
 */

public class NewsActivity extends ParentActivity implements AdvancedWebView.Listener {

    WebView mWebView;
    private Toolbar mToolbar;
    TextView mToolbarTitle;
    String currentUrl;
    View progressView;

    Handler handler = new Handler();
    final String TAG = "WebView";
    String urlLoaded = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        initialViews();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    public void initialViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        mToolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        mToolbarTitle.setText(R.string.drawer_news);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        progressView = findViewById(R.id.progressLinear);
        boolean hasUrl = false;
        Intent intent = getIntent();
        if (intent != null && intent.getStringExtra("url") != null) {
            if (intent.getStringExtra("title") != null) {
                mToolbarTitle.setText(intent.getStringExtra("title"));
                logShowEvents(null, intent.getStringExtra("title"), "HTML Page");
            }
            currentUrl = intent.getStringExtra("url");
            mWebView = (WebView) findViewById(R.id.webview);
            mWebView.setWebChromeClient(new WebChromeClient());
            // JavaScript is enabled for the displayed content.
            mWebView.getSettings().setJavaScriptEnabled(true);

            mWebView.getSettings().setSupportZoom(false);
            mWebView.getSettings().setBuiltInZoomControls(false);
            mWebView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true for every link means the WebView never navigates on its own:
                    // the matching case reloads in place and every other link leaves the app.
                    if (url.equals(currentUrl)) {
                        view.loadUrl(url);
                    } else {
                        Intent intentNews = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // a link that no app opens is left alone
                        try {
                            startActivity(intentNews);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    Log.e(TAG, "started: " + url);
                    // The load flag stops redirects or nested starts from showing the progress
                    // view again; it stays visible until the first finish.
                    if (!load) {
                        load = true;
                        if (progressView != null) {
                            progressView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    Log.e(TAG, "finished: " + url);
                    if (load) {
                        if (progressView != null) {
                            progressView.setVisibility(View.GONE);
                        }
                        load = false;
                    }
                }
            });

            // These later settings turn built-in zoom back on after the earlier call, with the
            // on-screen controls hidden so only pinch zoom works; overview mode fits the page to
            // the view width.
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.getSettings().setDisplayZoomControls(false);
            mWebView.getSettings().setLoadWithOverviewMode(true);

            // load the content after a one second delay
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // currentUrl is loaded as the page body, not fetched; with a null base URL,
                    // relative links resolve against about:blank.
                    mWebView.loadDataWithBaseURL(null, currentUrl, "text/html", "utf-8", null);
                }
            }, 1000);

            hasUrl = true;
        }
        // Reached when the intent or its url extra is missing; finishing here leaves mWebView
        // null.
        if (!hasUrl) {
            Utils.customToast(this, R.string.no_news, Toast.LENGTH_SHORT);
            finish();
        }
    }


    // screen width relative to StaticVarRestore.screenWidth, in percent
    private int getScale() {
        // Example: a 540-pixel display with StaticVarRestore.screenWidth of 1080 gives 0.5, times
        // 100, so 50. If screenWidth is 0, the Double division gives infinity and intValue returns
        // Integer.MAX_VALUE.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        Double val = new Double(width) / new Double(StaticVarRestore.screenWidth);
        val = val * 100d;
        return val.intValue();
    }

    /**
     * True between a page start and its finish; both sets of page callbacks share it.
     */
    boolean load = false;


    @Override
    @SuppressLint("NewApi")
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onPause() {
        // Pauses the WebView before the activity's own pause.
        mWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Without a url the screen closes in onCreate, before the web view is set up.
        if (mWebView != null) {
            mWebView.destroy();
        }
        // Drops the pending one-second load so that it cannot run against a destroyed WebView.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        Log.e(TAG, "started: " + url);
        // Mirrors the WebViewClient start handler above for AdvancedWebView events.
        if (!load) {
            load = true;
            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPageFinished(String url) {
        Log.e(TAG, "finished: " + url);
        if (load) {
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            load = false;
        }
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        // Only hides the progress view.
        Log.e(TAG, "error");
        if(progressView != null){
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
        // Only logged; no download starts.
        Log.e(TAG, "download requested");
    }

    @Override
    public void onExternalPageRequest(String url) {
        // Only logged; the page is not opened.
        Log.e(TAG, "external page request");
    }
}
