/*
 * Zooms and pans the image with one Matrix under MATRIX scale type. Pinch and double tap both go
 * through zoom, which clamps the total scale and scales around the touch point. Drags translate
 * the same matrix, but only while zoomed in and no pinch is running.
 */
package com.melritix.android.si.enus;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with a pinch or a double tap (1x to 4x) and pans with a drag.
 */
public class TouchImageView extends ImageView {

    /**
     * 1x is the unzoomed image; 4x is the largest zoom.
     */
    static final float MIN_SCALE = 1f, MAX_SCALE = 4f;

    final Matrix matrix = new Matrix();
    float scale = 1f;
    private final PointF last = new PointF();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // When zoomed, the factor MIN_SCALE / scale returns to 1x; for example, at 3x the
                // factor is 1/3. At 1x the image doubles.
                zoom(scale > MIN_SCALE ? MIN_SCALE / scale : 2f, e.getX(), e.getY());
                return true;
            }
        });
    }

    /** Multiplies the zoom by factor around (x, y), kept within MIN_SCALE..MAX_SCALE. */
    void zoom(float factor, float x, float y) {
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
        // The factor is recomputed from the clamped target. For example, at 3x a factor of 2
        // targets 6, is clamped to 4, and applies 4/3.
        factor = target / scale;
        scale = target;
        matrix.postScale(factor, factor, x, y);
        if (scale == MIN_SCALE) {
            // Resetting at 1x also clears any panning offset, so the image returns to its starting
            // place.
            matrix.reset();
        }
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event before the switch handles dragging.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning is skipped during a pinch and at 1x, so an unzoomed image cannot be
                // dragged off position.
                if (!scaleDetector.isInProgress() && scale > MIN_SCALE) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    setImageMatrix(matrix);
                }
                // last is updated even when no pan happens, so the next move starts from here
                // rather than jumping.
                last.set(event.getX(), event.getY());
                break;
        }
        // Returning true claims every gesture, so the later events of each touch keep arriving
        // here.
        return true;
    }
}
