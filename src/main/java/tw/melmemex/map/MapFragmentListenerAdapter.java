/*
 * Gives a base class that implements the five map listener interfaces with methods that only write
 * a log line naming the event and its arguments. A subclass can override just the callbacks it
 * needs and still get a log line for every other event.
 */
package tw.melmemex.map;

import android.graphics.PointF;

import tw.melmemex.map.Data.Facility;
import tw.melmemex.utils.Logger;

public abstract class MapFragmentListenerAdapter implements Listener.OnFacilityClickListener,
        Listener.OnMapClickListener,
        Listener.OnMapZoomListener,
        Listener.OnUserTrackingModeListener,
        Listener.SetupMapCallBack {

    /**
     * The tag comes from this base class's simple name, so events handled by any subclass are
     * logged under the same tag.
     */
    private final String TAG = MapFragmentListenerAdapter.class.getSimpleName();


    @Override
    public void setupMapCallBack(Response response) {

        // The status is read through toString, so a response with a null status throws here before
        // anything is logged.
        Logger.log(TAG, "setupMapCallBack (" + response.status.toString() + "," + response.responseCode + ")");
    }

    @Override
    public void onFacilityClick(Facility facility) {

        // The facility name comes from getName, so a null facility throws instead of being logged.
        Logger.log(TAG, "onFacilityClick (" + facility.getName() + ")");
    }

    @Override
    public void onFacilityLongPress(Facility facility) {

        Logger.log(TAG, "onFacilityLongPress (" + facility.getName() + ")");
    }

    @Override
    public void onMapClick(PointF point) {

        Logger.log(TAG, "onMapClick (" + point.x + "," + point.y + ")");
    }

    @Override
    public void onMapDoubleClick(PointF point) {
        Logger.log(TAG, "onMapDoubleClick (" + point.x + "," + point.y + ")");
    }

    @Override
    public void onMapLongPress(PointF point) {
        Logger.log(TAG, "onMapLongPress (" + point.x + "," + point.y + ")");
    }

    @Override
    public void onMapZoom(float scale, float rotateAngle) {

        Logger.log(TAG, "onMapZoom (" + scale + "," + rotateAngle + ")");
    }

    @Override
    public void onUserTrackingMode(MapFragment.UserTrackingMode userTrackingMode) {
        Logger.log(TAG, "onUserTrackingMode (" + userTrackingMode.name() + ")");
    }
}
