/*
 * Groups the callback interfaces the map package uses to report map setup results, zoom and
 * rotation changes, taps and presses on the map or on a facility, and changes of user tracking
 * mode.
 */
package tw.melmemex.map;

import android.graphics.PointF;

import tw.melmemex.map.Data.Facility;

class Listener {
    interface SetupMapCallBack {
        void setupMapCallBack(Response response);
    }

    interface OnMapZoomListener {
        void onMapZoom(float currentRotation, float currentScale);
    }

    interface OnMapClickListener {
        void onMapClick(PointF mapPoint);

        void onMapLongPress(PointF mapPoint);

        void onMapDoubleClick(PointF mapPoint);
    }

    interface OnFacilityClickListener {
        void onFacilityClick(Facility facility);

        void onFacilityLongPress(Facility facility);
    }

    interface OnUserTrackingModeListener {
        void onUserTrackingMode(MapFragment.UserTrackingMode userTrackingMode);
    }
}
