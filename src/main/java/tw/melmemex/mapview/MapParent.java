package tw.melmemex.mapview;

import android.content.Context;
import android.widget.FrameLayout;

/** The pannable, zoomable frame holding the map's layers; tells its listener its bounds after each layout. */
public class MapParent extends FrameLayout implements MapContainer {

  public interface MapParentListener {
    void onMapLayout(int l, int t, int r, int b);
  }

  private final MapParentListener listener;

  public MapParent(Context context, MapParentListener listener) {
    super(context);
    this.listener = listener;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    if (listener != null) {
      listener.onMapLayout(l, t, r, b);
    }
  }
}
