/*
 * Caches decoded bitmaps in three static maps, keyed by content URI, URL string and drawable
 * resource id, holding each bitmap through a SoftReference so the garbage collector can reclaim it
 * under memory pressure. Each img_catch overload returns the cached bitmap while its reference
 * still holds one, and otherwise decodes it through GetBitmapFromUri, GetBitmapFromUrl or the app
 * resources, stores the result and reads it back through the map. The maps are created on first
 * use. cleanAllImage empties all three, and cleanTempImage drops one URI entry.
 */
package com.melritix.android.si.enus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class GetRecyclableBitmap {
    public static final String TAG = "GetRecyclableBitmap";

    /**
     * Static and so shared by every caller in the process; each map stays null until the first
     * call that needs it.
     */
    public static HashMap<Uri, SoftReference<Bitmap>> mImageCacheUri;
    public static HashMap<String, SoftReference<Bitmap>> mImageCacheUrl;
    public static HashMap<Integer, SoftReference<Bitmap>> mImageCacheDrawable;

    MemoryCache memoryCache = new MemoryCache();
    FileCache fileCache;

    public static Bitmap img_catch(Context con, Uri uri) {
        BitmapFactory.Options bF = new BitmapFactory.Options();
        Bitmap bmp = null;
        bF.inScaled = false;
        bF.inPurgeable = true;
        if (mImageCacheUri == null) {
            mImageCacheUri = new HashMap<Uri, SoftReference<Bitmap>>();
        }
        // Here true means a live cached bitmap was found, so the decode below is skipped.
        boolean needLoadPhoto = false;
        bmp = getReferent(mImageCacheUri.get(uri));
        if (bmp != null) {
            needLoadPhoto = true;
        }

        if (!needLoadPhoto) {
            try {
                // A null result from the decoder is stored too, so the next call sees an empty
                // reference, treats it as a miss and tries again.
                mImageCacheUri.put(uri, new SoftReference<Bitmap>(GetBitmapFromUri.getBitmapFromUri(uri, con)));
                bmp = getReferent(mImageCacheUri.get(uri));
            } catch (OutOfMemoryError e) {

            }
        }

        return bmp;
    }

    /**
     * Shares the uri cache with the other uri method under a key that holds the requested size, so
     * each size is cached apart.
     */
    public static Bitmap img_catch(Context con, Uri uri , int requestWH) {
        BitmapFactory.Options bF = new BitmapFactory.Options();
        Bitmap bmp = null;
        bF.inScaled = false;
        bF.inPurgeable = true;
        if (mImageCacheUri == null) {
            mImageCacheUri = new HashMap<Uri, SoftReference<Bitmap>>();
        }
        boolean needLoadPhoto = false;
        // For example, an image URI with requestWH 300 is cached under the same URI with fragment
        // "size300", apart from its unsized entry.
        Uri key = uri.buildUpon().fragment("size" + requestWH).build();
        bmp = getReferent(mImageCacheUri.get(key));
        if (bmp != null) {
            needLoadPhoto = true;
        }

        if (!needLoadPhoto) {
            try {
                mImageCacheUri.put(key, new SoftReference<Bitmap>(GetBitmapFromUri.getBitmapFromUri(uri, con ,requestWH)));
                bmp = getReferent(mImageCacheUri.get(key));
            } catch (OutOfMemoryError e) {

            }
        }

        return bmp;
    }


    public static Bitmap img_catch(Context con, int imageResource) {
        BitmapFactory.Options bF = new BitmapFactory.Options();
        Bitmap bmp = null;
        bF.inScaled = false;
        bF.inPurgeable = true;
        if (mImageCacheDrawable == null) {
            mImageCacheDrawable = new HashMap<Integer, SoftReference<Bitmap>>();
        }
        boolean needLoadPhoto = false;
        bmp = getReferent(mImageCacheDrawable.get(imageResource));
        if (bmp != null) {
            needLoadPhoto = true;
        }
        if (!needLoadPhoto) {
            try {
                mImageCacheDrawable.put(imageResource, new SoftReference<Bitmap>(BitmapFactory.decodeResource(con.getResources(), imageResource)));
                bmp = getReferent(mImageCacheDrawable.get(imageResource));
            } catch (OutOfMemoryError e) {
            }
        }

        return bmp;
    }

    public static Bitmap img_catch(Context con, String url) {
        BitmapFactory.Options bF = new BitmapFactory.Options();
        Bitmap bmp = null;
        bF.inScaled = false;
        bF.inPurgeable = true;
        if (mImageCacheUrl == null) {
            mImageCacheUrl = new HashMap<String, SoftReference<Bitmap>>();
        }
        boolean needLoadPhoto = false;
        bmp = getReferent(mImageCacheUrl.get(url));
        if (bmp != null) {
            needLoadPhoto = true;
        }
        if (!needLoadPhoto) {
            // Whatever GetBitmapFromUrl returns is wrapped and stored; a null result leaves an
            // empty reference that the next call treats as a miss.
            mImageCacheUrl.put(url, new SoftReference<Bitmap>(GetBitmapFromUrl.getBitmapFromUrl(con, url)));
            bmp = getReferent(mImageCacheUrl.get(url));
        }

        return bmp;
    }

    /**
     * A missing key, a null map value and a reference already cleared by the garbage collector all
     * give null, so each counts as a cache miss.
     */
    private static Bitmap getReferent(SoftReference<Bitmap> ref) {
        return (ref == null) ? null : ref.get();
    }

    /**
     * Only references are dropped and no bitmap is recycled; the URI map is also set to null so
     * that the next URI call creates it anew, while the URL and drawable maps are emptied but
     * kept.
     */
    public static void cleanAllImage() {

        if (mImageCacheUri != null) {
            mImageCacheUri.clear();
        }

        mImageCacheUri = null;

        if (mImageCacheUrl != null) {
            mImageCacheUrl.clear();
        }

        if (mImageCacheDrawable != null) {
            mImageCacheDrawable.clear();
        }

    }

    /**
     * Does nothing if the uri cache was never created or was cleared by cleanAllImage.
     */
    public static void cleanTempImage(Uri uri) {
        if (mImageCacheUri != null && getReferent(mImageCacheUri.get(uri)) != null) {
            // Stores null instead of removing the key, which getReferent treats as a miss; entries
            // cached by the sized overload under fragment keys are left in place.
            mImageCacheUri.put(uri, null);
        }
    }
}
