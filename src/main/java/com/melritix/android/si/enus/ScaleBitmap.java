/*
 * Scales bitmaps by one factor on both axes through a Matrix, either to fit inside a box while
 * keeping the aspect ratio or toward a target size. Each method returns a new bitmap from
 * Bitmap.createBitmap with filtering on.
 */
package com.melritix.android.si.enus;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ScaleBitmap {

	/**
	 * maxHeight comes before maxWidth. A bitmap smaller than the box on both sides keeps scale 1;
	 * otherwise the smaller of the two ratios is used, so the result fits and is never enlarged.
	 * Example: 400x200 in 150x150 gives ratios 0.375 and 0.75, so scale 0.375 and a 150x75 result.
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int maxHeight, int maxWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scale = 1;
		if (width < maxWidth && height < maxHeight) {
			scale = 1;
		} else if (width > maxWidth && height < maxHeight) {
			scale = ((float) maxWidth) / width;
		} else if (width < maxWidth && height > maxHeight) {
			scale = ((float) maxHeight) / height;
		} else {
			if (((float) maxWidth / width) > ((float) maxHeight / height)) {
				scale = ((float) maxHeight) / height;
			} else {
				scale = ((float) maxWidth) / width;
			}
		}

		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		return resizedBitmap;
	}

	/**
	 * Same rule as getResizedBitmap with a fixed 150x150 box.
	 */
	public static Bitmap getMediumResizedBitmap(Bitmap bm) {
		int maxHeight = 150;
		int maxWidth = 150;
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scale = 1;
		if (width < maxWidth && height < maxHeight) {
			scale = 1;
		} else if (width > maxWidth && height < maxHeight) {
			scale = ((float) maxWidth) / width;
		} else if (width < maxWidth && height > maxHeight) {
			scale = ((float) maxHeight) / height;
		} else {
			if (((float) maxWidth / width) > ((float) maxHeight / height)) {
				scale = ((float) maxHeight) / height;
			} else {
				scale = ((float) maxWidth) / width;
			}
		}

		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		return resizedBitmap;
	}

	/**
	 * Same rule with a fixed 30x30 box.
	 */
	public static Bitmap getSmallResizedBitmap(Bitmap bm) {
		int maxHeight = 30;
		int maxWidth = 30;
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scale = 1;
		if (width < maxWidth && height < maxHeight) {
			scale = 1;
		} else if (width > maxWidth && height < maxHeight) {
			scale = ((float) maxWidth) / width;
		} else if (width < maxWidth && height > maxHeight) {
			scale = ((float) maxHeight) / height;
		} else {
			if (((float) maxWidth / width) > ((float) maxHeight / height)) {
				scale = ((float) maxHeight) / height;
			} else {
				scale = ((float) maxWidth) / width;
			}
		}

		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		return resizedBitmap;
	}

	/**
	 * Uses the smaller ratio with no cap at 1, so small bitmaps are enlarged: 50x100 into 200x200
	 * gives ratios 4 and 2, scale 2, and a 100x200 result.
	 */
	public static Bitmap getTargetSizeBitmap(Bitmap bm, double targetWidth, double targetHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		double scale;
		if ((targetWidth) / width > (targetHeight) / height) {
			scale = targetHeight / height;
		} else {
			scale = targetWidth / width;
		}
		Matrix matrix = new Matrix();
		matrix.postScale((float) scale, (float) scale);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		return resizedBitmap;
	}
}
