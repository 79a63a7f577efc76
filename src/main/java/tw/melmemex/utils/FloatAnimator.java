/*
 * Animates a single float from its current value to a target over a duration, reporting each step
 * and the end to a listener on the main thread. The stored value is updated inside the animator's
 * update callback. As a result, getValue reflects progress, and the next animateTo starts from
 * wherever the last one stopped. setValue moves the start point without animating.
 */
package tw.melmemex.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class FloatAnimator {

  private ObjectAnimator animator;
  private float value;
  /**
   * Shared by all instances, created by the first constructor call, and used to post listener
   * calls onto the main looper.
   */
  private static Handler mainHandler;

  public interface ValueListener {
    void onUpdate(float value);
    void onEnd();
  }

  public FloatAnimator(float initValue) {
    this.value = initValue;
    if(mainHandler == null) {
      mainHandler = new Handler(Looper.getMainLooper());
    }
  }

  public void animateTo(View view, float val, long duration, final ValueListener listener) {
    Logger.log(FloatAnimator.class.getSimpleName(),
      "anim start value: " + value);
    final float startVal = value;
    final float deltaVal = val - value;
    // The animator itself only runs a fraction from 0 to 1; the real value is derived from that
    // fraction below.
    animator  = ObjectAnimator.ofFloat(view, "", 0, 1);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        float percent = (float) animation.getAnimatedValue();
        // Linear interpolation: going from 10 toward 30, a fraction of 0.25 gives 10 + 20 × 0.25 =
        // 15.
        value = startVal + (deltaVal*percent);
        if(listener != null) {
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              // Reads the field when the post runs, so it may see a later value than the one
              // computed in this update.
              listener.onUpdate(value);
              Logger.log(FloatAnimator.class.getSimpleName(),
                "anim update value: " + value);
            }
          });
        }
      }
    });
    animator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        if(listener != null) {
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              // onAnimationEnd also fires after cancel, so the listener's onEnd is called for
              // canceled animations too.
              listener.onEnd();
            }
          });
        }
      }
    });
    animator.setDuration(duration);
    animator.start();
  }

  public void setValue(float value) {
    this.value = value;
  }

  public boolean isAnimating() {
    return (animator != null && animator.isRunning());
  }
  public void cancel() {
      if(animator!= null) {
        animator.cancel();
      }
    }

  public float getValue() {
    return this.value;
  }

}
