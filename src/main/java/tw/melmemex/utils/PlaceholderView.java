package tw.melmemex.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/** An empty grid cell around the real map tiles; draws nothing. */
public class PlaceholderView extends View {

  public PlaceholderView(Context context) {
    super(context);
    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas) {
  }
}
