package com.melritix.android.si.enus;

import android.content.Context;
import android.util.DisplayMetrics;

public class BitmapUtils {

    public static float convertDpToPixel(Context c, float dp) {
        return dp * c.getResources().getDisplayMetrics().density;
    }

    /**
     * Side of one cell of a three-column grid across the screen width, in pixels.
     */
    public static int getGridItemSize(Context c) {
        DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        return metrics.widthPixels / 3;
    }
}
