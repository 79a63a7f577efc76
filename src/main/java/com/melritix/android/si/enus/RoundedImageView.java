/*
 * Clips every draw to a rounded rectangle rebuilt from the current size and radius, then lets
 * ImageView draw inside that clip.
 */
package com.melritix.android.si.enus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView clipped to rounded corners; a radius as large as the view makes a circle.
 */
public class RoundedImageView extends ImageView {

    private float cornerRadius;
    private final Path clip = new Path();
    private final RectF bounds = new RectF();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        // The radius is capped at half the shorter side. For example, a 100×60 view with radius 50
        // uses 30, which rounds both short ends fully.
        float r = Math.min(cornerRadius, Math.min(getWidth(), getHeight()) / 2f);
        clip.reset();
        clip.addRoundRect(bounds, r, r, Path.Direction.CW);
        // Saving and restoring keeps the clip limited to this image drawing and away from anything
        // drawn later.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
