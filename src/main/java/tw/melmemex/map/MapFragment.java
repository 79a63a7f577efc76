/*
 * Shows one building floor in a MapView and drives it from outside. setupMap stores a MapLoader,
 * which runs on the main thread once both the call and the activity exist. The loader checks the
 * downloaded building directory, reads floor size and north angle from the database, builds the
 * MapView and reports Ready or an error through setupMapCallBack. After that the public methods
 * pass zoom, rotation, centring, markers, routes and facilities to the MapView, and each does
 * nothing while no MapView exists. A GPS marker follows each new Position with animated moves, and
 * reloadHeading turns compass degrees into a rotation of the marker and, in FollowWithHeading
 * mode, of the map; the headingAnimator value, trackingMode, currentPosition and floor are the
 * state these paths share.
 */
package tw.melmemex.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tw.melmemex.mapview.MapView;
import tw.melmemex.map.Data.Facility;
import tw.melmemex.map.Data.Floor;
import tw.melmemex.map.Data.Language;
import tw.melmemex.map.Data.Position;
import tw.melmemex.map.Data.RoutePoint;
import tw.melmemex.map.Model.GPS;
import tw.melmemex.map.Model.Marker;
import tw.melmemex.utils.FloatAnimator;
import tw.melmemex.utils.MapDatabase;
import tw.melmemex.utils.Utils;
import tw.melmemex.utils.fragment.BaseFragment;

/**
 * Receives memory-trim callbacks as ComponentCallbacks2, so it can recycle map bitmaps, and
 * receives gestures and zoom events from its MapView as MapListener.
 */
public class MapFragment extends BaseFragment implements ComponentCallbacks2, MapView.MapListener {
    private Context context;
    private MapView mapView;
    /**
     * Map size in pixels, read from the floor table by MapLoader; both stay 0 until a load
     * succeeds, and their halves are the default pivot for setScale and setRotation.
     */
    private int mapWidth, mapHeight;

    /**
     * Null whenever no position is shown; child 0 of this view is counter-scaled against the map
     * scale on every zoom.
     */
    private GPS positionMarker;
    private List<Facility> facilities;

    /**
     * Pending loader: set by setupMap and cleared at the end of its run, so whichever of setupMap
     * and onActivityCreated comes second posts it.
     */
    private MapLoader loadTask;
    private boolean activityCreated = false;

    /**
     * Animated copy of the shown position; the position animator rewrites its point and radius on
     * each frame, and reloadHeading uses it as the rotation pivot.
     */
    private Position currentPosition;
    private Floor floor = null;
    private Language language;
    private MapFragmentListenerAdapter listener;

    /**
     * Set by updateDisplayRotation to 0, -90, 180 or 90 from the screen rotation, and subtracted
     * in reloadHeading.
     */
    private float displayRotation = 0; // display current rotation angle
    /**
     * Degrees taken from the floor's dblNorth column; only meaningful when the loader also turned
     * headingEnabled on.
     */
    private float northAngle = 0; // map north angle
    private boolean headingEnabled = false;

    private ObjectAnimator positionAnimator = null;
    private ObjectAnimator centerAnimator = null;
    /**
     * Its value holds the last heading applied to the marker and map, and the next heading
     * animation starts from it; alignHeadingTo and alignHeadingToMap shift it by whole turns
     * before animating.
     */
    private FloatAnimator headingAnimator = new FloatAnimator(0);
    private FloatAnimator scaleAnimator = new FloatAnimator(1.0f);
    private FloatAnimator rotationAnimator = new FloatAnimator(0);

    private MapFragment.UserTrackingMode trackingMode = UserTrackingMode.None;

