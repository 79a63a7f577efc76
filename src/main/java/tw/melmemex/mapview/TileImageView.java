package tw.melmemex.mapview;

import android.content.Context;
import android.widget.ImageView;

/** A map tile that tells its listener when it has been laid out, so its bitmap loads then. */
public class TileImageView extends ImageView {

  public interface LayoutListener {
    void onLayout(ImageView v, boolean changed, int l, int t, int r, int b);
  }

  private final LayoutListener listener;

  public TileImageView(Context context, LayoutListener listener) {
    super(context);
    this.listener = listener;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    if (listener != null) {
      listener.onLayout(this, changed, l, t, r, b);
    }
  }
}
