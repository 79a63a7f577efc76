/*
 * Contract for loading a bitmap from a path string, given an Android context.
 */
package tw.melmemex.utils;

import android.content.Context;
import android.graphics.Bitmap;

public interface BitmapLoader {

  Bitmap load(Context context, String path);
}
