/*
 * Turns MotionEvents into gesture state that the caller reads after each handleTouch: a drag
 * offset and a dragging flag for one finger, and a clamped scale, a rotation and a pinch center
 * for two. A pinch starts from the scale and rotation last pushed in through setScale and
 * setRotation, so its results are relative to the view's state when the second finger landed.
 */
package tw.melmemex.utils;

import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Follows one gesture on the map: a one-finger drag, or a two-finger pinch that scales and rotates.
 * The map view pushes its current scale and rotation in before every event.
 */
public class TouchHelper {

  /**
   * Pixels a finger must travel from its down point before moves count as a drag. A move of 6 by 8
   * is exactly 10, so it still does not count.
   */
  static final float TOUCH_SLOP = 10f;

  private boolean touchEnabled = true, scaleEnabled = true, rotateEnabled = true;
  private float maxScale = 1f;
  private float currentScale = 1f, currentRotation = 0f;
  private float baseScale = 1f, baseRotation = 0f;
  private float scale = 1f, rotation = 0f;
  private float startSpan, startAngle;
  private boolean dragging, pinching;
  private PointF touchPoint;
  private final PointF downPoint = new PointF(), lastPoint = new PointF();
  private final Point dragOffset = new Point();
  private final Point pinchCenter = new Point();

  public void setTouchEnabled(boolean enabled) {
    touchEnabled = enabled;
  }

  public void setScaleEnabled(boolean enabled) {
    scaleEnabled = enabled;
  }

  public void setMaxScale(float max) {
    maxScale = max;
  }

  public void setScale(float current) {
    currentScale = current;
  }

  public void setRotateEnabled(boolean enabled) {
    rotateEnabled = enabled;
  }

  public void setRotation(float degrees) {
    currentRotation = degrees;
  }

  public void handleTouch(MotionEvent event) {
    int action = event.getActionMasked();
    // This is handled before the touchEnabled check, so a gesture always ends cleanly even if
    // touch was switched off partway through.
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      touchPoint = new PointF(event.getX(), event.getY());
      dragging = false;
      pinching = false;
      return;
    }
    if (!touchEnabled) {
      return;
    }
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        touchPoint = new PointF(event.getX(), event.getY());
        downPoint.set(touchPoint);
        lastPoint.set(touchPoint);
        dragging = false;
        pinching = false;
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        if (event.getPointerCount() >= 2) {
          pinching = true;
          dragging = false;
          baseScale = scale = currentScale;
          baseRotation = rotation = currentRotation;
          startSpan = span(event);
          startAngle = angle(event);
          // Midpoint of the first two pointers, truncated to whole pixels, and fixed for the rest
          // of the pinch.
          pinchCenter.set((int) ((event.getX(0) + event.getX(1)) / 2), (int) ((event.getY(0) + event.getY(1)) / 2));
        }
        break;
      case MotionEvent.ACTION_MOVE:
        if (pinching && event.getPointerCount() >= 2) {
          if (scaleEnabled && startSpan > 0) {
            // The base scale times the ratio of the current span to the starting span, clamped to
            // 1..maxScale. With base 2 and a span growing from 100 to 150, the result is 3. The
            // startSpan check avoids dividing by zero when both fingers started on the same spot.
            scale = Math.max(1f, Math.min(maxScale, baseScale * span(event) / startSpan));
          }
          if (rotateEnabled) {
            rotation = baseRotation + angle(event) - startAngle;
          }
        } else if (!pinching) {
          PointF now = new PointF(event.getX(), event.getY());
          if (!dragging && distance(downPoint, now) > TOUCH_SLOP) {
            dragging = true;
          }
          // Movement since the previous event, with its sign reversed: a finger moving 5 px right
          // gives an x of -5. It is set on every move, even before the slop has been passed.
          dragOffset.set((int) (lastPoint.x - now.x), (int) (lastPoint.y - now.y));
          lastPoint.set(now);
          touchPoint = now;
        }
        break;
      case MotionEvent.ACTION_POINTER_UP:
        pinching = false;
        // the finger left down goes on from where it is, without a jump
        int stay = event.getActionIndex() == 0 ? 1 : 0;
        lastPoint.set(event.getX(stay), event.getY(stay));
        // Resetting the down point measures the slop again from here; dragging stays false, since
        // the pinch cleared it.
        downPoint.set(lastPoint);
        break;
    }
  }

  /**
   * The same Point is returned every time and overwritten by later events, so copy it to keep a
   * value.
   */
  public Point getPinchCenter() {
    return pinchCenter;
  }

  public boolean isDragging() {
    return dragging;
  }

  public Point getDragOffset() {
    return dragOffset;
  }

  public boolean isPinching() {
    return pinching;
  }

  /**
   * With scaling off, this is the scale captured at the last pinch start, or 1 before any pinch.
   */
  public float getScale() {
    return scaleEnabled ? scale : baseScale;
  }

  public float getRotation() {
    return rotateEnabled ? rotation : baseRotation;
  }

  public PointF getTouchPoint() {
    return touchPoint;
  }

  public double distance(PointF a, PointF b) {
    return Math.hypot(a.x - b.x, a.y - b.y);
  }

  private static float span(MotionEvent e) {
    return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
  }

  private static float angle(MotionEvent e) {
    // Degrees from -180 to 180 of the line from pointer 0 to pointer 1, computed with atan2.
    return (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
  }
}