    /**
     * Main-thread handler; the loader, delayed double-click callbacks and setup responses are all
     * posted here so they run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for creating the GPS marker, reading display density in drawPath and registering
        // component callbacks.
        this.context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_fragment, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activityCreated = true;
        // setupMap called before the activity existed left its loader waiting here; the loader
        // needs getView(), so it must not run earlier.
        if (loadTask != null) {
            handler.post(loadTask);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen may have turned while paused, so the rotation used by reloadHeading is
        // refreshed.
        updateDisplayRotation();

        if (context != null) {
            // Paired with the unregister in onPause, so trim callbacks arrive only while resumed.
            context.registerComponentCallbacks(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the marker also clears currentPosition, so the first position after resume
        // creates a fresh marker instead of animating from a stale one.
        removePositionPoint();

        if (mapView != null) {
            mapView.recycle();
        }
        if (context != null) {
            context.unregisterComponentCallbacks(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseMap();
    }

    @Override
    public void onTrimMemory(int i) {
        // Only the running-state trim levels recycle the map; other levels fall through the switch
        // and change nothing.
        switch (i) {
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
                if (mapView != null) {
                    mapView.recycle();
                }
                break;
        }
    }

    @Override
    public void onTouch(MotionEvent motionEvent) {
        // A touch ends tracking only while a gesture is in progress and tracking is on, and then
        // also stops a heading animation so it cannot rotate the map against the user's hand.
        if (trackingMode != UserTrackingMode.None && mapView != null) {
            // interrupt tracking mode and animation if user start to touch
            if (mapView.isGesturing()) {
                setUserTrackingMode(UserTrackingMode.None);
                if (headingAnimator != null && headingAnimator.isAnimating()) {
                    headingAnimator.cancel();
                }
            }
        }
    }

    @Override
    public void onMapClick(PointF mapPoint) {
        if (listener != null) {
            listener.onMapClick(mapPoint);
        }
    }

    @Override
    public void onMapDoubleClick(final PointF mapPoint) {
        if (mapView != null) {
            // Each double tap zooms 1.5 times, is capped at the maximum, and from exactly the
            // maximum goes back to 1. With max 4: 2 gives 3, 3 gives 4.5 capped to 4, and 4 resets
            // to 1. The cap makes the exact-equality test reachable.
            float newScale = mapView.getMapScale() * 1.5f;
            if (mapView.getMapScale() == mapView.getMaxScale()) {
                newScale = 1;
            } else if (newScale > mapView.getMaxScale()) {
                newScale = mapView.getMaxScale();
            }
            setScale(newScale, mapPoint, 500L);
            if (listener != null) {
                // The listener hears of the double click after the same 500 ms the zoom animation
                // takes, so it sees the new scale.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        listener.onMapDoubleClick(mapPoint);
                    }
                }, 500L);
            }
        }
    }

    @Override
    public void onMapLongPress(PointF mapPoint) {
        if (listener != null) {
            listener.onMapLongPress(mapPoint);
        }
    }

    @Override
    public void onMapZoomByTouch(float scale, float rotate) {
        if (positionMarker != null) {
            // The inner view gets 1 / scale^0.3 divided by the outer radius scale, so the radius
            // scale cancels for the child and its size depends only on map scale. Example: map
            // scale 8 gives 8^0.3 ≈ 1.866; with outer scale 0.5 the child scale is 1 / 1.866 / 0.5
            // ≈ 1.07.
            positionMarker.getChildAt(0).setScaleX((float) (1/Math.pow(scale, 0.3)/positionMarker.getScaleX()));
            positionMarker.getChildAt(0).setScaleY((float) (1/Math.pow(scale, 0.3)/positionMarker.getScaleY()));
        }
        if (listener != null) {
            listener.onMapZoom(scale, rotate);
        }
    }

    @Override
    public void onMapZoomByCode(float scale, float rotate) {
        // Same counter-scaling as the touch path, so zooms started by code keep the marker's inner
        // view consistent too.
        if (positionMarker != null) {
            positionMarker.getChildAt(0).setScaleX((float) (1/Math.pow(scale, 0.3)/positionMarker.getScaleX()));
            positionMarker.getChildAt(0).setScaleY((float) (1/Math.pow(scale, 0.3)/positionMarker.getScaleY()));
        }
        if (listener != null) {
            listener.onMapZoom(scale, rotate);
        }
    }

    @Override
    public void onMapOutOfBounds(PointF containerPoint) {
        // A point reported out of bounds is recentred over 500 ms.
        moveToCenter(containerPoint, 500L);
    }

    /**
     * add listener, read floor data. Decode base image file, create a MapView object, add it to fragment,
     * update information on MapView.
     * Note: this method should be called first.
     * @param context the Activity(parent) which will have this MapFragment
     * @param floor floor
     * @param listenerAdapter the object extends MapFragmentListenerAdapter interface
     */
    public void setupMap(@NonNull Context context, @NonNull Floor floor, @NonNull Language language, @NonNull MapFragmentListenerAdapter listenerAdapter) {
        // Clears the old marker, position and markers before the new loader is made; the MapLoader
        // constructor throws NullPointerException on any null argument, so a bad call throws here
        // and posts nothing.
        releaseMap();
        loadTask = new MapLoader(context, floor, language, listenerAdapter);
        // If the activity is not created yet, onActivityCreated posts the stored loader instead.
        if (activityCreated) {
            handler.post(loadTask);
        }
    }

    /**
     * set enable scale or not
     * @param enable scale
     */
    public void setScaleEnable(boolean enable) {
        if (mapView != null) {
            mapView.setMapScaleEnable(enable);
        }
    }

