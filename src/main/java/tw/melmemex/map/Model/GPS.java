/*
 * Builds a fixed 200-by-200 location marker view. It is a frame whose background is a rounded
 * drawable from resources, optionally recolored as a two-color gradient, with an image view
 * centered inside that shows the position bitmap. The public constructors funnel into the private
 * four-argument one, always with null colors, so for them the resource background stays as it is.
 * setEnableHeading later swaps the inner image between a built-in arrow and the bitmap kept from
 * construction.
 */
package tw.melmemex.map.Model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import tw.melmemex.map.R;

public class GPS extends FrameLayout {
  private ImageView arrowView = null;
  private boolean headingEnabled = false;
  private Bitmap gpsBitmap;
  private GPS(Context context, Bitmap gpsBitmap, String roundStartHexColorString, String roundEndHexColorString) {
    super(context);
    ViewGroup.LayoutParams arrowLayoutParams = new ViewGroup.LayoutParams(200, 200);
    this.setLayoutParams(arrowLayoutParams);

    FrameLayout.LayoutParams maskLayoutParams = new FrameLayout.LayoutParams(200, 200);
    maskLayoutParams.gravity = Gravity.CENTER;

    this.setBackgroundResource(R.drawable.gps_round_color);
    // Recoloring happens only when both colors are given. Color.parseColor throws on a string it
    // cannot parse, and the cast assumes the background resource inflates to a GradientDrawable.
    if(roundStartHexColorString != null && roundEndHexColorString != null) {
      GradientDrawable gradientDrawable = (GradientDrawable) this.getBackground();
      int roundStartColor = Color.parseColor(roundStartHexColorString);
      int roundEndColor = Color.parseColor(roundEndHexColorString);
      gradientDrawable.setColors(new int[]{roundStartColor, roundEndColor});
      this.setBackground(gradientDrawable);
    }

    arrowView = new ImageView(context);
    arrowView.setLayoutParams(maskLayoutParams);
    arrowView.setImageBitmap(gpsBitmap);
    // Kept so that turning heading off can put the original image back.
    this.gpsBitmap = gpsBitmap;
    this.addView(arrowView);

  }

  public GPS(Context context) {
    // Uses the bundled default bitmap and leaves the background colors untouched.
    this(context, R.drawable.perfect_map_gps, null);
  }
  public GPS(Context context, int resourceId) {
    this(context, BitmapFactory.decodeResource(context.getResources(), resourceId), null);
  }

  private GPS(Context context, int resourceId, String roundHexColorString) {
    this(context, BitmapFactory.decodeResource(context.getResources(), resourceId), roundHexColorString, roundHexColorString);
  }

  private GPS(Context context, Bitmap  gpsBitmap, String roundHexColorString) {
    this(context, gpsBitmap, roundHexColorString, roundHexColorString);
  }

  public void setEnableHeading(boolean enable) {
    // Repeated calls with the same value do nothing, so the image is reset only on a real change.
    if(headingEnabled != enable) {
      headingEnabled = enable;
      if(headingEnabled) {
        // Replaces whatever bitmap was given to the constructor; turning heading off restores it.
        arrowView.setImageResource(R.drawable.perfect_map_gps_arrow);
      } else {
        arrowView.setImageBitmap(gpsBitmap);
      }
    }

  }


}
