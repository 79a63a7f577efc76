/*
 * Decodes images from content URIs at reduced size to limit memory. Each method first reads only
 * the image bounds, divides the longer side by a target length, and rounds the quotient down to a
 * power of two for inSampleSize. It then opens the URI a second time and decodes the pixels. The
 * two getBitmapFromUri variants differ in target (a fixed 480 or a caller's maxSize) and in pixel
 * format (ARGB_8888 or RGB_565). checkUriBitmapExist runs the same steps only to return a yes or
 * no, and failures give null or false rather than an exception.
 */
package com.melritix.android.si.enus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.InputStream;

public class GetBitmapFromUri {

    private static final String TAG = "GetBitmapFromUri";

    /**
     * Returns null when the bounds cannot be read, on any exception and on running out of memory;
     * the decoded longer side is only near 480, because sampling divides by powers of two.
     */
    public static Bitmap getBitmapFromUri(Uri uri, Context con) {
        Bitmap bm = null;
        try {
            InputStream mInputStream = con.getContentResolver().openInputStream(uri);
            BitmapFactory.Options only_bounds = new BitmapFactory.Options();
            only_bounds.inJustDecodeBounds = true;
            only_bounds.inDither = true;
            only_bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // With inJustDecodeBounds set, nothing is decoded into memory and only outWidth and
            // outHeight are filled; the stream is used up, so the URI is opened again before the
            // real decode.
            BitmapFactory.decodeStream(mInputStream, null, only_bounds);
            mInputStream.close();
            // BitmapFactory leaves the sizes at -1 when it cannot read the image header, for
            // example when the content is not an image.
            if ((only_bounds.outWidth == -1) || (only_bounds.outHeight == -1)) {
                bm = null;
            } else {
                // Longer side is sampled down towards this value
                int image_length_width_max_value = 480;
                int originalSize = (only_bounds.outHeight > only_bounds.outWidth) ? only_bounds.outHeight
                        : only_bounds.outWidth;
                // The division is on ints before widening, so 2000 / 480 gives 4, not 4.17, and
                // 900 / 480 gives 1, which decodes a 900-pixel image at full size.
                double ratio = (originalSize > image_length_width_max_value) ? (originalSize / image_length_width_max_value)
                        : 1.0;

                BitmapFactory.Options bitmap_options = new BitmapFactory.Options();
                // For example, a 3000-pixel side gives ratio 6, which is rounded down to a sample
                // size of 4 and decodes to 750 pixels.
                bitmap_options.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
                bitmap_options.inDither = true;
                bitmap_options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                mInputStream = con.getContentResolver().openInputStream(uri);
                bm = BitmapFactory.decodeStream(mInputStream, null, bitmap_options);
                mInputStream.close();
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            bm = null;
        } catch (OutOfMemoryError e) {
            bm = null;
        }

        return bm;
    }

    /**
     * Same steps with the caller's target; a maxSize of 0 throws ArithmeticException in the
     * integer division, which the catch turns into null.
     */
    public static Bitmap getBitmapFromUri(Uri uri, Context con, int maxSize) {
        Bitmap bm = null;
        try {
            InputStream mInputStream = con.getContentResolver().openInputStream(uri);
            BitmapFactory.Options only_bounds = new BitmapFactory.Options();
            only_bounds.inJustDecodeBounds = true;
            only_bounds.inDither = true;
            // RGB_565 uses two bytes per pixel instead of four and keeps no alpha, halving the
            // memory of the result.
            only_bounds.inPreferredConfig = Bitmap.Config.RGB_565;
            BitmapFactory.decodeStream(mInputStream, null, only_bounds);
            mInputStream.close();
            if ((only_bounds.outWidth == -1) || (only_bounds.outHeight == -1)) {
                bm = null;
            } else {
                // Longer side is sampled down towards this value
                int image_length_width_max_value = maxSize;
                int originalSize = (only_bounds.outHeight > only_bounds.outWidth) ? only_bounds.outHeight
                        : only_bounds.outWidth;
                double ratio = (originalSize > image_length_width_max_value) ? (originalSize / image_length_width_max_value)
                        : 1.0;

                BitmapFactory.Options bitmap_options = new BitmapFactory.Options();
                bitmap_options.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
                bitmap_options.inDither = true;
                bitmap_options.inPreferredConfig = Bitmap.Config.RGB_565;
                mInputStream = con.getContentResolver().openInputStream(uri);
                bm = BitmapFactory.decodeStream(mInputStream, null, bitmap_options);
                mInputStream.close();
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            bm = null;
        } catch (OutOfMemoryError e) {
            bm = null;
        }

        return bm;
    }

    /**
     * Floors the ratio and keeps its highest set bit: 6.0 gives 4, 3.0 gives 2, and anything below
     * 1 floors to 0 and gives 1.
     */
    private static int getPowerOfTwoForSampleRatio(double ratio) {
        int k = Integer.highestOneBit((int) Math.floor(ratio));
        if (k == 0)
            return 1;
        else
            return k;
    }

    /**
     * Returns true unless the bounds come back as -1 or an exception is thrown.
     */
    public static boolean checkUriBitmapExist(Uri uri, Context con) {
        boolean isPic = true;
        try {
            InputStream mInputStream = con.getContentResolver().openInputStream(uri);
            BitmapFactory.Options only_bounds = new BitmapFactory.Options();
            only_bounds.inJustDecodeBounds = true;
            only_bounds.inDither = true;
            only_bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
            BitmapFactory.decodeStream(mInputStream, null, only_bounds);
            mInputStream.close();
            if ((only_bounds.outWidth == -1) || (only_bounds.outHeight == -1)) {
                isPic = false;
            } else {
                // Longer side is sampled down towards this value
                int image_length_width_max_value = 720;
                int originalSize = (only_bounds.outHeight > only_bounds.outWidth) ? only_bounds.outHeight
                        : only_bounds.outWidth;
                double ratio = (originalSize > image_length_width_max_value) ? (originalSize / image_length_width_max_value)
                        : 1.0;

                BitmapFactory.Options bitmap_options = new BitmapFactory.Options();
                bitmap_options.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
                bitmap_options.inDither = true;
                bitmap_options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                mInputStream = con.getContentResolver().openInputStream(uri);
                // The decoded bitmap is not kept and its value does not change the result.
                BitmapFactory.decodeStream(mInputStream, null, bitmap_options);
                mInputStream.close();
            }
        } catch (Exception e) {
            Log.i(TAG, e.toString());
            isPic = false;
        }

        return isPic;
    }

}
