/*
 * Positions marker views on a layer that can be rotated. addMarker attaches a marker's view at
 * once but waits for the first global layout to apply its size, position, pivot and the current
 * rotation, and only then records the marker. updateMarker accepts only recorded markers, while
 * removeMarker and clearMarkers drop both views and records. The markers list and the rotation
 * angle are the state that these calls and the pending layout callbacks share.
 */
package tw.melmemex.mapview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import tw.melmemex.map.Model.Marker;

/**
 * Marker layer, aka Icon layer
 */
public class MarkerLayer extends RelativeLayout {

    /**
     * Holds only markers whose first layout ran while their view was still in this layer;
     * getMarkers hands out this same list, so a caller's edits change the layer's state.
     */
    private List<Marker> markers = new ArrayList<>();

    /**
     * The last angle given to rotateMarkers; markers laid out later start at this angle.
     */
    private float rotation = 0.0f;

    public MarkerLayer(Context context) {
        super(context);
    }

    public void addMarker(@NonNull final Marker marker) {
        // A second call made before the first layout finishes finds the view already added and
        // does nothing.
        if (marker != null && !markers.contains(marker) && marker.getView().getParent() == null) {
            marker.getView().getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            marker.getView().setRotation(rotation);

                            marker.getView().getLayoutParams().width = marker.getParams().width;
                            marker.getView().getLayoutParams().height = marker.getParams().height;
                            // Example: pointF.x 100, anchorX -0.5 and width 40 give x = 100 - 20 =
                            // 80, which centres the view on the point; pivotX is then 20, so
                            // rotation turns the view about that same point.
                            marker.getView().setX(marker.getParams().pointF.x + marker.getParams().anchorX * marker.getView().getWidth());
                            marker.getView().setY(marker.getParams().pointF.y + marker.getParams().anchorY * marker.getView().getHeight());
                            marker.getView().setPivotX(-marker.getParams().anchorX * marker.getView().getWidth());
                            marker.getView().setPivotY(-marker.getParams().anchorY * marker.getView().getHeight());

                            // Removing the listener makes this setup run once per add, not on
                            // every later layout.
                            marker.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            // The marker is recorded only here, so update calls made before the
                            // first layout are rejected; one removed before it stays out.
                            if (marker.getView().getParent() == MarkerLayer.this) markers.add(marker);
                        }
                    });
            addView(marker.getView());
        } else if (markers.contains(marker)) {
            throw new RuntimeException("Marker has already added");
        }
    }

    public void updateMarker(@NonNull Marker marker, @NonNull Marker.MarkerParams params) {
        if (marker != null && markers.contains(marker)) {
            marker.setParams(params);

            // Update size, x y and pivot
            marker.getView().setLayoutParams(
                    new RelativeLayout.LayoutParams(marker.getParams().width, marker.getParams().height));
            // getWidth and getHeight still report the size from the last layout, because the new
            // layout params take effect only at the next layout pass.
            marker.getView().setX(marker.getParams().pointF.x + marker.getParams().anchorX * marker.getView().getWidth());
            marker.getView().setY(marker.getParams().pointF.y + marker.getParams().anchorY * marker.getView().getHeight());
            marker.getView().setPivotX(-marker.getParams().anchorX * marker.getView().getWidth());
            marker.getView().setPivotY(-marker.getParams().anchorY * marker.getView().getHeight());

        } else if (!markers.contains(marker)) {
            throw new RuntimeException("Marker has not been added");
        }
    }

    public void removeMarker(@NonNull Marker marker) {
        // A marker still waiting for its first layout is removed too.
        if (marker != null) {
            removeView(marker.getView());
            markers.remove(marker);
        }
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    /**
     * Only recorded markers are removed. A marker still waiting for its first layout keeps its
     * view here and is recorded once that layout runs.
     */
    public void clearMarkers() {
        for (Marker marker: markers) {
            removeView(marker.getView());
        }
        markers.clear();
    }

    /**
     * The angle is absolute and replaces the earlier one; markers still waiting for their first
     * layout get it through the rotation field.
     */
    public void rotateMarkers(float degree) {
        rotation = degree;
        for (Marker marker: markers) {
            marker.getView().setRotation(degree);
        }
    }
}