    /**
     * set maximum map scale
     * @param scale map scale
     */
    public void setMaxScale(float scale) {
        if (mapView != null) {
            mapView.setMaxScale(scale);
        }
    }

    /**
     * get maximum map scale
     * @return maximum map scale
     */
    public float getMaxScale() {
        // Falls back to 1 while there is no map, matching getScale.
        return (mapView != null) ? mapView.getMaxScale() : 1;
    }

    /**
     * zoom map
     * @param scale scale
     */
    public void setScale(float scale) {
        // Pivots on the map-size centre using integer division, so a width of 1001 gives x = 500.
        setScale(scale, new PointF(mapWidth/2, mapHeight/2), 0);
    }

    /**
     * zoom map
     * @param scale target scale
     * @param focus pivot point
     * @param animDuration duration
     */
    public void setScale(float scale, PointF focus, long animDuration) {
        if (mapView != null) {
            if (focus == null) {
                focus = new PointF(mapWidth/2, mapHeight/2);
            }
            // A running zoom is cancelled and the new one starts from the current scale, so
            // repeated calls never jump back to an old animation value.
            if (scaleAnimator.isAnimating()) {
                scaleAnimator.cancel();
            }
            scaleAnimator.setValue(mapView.getMapScale());
            final PointF finalPivotXY = focus;
            scaleAnimator.animateTo(mapView, scale, animDuration, new FloatAnimator.ValueListener() {
                @Override
                public void onUpdate(float floatValue) {
                    if (mapView != null) {
                        // Touch is disabled on each frame and re-enabled in onEnd, so gestures
                        // cannot fight the animated zoom.
                        mapView.setCanTouch(false);
                        mapView.zoomAt(floatValue, finalPivotXY);
                    }
                }

                @Override
                public void onEnd() {
                    if (mapView != null) {
                        mapView.setCanTouch(true);
                    }
                }
            });
        }
    }

    /**
     * get current map scale
     * @return current map scale
     */
    public float getScale() {
        return (mapView != null) ? mapView.getMapScale() : 1;
    }

    /**
     * set enable rotate or not
     * @param enable rotate
     */
    public void setRotateEnable(boolean enable) {
        if (mapView != null) {
            mapView.setMapRotateEnable(enable);
        }
    }

    /**
     * set map rotation
     * @param rotation degree
     */
    public void setRotation(float rotation) {
        setRotation(rotation, new PointF(mapWidth/2, mapHeight/2), 0);
    }

    /**
     * set map rotation
     * @param rotation degree
     * @param pivotXY pivot map coordinates (x, y) as unit
     * @param animDuration duration
     */
    public void setRotation(float rotation, PointF pivotXY, long animDuration) {
        if (mapView != null) {
            if (pivotXY == null) {
                pivotXY = new PointF(mapWidth/2, mapHeight/2);
            }
            // Like setScale, a running rotation is cancelled and the new one starts from the
            // current map rotation.
            if (rotationAnimator.isAnimating()) {
                rotationAnimator.cancel();
            }
            rotationAnimator.setValue(mapView.getMapRotation());
            final PointF finalPivotXY = pivotXY;
            rotationAnimator.animateTo(mapView, rotation, animDuration, new FloatAnimator.ValueListener() {
                @Override
                public void onUpdate(float floatValue) {
                    if (mapView != null) {
                        // Touch stays disabled on every frame and is restored in onEnd.
                        mapView.setCanTouch(false);
                        mapView.rotateTo(floatValue, finalPivotXY);
                    }
                }

                @Override
                public void onEnd() {
                    if (mapView != null) {
                        mapView.setCanTouch(true);
                    }
                }
            });
        }
    }

    /**
     * get current map rotation
     * @return map rotation
     */
    public float getRotation() {
        return (mapView != null) ? mapView.getMapRotation() : 0;
    }

    /**
     * add marker
     * @param marker marker object
     */
    public void addMarker(@NonNull Marker marker) {
        if (mapView != null) {
            mapView.addMarker(marker);
        }
    }

    /**
     * update marker
     * @param marker marker object
     * @param markerParams parameter
     */
    public void updateMarkerParams(@NonNull Marker marker, @NonNull Marker.MarkerParams markerParams) {
        // A null params object is ignored even though the parameter is annotated non-null.
        if (mapView != null && markerParams != null) {
            mapView.addMarkerWithParams(marker, markerParams);
        }
    }

    /**
     * remove marker
     * @param marker marker
     */
    public void removeMarker(@NonNull Marker marker) {
        if (mapView != null) {
            mapView.removeMarker(marker);
        }
    }

    /**
     * get marker list
     * @return marker list
     */
    public List<Marker> getMarkerList() {
        // With no map an empty new list is returned, so changes to it affect nothing.
        return (mapView != null) ? mapView.getMarkerList() : new ArrayList<Marker>();
    }

