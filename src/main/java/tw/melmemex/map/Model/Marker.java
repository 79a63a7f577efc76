/*
 * Pairs a caller's view with placement data: a point, a size and anchor fractions. The view's
 * layout size is set once, from those params, when the marker is built.
 */
package tw.melmemex.map.Model;

import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

public class Marker {

  private View view;
  private MarkerParams params;
  public static class MarkerParams {
    public int width;
    public int height;
    public float anchorX;
    public float anchorY;
    /**
     * Required; every constructor path rejects null here.
     */
    public PointF pointF;

    public MarkerParams(PointF pointF) {
      // Defaults: the size wraps the view's content and both anchors are 0.
      this(pointF, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public MarkerParams(PointF pointF, int width, int height) {
      this(pointF, width, height, 0f, 0f);
    }

    public MarkerParams(PointF pointF, int width, int height, float anchorX, float anchorY) {
      if(pointF == null) {
        throw new NullPointerException("PointF is null");
      }
      this.pointF = pointF;
      this.width = width;
      this.height = height;
      this.anchorX = anchorX;
      this.anchorY = anchorY;
    }
  }


  public Marker(@NonNull View view, @NonNull MarkerParams params) {
    if(view == null || params == null) {
      throw new NullPointerException("Have null parameter");
    }
    this.view = view;
    this.params = params;
    // Only the constructor applies width and height to the view. A later setParams stores the new
    // params without touching the view's layout.
    view.setLayoutParams(new ViewGroup.LayoutParams(params.width, params.height));
  }

  public View getView() {
    return view;
  }

  public MarkerParams getParams() {
    return params;
  }

  public void setParams(MarkerParams params) {
    if(params == null) {
      throw new NullPointerException("MarkerParams is null");
    }
    this.params = params;
  }
}
