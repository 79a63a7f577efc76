/*
 * Loads images into views in three tiers: a MemoryCache keyed by URL, then the file at folderPath
 * + fileName, then a download that is written to that file and decoded back from it. DisplayImage
 * records which URL each view last asked for, shows the default image, and hands the slow tiers to
 * a pool of three threads. Every result goes through show, which posts to the main thread and
 * drops results for views that have since been given another URL.
 */
package com.melritix.android.si.enus;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads an image once into folderPath + fileName, then shows it, decoded down to the
 * required size, on the ImageView; the default image shows while loading and on failure.
 */
public class ImageToFileLoader {

    public interface afterImageLoaded {
        void afterAction();
    }

    MemoryCache memoryCache = new MemoryCache();
    FileCache fileCache = new FileCache();
    Context mContext;
    int requiredSize;
    int defaultImageResId;
    // the last url asked for each view: list rows are recycled
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * At most three images load at once; further requests wait in the pool's queue.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageToFileLoader(Context ctx, int requiredSize, int defaultImageResId) {
        // Holding the application context keeps the worker threads from holding an activity alive.
        mContext = ctx.getApplicationContext();
        this.requiredSize = requiredSize;
        this.defaultImageResId = defaultImageResId;
    }

    public void DisplayImage(final String url, final ImageView iv, final afterImageLoaded action, final String folderPath, final String fileName) {
        // This must come before any show call, because show compares against this entry to drop
        // stale results.
        imageViews.put(iv, url);
        final Bitmap cached = memoryCache.get(url);
        if (cached != null) {
            show(iv, url, cached, action);
            return;
        }
        // The default image appears at once. The action is left null so afterAction runs only
        // once, with the final result.
        show(iv, url, null, null);
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                File file = fileCache.getFile(folderPath, fileName);
                Bitmap bmp = null;
                // A file from an earlier download avoids the network entirely.
                if (file.exists()) {
                    bmp = GetBitmapFromUri.getBitmapFromUri(Uri.fromFile(file), mContext, requiredSize);
                }
                if (bmp == null && url != null && url.length() > 0) {
                    Bitmap downloaded = GetBitmapFromUrl.getBitmapFromUrl(mContext, url);
                    // Decoding back from the saved file, rather than using the downloaded bitmap,
                    // applies the requiredSize reduction.
                    if (downloaded != null && FilesMkdir.mkdirsImagePathFile(downloaded, folderPath, fileName)) {
                        bmp = GetBitmapFromUri.getBitmapFromUri(Uri.fromFile(file), mContext, requiredSize);
                    }
                }
                if (bmp != null) {
                    // Only successes are cached, so a failed URL is tried again on the next
                    // request.
                    memoryCache.put(url, bmp);
                }
                // This runs even when bmp is null, so the default image stays and the action still
                // fires.
                show(iv, url, bmp, action);
            }
        });
    }

    private void show(final ImageView iv, final String url, final Bitmap bmp, final afterImageLoaded action) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String wanted = imageViews.get(iv);
                // For example, a recycled row first asked for A and then for B. When A's bitmap
                // arrives, wanted is B, and A is dropped. A view with no entry lets the result
                // through.
                if (wanted != null && !wanted.equals(url)) {
                    return;
                }
                if (bmp != null) {
                    iv.setImageBitmap(bmp);
                } else {
                    iv.setImageResource(defaultImageResId);
                }
                if (action != null) {
                    action.afterAction();
                }
            }
        });
    }

    /**
     * Only memory is cleared; files already saved stay on disk and are reused.
     */
    public void clearCache() {
        memoryCache.clear();
    }
}