    /**
     * remove all markers
     */
    public void removeAllMarkers() {
        if (mapView != null) {
            mapView.clearMarkers();
        }
    }

    /**
     * move map to center
     * @param mapPoint center (map coordinates)
     */
    public void moveToCenter(PointF mapPoint) {
        moveToCenter(mapPoint, 0);
    }

    /**
     * move map to center
     * @param mapPoint center (map coordinates)
     * @param animDuration duration
     */
    public void moveToCenter(PointF mapPoint, long animDuration) {
        if (mapView != null && mapPoint != null) {
            // The start is the map point under the view centre; getView() must exist, so this is
            // valid only after the view is created.
            final PointF startValue = coorTrans_container2map(new PointF(getView().getWidth()/2, getView().getHeight()/2));
            // Example: start (100, 100) and target (300, 50) give deltas (200, -50); at fraction
            // 0.25 the map centres on (150, 87.5).
            final float deltaValueX = mapPoint.x - startValue.x;
            final float deltaValueY = mapPoint.y - startValue.y;
            // a centring still running gives way to this one
            if (centerAnimator != null) centerAnimator.cancel();
            // As with the position animator, the empty property makes this a plain 0..1 fraction
            // that the update listener turns into a centre point.
            centerAnimator = ObjectAnimator.ofFloat(mapView, "", 0, 1);
            centerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    if (mapView != null) {
                        float percent = (Float) valueAnimator.getAnimatedValue();
                        float valueX = startValue.x + deltaValueX * percent;
                        float valueY = startValue.y + deltaValueY * percent;
                        mapView.setCanTouch(false);
                        mapView.moveToMapPoint(new PointF(valueX, valueY));
                    }
                }
            });
            centerAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (mapView != null) {
                        // Touch comes back only when the centring ends.
                        mapView.setCanTouch(true);
                    }
                }
            });
            // A duration of 0 moves in one frame, which is what the one-argument overload relies
            // on.
            centerAnimator.setDuration(animDuration);
            centerAnimator.start();
        }
    }

    /**
     * draw path on map as a line
     * @param routePointList path points
     */
    public void drawPath(List<RoutePoint> routePointList) {
        // Defaults to a red line.
        drawPath(routePointList, "#FF0000");
    }

    /**
     * draw path on map as a line
     * @param routePointList route(path) points
     * @param color line color (ex. #FF0000)
     */
    public void drawPath(List<RoutePoint> routePointList, String color) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor(color));
        // 5 dp in pixels: at density 2 the stroke is 10 px.
        paint.setStrokeWidth(5f * context.getResources().getDisplayMetrics().density); // 5 dp
        paint.setAntiAlias(true);

        drawPath(routePointList, paint);
    }

    /**
     * draw path on map as a line
     * @param routePointList route(path) points
     * @param paint paint
     */
    public void drawPath(List<RoutePoint> routePointList, Paint paint) {
        if (mapView != null) {
            // Works on a copy, so the caller's list is left whole; points on other floors are
            // dropped and i is stepped back after each removal so the shifted element is checked.
            // Example: [A f1, B f2, C f2] on floor f1 leaves [A].
            List<RoutePoint> routePointListFilterByFloor = new ArrayList<RoutePoint>(routePointList);
            for (int i=0; i<routePointListFilterByFloor.size(); i++) {
                RoutePoint routePoint = routePointListFilterByFloor.get(i);
                if (!routePoint.getFloorId().equals(floor.getFloorId())) {
                    routePointListFilterByFloor.remove(i);
                    i--;
                }
            }
            mapView.addRoute(routePointListFilterByFloor, paint);
        }
    }

    /**
     * delete all paths
     */
    public void clearPath() {
        if (mapView != null) {
            mapView.clearRoutes();
        }
    }

    /**
     * get map width
     * @return map width (unit:px)
     */
    public int getMapWidth() {
        // 0 until a floor has loaded.
        return mapWidth;
    }

    /**
     * get map height
     * @return map height (unit:px)
     */
    public int getMapHeight() {
        return mapHeight;
    }

    /**
     * convert container coordinates(point) to current map coordinates
     * @param viewPoint container coordinates
     * @return map coordinates
     */
    public PointF coorTrans_container2map(PointF viewPoint) {
        // Returns null while there is no map.
        return (mapView == null) ? null : mapView.screenToMap(viewPoint);
    }

    /**
     * convert map coordinates to container coordinates(point)
     * @param mapPoint map coordinates
     * @return container coordinates
     */
    public PointF coorTrans_map2container(PointF mapPoint) {
        return (mapView == null) ? null : mapView.mapToScreen(mapPoint);
    }

    /**
     * update/set position point with animation
     * @param position position
     */
    public void reloadPositionPoint(Position position) {
        if (mapView != null) {
            // Positions on another floor, or null, are ignored; the marker stays where it was.
            if (updateCurrentPosition(position)) {
                if (positionMarker == null) {
                    // First position: the marker appears at once, scaled by radius / 100 (radius
                    // 50 gives 0.5), with no move animation.
                    positionMarker = new GPS(context);
                    positionMarker.setScaleX(position.getRadiusSize()/100f);
                    positionMarker.setScaleY(position.getRadiusSize()/100f);
                    positionMarker.getChildAt(0).setScaleX((float) (1/Math.pow(mapView.getMapScale(), 0.3)/positionMarker.getScaleX()));
                    positionMarker.getChildAt(0).setScaleY((float) (1/Math.pow(mapView.getMapScale(), 0.3)/positionMarker.getScaleY()));
                    mapView.addAnchoredView(positionMarker, position.getPointF(), -0.5f, -0.5f);
                    // Starts at the last heading so the marker does not snap to 0.
                    positionMarker.setRotation(headingAnimator.getValue());
                } else {
                    // Start and delta values are captured once; each frame interpolates them.
                    // Example: from (100, 200) with radius 40 to (160, 200) with radius 60, at 0.5
                    // the point is (130, 200), radius 50 and scale 0.5.
                    final float lastX = currentPosition.getPointF().x;
                    final float lastY = currentPosition.getPointF().y;
                    final float deltaX = position.getPointF().x - lastX;
                    final float deltaY = position.getPointF().y - lastY;

                    final float size = currentPosition.getRadiusSize();
                    final float deltaSize = position.getRadiusSize() - size;
                    final float scale = size / 100f;
                    final float deltaScale = position.getRadiusSize() / 100f - scale;

                    // The empty property name makes ObjectAnimator act as a plain 0..1 value
                    // animator; the real work is in the update listener.
                    // a move still running gives way to this one
                    if (positionAnimator != null) positionAnimator.cancel();
                    positionAnimator = ObjectAnimator.ofFloat(mapView, "", 0, 1);
                    positionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            float percent = (Float) valueAnimator.getAnimatedValue();
                            // removePositionPoint nulls currentPosition, so any frame after
                            // removal does nothing.
                            if (currentPosition != null) {
                                //update current position floor,point
                                currentPosition.setPointF(new PointF(lastX + deltaX * percent, lastY + deltaY * percent));
                                currentPosition.setFloorId(position.getFloorId());

                                //size, scale
                                float s = scale + deltaScale * percent;
                                float r = size + deltaSize * percent;
                                currentPosition.setRadiusSize(r);

                                if (positionMarker != null) {
                                    positionMarker.setScaleX(s);
                                    positionMarker.setScaleY(s);
                                    positionMarker.getChildAt(0).setScaleX((float) (1/Math.pow(mapView.getMapScale(), 0.3)/positionMarker.getScaleX()));
                                    positionMarker.getChildAt(0).setScaleY((float) (1/Math.pow(mapView.getMapScale(), 0.3)/positionMarker.getScaleY()));
                                    mapView.moveAnchoredView(positionMarker, currentPosition.getPointF(), -0.5f, -0.5f);
                                }
                            }
                        }
                    });

                    //animate if floor id is same
                    long duration = 1000L;
                    // A floor change is applied in a single frame instead of sliding between
                    // floors.
                    if (!position.getFloorId().equals(currentPosition.getFloorId())) {
                        duration = 0L;
                    }
                    positionAnimator.setDuration(duration);
                    positionAnimator.start();
                }
            }
        }
    }

    /**
     * remove position point
     */
    public void removePositionPoint() {
        // Both animators are stopped before the marker is removed, so no later frame touches a
        // detached view.
        if (positionAnimator != null) {
            if (positionAnimator.isRunning()) {
                positionAnimator.cancel();
            }
        }
        if (headingAnimator != null) {
            if (headingAnimator.isAnimating()) {
                headingAnimator.cancel();
            }
        }
        if (mapView != null) {
            mapView.removeView(positionMarker);
            positionMarker = null;
            // With currentPosition cleared, the next reloadPositionPoint goes down the create
            // branch again.
            currentPosition = null;
        }
    }

    /**
     * reload heading degree
     * @param degree GPS sensor degree
     */
    public void reloadHeading(float degree) {
        // headingEnabled comes from the floor's north angle at load time and can be changed later
        // by setHeadingEnable.
        if (mapView != null && headingEnabled) {
            // interrupt when tracking mode or container touch
            if (trackingMode == UserTrackingMode.None || !mapView.isGesturing()) {
                // refresh the rotate angle of container if situation changed
                updateDisplayRotation();

                // at first, assume no combine situation
                float fixDegree = 0;

                if (trackingMode == UserTrackingMode.None
                        || trackingMode == UserTrackingMode.FollowWithHeading) { // combine situation
                    // Example: north 30, compass 90 and display rotation -90 give -30 - 90 + 90 =
                    // -30.
                    fixDegree = -northAngle - degree - displayRotation; // container rotate angle

                    // can't combine to other floor point, interrupt to reload
                    if (!updateCurrentPosition(currentPosition)) {
                        return;
                    }
                }

                if (positionMarker != null) {
                    positionMarker.setEnableHeading(headingEnabled);
                }

                // find a container degree in the range of last heading and fixDegree which will be the target value of animation
                alignHeadingTo(fixDegree);

                // if fix degree changes too much, start animation
                if (Math.abs(headingAnimator.getValue() - fixDegree) >= 5.0f) {
                    if (headingAnimator.isAnimating()) {
                        headingAnimator.cancel();
                    }
                    headingAnimator.animateTo(mapView, fixDegree, 400L,
                            new FloatAnimator.ValueListener() {
                                @Override
                                public void onUpdate(float degree) {
                                    if (mapView != null) {
                                        // In FollowWithHeading the map turns by the opposite angle
                                        // around the position, so the heading points up the
                                        // screen; in None only the marker turns.
                                        if (trackingMode == UserTrackingMode.FollowWithHeading) {
                                            if (positionMarker != null) {
                                                positionMarker.setRotation(degree);
                                            }
                                            if (currentPosition != null) {
                                                mapView.rotateTo(-degree, currentPosition.getPointF());
                                            }
                                        } else if (trackingMode == UserTrackingMode.None) {
                                            if (positionMarker != null) {
                                                positionMarker.setRotation(degree);
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onEnd() {
                                }
                            });
                }
            } else {
                // user is gesturing while tracking, stop heading animation
                if (headingAnimator != null && headingAnimator.isAnimating()) {
                    headingAnimator.cancel();
                }
            }
        }
    }

    /**
     * set user tracking mode
     * @param mode map rotates with heading around position point if mode set to FollowWithHeading
     */
    public void setUserTrackingMode(UserTrackingMode mode) {
        // Null or the same mode is ignored, so the listener hears each real change once.
        if (mode != null && mode != trackingMode) {
            // interrupt animation if exists
            if (headingAnimator != null) {
                if (headingAnimator.isAnimating()) {
                    headingAnimator.cancel();
                }
            }

            // adjust a container degree in the range of (current rotation of container, current rotation of container - 360
            // degrees) or ( current rotation of container, current rotation of container + 360 degrees) to be a start point of animation.
            alignHeadingToMap();

            trackingMode = mode;
            if (listener != null) {
                listener.onUserTrackingMode(mode);
            }
        }
    }

    /**
     * get current user tracking mode
     * @return user tracking mode
     */
    public UserTrackingMode getUserTrackingMode() {
        return trackingMode;
    }

    /**
     * set enable heading or not
     * @param enabled heading
     */
    public void setHeadingEnable(boolean enabled) {
        headingEnabled = enabled;
        // The marker follows the flag at once; a marker created later reads it in reloadHeading.
        if (positionMarker != null) {
            positionMarker.setEnableHeading(headingEnabled);
        }
    }


    /**
     * check heading is enabled or not
     * @return heading is enabled or not
     */
    public boolean isHeadingEnable() {
        return headingEnabled;
    }

    /**
     * get facility list
     * @return facility list
     */
    public List<Facility> getFacility() {
        // Returns the list last stored by setFacility, or null if none was set while a map
        // existed.
        return facilities;
    }

    /**
     * set facility list
     * @param facilityList facility list
     */
    public void setFacility(List<Facility> facilityList) {
        if (mapView != null) {
            // clear current facility list
            clearFacility();

            facilities = facilityList;
            for (final Facility facility : facilityList) {
                // Each facility is set up in its own try, so one that fails is logged and skipped
                // while the rest are still added.
                try {
                    facility.setIcon();
                    mapView.addAnchoredView(facility, facility.getPointF(), 0, 0);
                    facility.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onFacilityClick(facility);
                            }
                        }
                    });
                    facility.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            if (listener != null) {
                                listener.onFacilityLongPress(facility);
                            }
                            // Returning true consumes the long press, so Android does not also
                            // send a click when the finger lifts.
                            return true;
                        }
                    });
                } catch (Exception e) {
                    // String.valueOf turns a null message into text before logging.
                    Log.e(Facility.class.getSimpleName(), String.valueOf(e.getMessage()));
                }
            }
        }
    }

    /**
     * clear facility list
     */
    public void clearFacility() {
        if (mapView != null) {
            // Facility views are found by type among all children of the marker layer; i is
            // stepped back after each removal because the next child shifts into that index.
            RelativeLayout markerManager = mapView.getMapMarkerManager();
            for (int i = 0; i < markerManager.getChildCount(); i++) {
                View childView = markerManager.getChildAt(i);
                if (childView instanceof Facility) {
                    markerManager.removeView(childView);
                    i --;
                }
            }
        }
    }

    /**
     * get response information
     * @param response response code
     */
    private void notifyResponse(final Response response) {
        // Ready is the only status that gives touch back; the loader disabled it when creating the
        // map.
        if (response.status == Response.Status.Ready) {
            mapView.setCanTouch(true);
        }
        if (listener != null) {
            // Posted, so the listener runs after the loader's run has finished and set loadTask to
            // null.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.setupMapCallBack(response);
                }
            });
        }
    }

    /**
     * update current position
     * @param position position
     * @return if position point combine to current floor return true, else false
     */
    private boolean updateCurrentPosition(Position position) {
        boolean isPointInFloor = false;
        // True only for a non-null position on the loaded floor. currentPosition is created from
        // it only when absent; an existing one is left for the position animator to update.
        if (position != null && position.getFloorId().equals(floor.getFloorId()) && context != null) {
            if (currentPosition == null){
                currentPosition = new Position(position.getFloorId(), position.getPointF());
                currentPosition.setRadiusSize(position.getRadiusSize());
            }
            isPointInFloor = true;
        }
        return isPointInFloor;
    }

    /**
     * update display rotate angle
     */
    private void updateDisplayRotation() {
        if(getActivity() != null) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            // Maps the screen rotation to the correction used in reloadHeading: 90 gives -90, 180
            // gives 180, 270 gives 90, anything else 0.
            switch (display.getRotation()) {
                case Surface.ROTATION_90:
                    displayRotation = -90;
                    break;
                case Surface.ROTATION_180:
                    displayRotation = 180;
                    break;
                case Surface.ROTATION_270:
                    displayRotation = 90;
                    break;
                default:
                    displayRotation = 0;
                    break;
            }
        }
    }

    /**
     * remove position point, release memory
     */
    private void releaseMap() {
        // The MapView stays referenced after this; the next loader removes it from the layout and
        // builds a new one.
        removePositionPoint();
        if (mapView != null) {
            mapView.recycle();
            mapView.clearMarkers();
        }
    }

    /**
     * find a container degree in the range of (current rotation of container, current rotation of container - 360 degrees)
     * or ( current rotation of container, current rotation of container + 360 degrees) and set it as current heading degree
     * as a start point of animation.
     */
    private void alignHeadingToMap() {
        float lastHeadingDegree = headingAnimator.getValue();
        float mapRotationDegree = -getRotation();
        // Each step moves the map angle a full turn toward the last heading and stops once they
        // are within 180 degrees or no turn gets closer.
        while (Math.abs(lastHeadingDegree - mapRotationDegree) > 180) {
            if (Math.abs(lastHeadingDegree - (mapRotationDegree + 360)) < Math.abs(lastHeadingDegree - mapRotationDegree)) {
                mapRotationDegree += 360;
            } else if (Math.abs(lastHeadingDegree - (mapRotationDegree - 360)) < Math.abs(lastHeadingDegree - mapRotationDegree)) {
                mapRotationDegree -= 360;
            } else {
                break;
            }
        }
        headingAnimator.setValue(mapRotationDegree);
    }

    /**
     * shift the current heading degree by multiples of 360 degrees until it is within 180 degrees of fixDegree
     * and set it as current heading degree as a start point of animation.
     * @param fixDegree heading degree
     */
    private void alignHeadingTo(float fixDegree) {
        float lastHeadingDegree = headingAnimator.getValue();
        // Same whole-turn stepping as alignHeadingToMap, but the last heading moves toward
        // fixDegree; for example 350 with target -30 ends at -10.
        while (Math.abs(lastHeadingDegree - fixDegree) > 180) {
            if (Math.abs(fixDegree - (lastHeadingDegree + 360)) < Math.abs(fixDegree - lastHeadingDegree)) {
                lastHeadingDegree += 360;
            } else if (Math.abs(fixDegree - (lastHeadingDegree - 360)) < Math.abs(fixDegree - lastHeadingDegree)) {
                lastHeadingDegree -= 360;
            } else {
                break;
            }
        }
        headingAnimator.setValue(lastHeadingDegree);
    }

    /**
     * The constructor writes floor, language and listener into the fragment right away, while
     * building the view waits for run on the main thread.
     */
    private class MapLoader implements Runnable {
        private Context context;

        public MapLoader(@NonNull Context context, @NonNull Floor floor, @NonNull Language language, @NonNull MapFragmentListenerAdapter eventListener) {
            // The annotations do not stop nulls at runtime, so they are checked here and any null
            // throws.
            if (context == null || floor == null || language==null || eventListener == null) {
                throw new NullPointerException("Have null parameters");
            }
            this.context = context;
            MapFragment.this.floor = floor;
            MapFragment.this.language = language;
            MapFragment.this.listener = eventListener;

            // A new floor starts with heading 0, so the first heading animation does not start
            // from the old floor's angle.
            headingAnimator.setValue(0);
        }

        @Override
        public void run() {

            // Expected download directory: external files dir / PerfectMap / access key / building
            // id / language code; if it is missing, setup reports that the building data must be
            // downloaded first.
            File file = new File(context.getExternalFilesDir(null) +
                    "/PerfectMap" +
                    "/" + PerfectMap.getInstance(context).getAccessKey() +
                    "/" + MapFragment.this.floor.getBuildingId() +
                    "/" + MapFragment.this.language.getLanguageCode());
            if (!file.exists()) {
                notifyResponse(new Response(Response.Status.Error, Response.ShouldDownloadBuildingDataFirst));
                // Cleared on every exit path so onActivityCreated cannot post a finished loader
                // again.
                loadTask = null;
                return;
            }

            // context is the loader's own field, while floor and listener are the fragment's
            // fields set in the constructor.
            if (context != null && floor != null && listener != null) {
                // The layout's root view must be a RelativeLayout for this cast.
                RelativeLayout rootView = (RelativeLayout) getView();

                if (mapView != null) {
                    // Only one MapView stays in the layout after a reload.
                    rootView.removeView(mapView);
                }
                mapView = new MapView(context, MapFragment.this);
                // Touch stays off until notifyResponse reports Ready.
                mapView.setCanTouch(false);

                rootView.addView(mapView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

                //讀取資料庫取得地圖寬高
                String query = "select * from tbl_floor where intFloorID="  + floor.getFloorId();
                // The floor id is joined into the SQL text; a query exception only prints and
                // leaves floorData null, which leads to GetFloorDataFailed.
                List<Map<String, String>> floorData = null;
                try {
                    floorData = MapDatabase.queryDefault(context, query);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (floorData != null && floorData.size() > 0) {
                    // Only the first returned row is used.
                    mapWidth = Integer.parseInt(floorData.get(0).get("intMap1000Width"));
                    mapHeight = Integer.parseInt(floorData.get(0).get("intMap1000Height"));

                    // An empty dblNorth or "-1" turns heading off; any other value, such as "30",
                    // becomes the north angle and turns heading on.
                    if (!Utils.isEmptyString(floorData.get(0).get("dblNorth")) && !floorData.get(0).get("dblNorth").equals("-1")) {
                        northAngle = Float.valueOf(floorData.get(0).get("dblNorth"));
                        headingEnabled = true;
                    } else {
                        headingEnabled = false;
                    }

                   String MapPrefix = floorData.get(0).get("vchMapPrefix");
                   // The image path is the same access key, building and language directory
                   // checked above, followed by the floor's map prefix.
                   BitmapLoader bitmapLoader = new BitmapLoader(PerfectMap.getInstance(context).getAccessKey() + "/" + MapFragment.this.floor.getBuildingId() + "/" + MapFragment.this.language.getLanguageCode() + "/" + MapPrefix);
                    // The base image is loaded with the "_thumb.png" suffix, and the same loader
                    // is then given to the MapView as its bitmap decoder.
                    mapView.setBaseImage(bitmapLoader.load(context, "_thumb.png"));
                    mapView.setBitmapDecoder(bitmapLoader);

                    // The size is set before Ready is reported, so listeners that react to Ready
                    // see the map dimensions.
                    mapView.setMapSize(mapWidth, mapHeight);
                    notifyResponse(new Response(Response.Status.Ready, Response.Ready));
                } else {
                    notifyResponse(new Response(Response.Status.Error, Response.GetFloorDataFailed));
                }
            } else {
                notifyResponse(new Response(Response.Status.Error, Response.HaveNullParameter));
            }
            // Success and the database error paths end here with the loader cleared.
            loadTask = null;
        }
    }

    /** Map 上欲跟隨的目標。
     *  None               不追隨任何目標
     *  FollowWithHeading  依方向以位置圖標為中心旋轉地圖
     */
    public enum UserTrackingMode {
        None,
        FollowWithHeading,
    }
}
