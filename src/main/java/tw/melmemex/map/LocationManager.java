/*
 * Estimates the user's indoor position in one building from BLE beacon scans, and relays compass
 * heading. Each scan reaches onBeaconSearch, which matches scanned beacons against the building's
 * configured list. updatePosition then keeps the majority floor and group, takes a
 * distance-weighted centroid, averages recent centroids on one floor and moves a smoothed estimate
 * toward it. The result is posted to the ranging listener on the main thread. Ranging state is
 * guarded by rangingLock and heading state by headingLock; the shared Sensor is started by either
 * activity and is stopped only when both are inactive.
 */
package tw.melmemex.map;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.melmemex.map.Data.Beacon;
import tw.melmemex.map.Data.Building;
import tw.melmemex.map.Data.Position;
import tw.melmemex.utils.BoundedList;
import tw.melmemex.utils.Utils;
import tw.melmemex.utils.ble.BeaconScanner;
import tw.melmemex.utils.ble.ScannedBeacon;

public class LocationManager implements Sensor.OnSensorHeadingListener, BeaconScanner.OnBeaconSearchListener {

    /**
     * Held by onBeaconSearch for the whole of updatePosition, so beaconList, the listener and all
     * position state change under it.
     */
    private final Object rangingLock = new Object();
    private final Object headingLock = new Object();

    private final String nullParamMessage = "Have null parameters";

    private Context context;
    /**
     * Bound to the main looper, so notifyRanging delivers every scan-driven ranging callback on
     * the main thread, whatever thread the scan arrives on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Sensor sensor;
    private BeaconScanner beaconScanner;
    private OnRangingBeaconsUpdateListener rangingListener;
    private OnHeadingUpdateListener headingListener;
    private Position lastPosition;
    private Position currentPosition;
    /**
     * Centroids from recent scans, newest first; updatePosition trims the older entries once one
     * floor has three.
     */
    private List<Position> positionHistory;
    private List<Beacon> beaconList;

    /**
     * Sensor stability samples, +1 for stable and -1 for moving; their sum selects the smoothing
     * delta.
     */
    private BoundedList<Integer> shakeHistory;

    private Building building;

    private String uuid;
    /**
     * Given to matched beacons that have no group; findMajorityGroup also returns it when no group
     * wins outright, and in that case group filtering is skipped.
     */
    private final String defaultGroupId = "-1";

    /**
     * The accuracy radius starts at baseRadius and grows by radiusStep for each full 10 dB that
     * the lead beacon's RSSI falls below -50.
     */
    private final float baseRadius = 200;
    private final float radiusStep = 40;

    private boolean rangingActive = false;
    private boolean headingActive = false;

    public static final float BleScanPeriod = 1.0f;

    /**
     * Bounds for smoothingDelta; each update moves the estimate 1000/smoothingDelta of the way to
     * the new fix, so 5000 gives 20%, 10000 gives 10% and 1000000 gives 0.1%.
     */
    private final int shortShakeLimit = 5000;
    private final int longShakeLimit = 10000;
    private final int maxSmoothingDelta = 1000000;
    private final float shakeFactor = 1.5f;
    private float smoothingDelta = 0;

    /**
     * When set, updatePosition blends decaying beacons from earlier scans into each new one.
     */
    private boolean hasRecord = false;
    List<Beacon> recordedBeacons = new ArrayList<>();

    /**
     * A null or empty uuid is accepted here, but startRangingBeacons then refuses to start;
     * passing this to Sensor makes this object the receiver of heading updates.
     */
    LocationManager(Context context, Building building, String uuid) throws Exception {
        if(context == null || building == null)
            throw new NullPointerException(nullParamMessage);

        this.context = context;
        this.building = building;
        this.uuid = uuid;

        this.beaconList = DataManager.getBeaconListByBuilding(context, building.getBuildingId());

        beaconScanner = BeaconScanner.getInstance(this.context, BleScanPeriod);
        sensor = new Sensor(this.context, this);
    }

    void reloadBeaconList() {
        // Swapped under the lock so that a scan in progress works on either the old list or the
        // new one throughout.
        synchronized (rangingLock) {
            this.beaconList = DataManager.getBeaconListByBuilding(context, building.getBuildingId());
        }
    }

    public boolean isBluetoothOpen() {
        return (beaconScanner != null && beaconScanner.getBluetoothAdapter() != null) ? beaconScanner.getBluetoothAdapter().isEnabled() : false;
    }

    public boolean isPosition() {
        return this.rangingActive;
    }

    public boolean isHeading() {
        return this.headingActive;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public String getUUID() {
        return uuid;
    }

    /**
     * True only with BLE hardware and at least one configured beacon on that floor, so a floor
     * with no beacons gives false even on a BLE device.
     */
    public boolean canPosition(String floorId) {
        synchronized (rangingLock) {
            boolean can = false;
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                for (Beacon beacon : beaconList) {
                    if (beacon.getFloorId().equals(floorId)) {
                        can = true;
                        break;
                    }
                }
                return can;
            }
            return false;
        }
    }

    public Position getPosition() {
        return currentPosition;
    }

    public boolean startRangingBeacons(@NonNull OnRangingBeaconsUpdateListener listener) {
        synchronized (rangingLock) {
            // The listener is stored before the checks, so it is replaced even when starting
            // fails.
            if (listener != null && listener != rangingListener)
                rangingListener = listener;

            if (listener == null)
                throw new NullPointerException(nullParamMessage);

            // Each failed precondition is reported synchronously to the listener with a null
            // position and an error Response, and the method returns false.
            if (Utils.isEmptyString(uuid)) {
                listener.onRangingBeaconsUpdateListener(null, null, new Response(Response.Status.Error, Response.NotSetUUID));
                return false;
            }

            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                listener.onRangingBeaconsUpdateListener(null, null, new Response(Response.Status.Error, Response.NotSupportBle));
                return false;
            }

            if (!isBluetoothOpen()) {
                listener.onRangingBeaconsUpdateListener(null, null, new Response(Response.Status.Error, Response.NotOpenBluetooth));
                return false;
            }

            // On Android 6.0 and later, BLE scans return no results unless location is enabled, so
            // for apps targeting that level the GPS check is required.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Utils.getTargetSdkVersion(context) >= Build.VERSION_CODES.M && !Utils.isGpsEnable(context)) {
                listener.onRangingBeaconsUpdateListener(null, null, new Response(Response.Status.Error, Response.NotOpenGPS));
                return false;
            }

            if (beaconScanner != null) {
                rangingActive = true;
                sensor.start();
                beaconScanner.setOnBeaconSearchListener(this);
                beaconScanner.startScan(this.uuid);
            } else {
                rangingActive = false;
                listener.onRangingBeaconsUpdateListener(null, null, new Response(Response.Status.Error, Response.Other));
            }

            return rangingActive;
        }
    }

    /**
     * Clears the listener and all position history, so the next start begins without any previous
     * estimate; shakeHistory and smoothingDelta are kept.
     */
    public void stopRangingBeacons() {
        synchronized (rangingLock) {
            rangingActive = false;
            rangingListener = null;

            lastPosition = null;
            currentPosition = null;

            if (positionHistory != null)
                positionHistory.clear();

            if (beaconScanner != null)
                beaconScanner.stopScan();

            // The sensor keeps running if heading updates are still active.
            stopSensorIfIdle();
        }
    }

    public void startUpdatingHeading(@NonNull OnHeadingUpdateListener listener) {
        synchronized (headingLock) {
            if (listener != null && headingListener != listener)
                headingListener = listener;

            if (listener == null)
                throw new NullPointerException(nullParamMessage);

            headingActive = true;
            sensor.start();
        }
    }

    public void stopUpdatingHeading() {
        synchronized (headingLock) {
            headingActive = false;
            headingListener = null;
            stopSensorIfIdle();

            // Heading is the only user of the calibration dialog, so it is closed along with it.
            AccuracyDialog.destroy();
        }
    }

    public List<Beacon> getBeaconList() {
        synchronized (rangingLock) {
            // The lock covers only the read of the field; callers get the live list, and
            // onBeaconSearch writes RSSI and distance into its entries.
            return beaconList;
        }
    }

    @Override
    public void onBeaconSearch(List<ScannedBeacon> searchBeaconList) {
        synchronized (rangingLock) {
            // An empty scan reports NotFindBeacons with an empty list and skips updatePosition.
            if (searchBeaconList.size() == 0) {
                notifyRanging(null, new ArrayList<Beacon>(), new Response(Response.Status.Error, Response.NotFindBeacons));
            } else {
                List<Beacon> tmpBeaconList = new ArrayList<>();
                for (ScannedBeacon searchBeacon : searchBeaconList) {
                    for (Beacon beacon : beaconList) {
                        // Beacons with status 0 are never matched.
                        if (beacon.getStatus() != 0) {
                            // In this mode only four scanned minor IDs are accepted, each mapped
                            // through codeTable to a configured minor ID; any other scanned beacon
                            // is dropped.
                            if (MapConstants.ready) {
                                Map<Integer, Integer> testBeacon = MapConstants.codeTable();
                                if ((searchBeacon.getMinorId() == 269 && (beacon.getMinorId() == testBeacon.get(269)))
                                        || (searchBeacon.getMinorId() == 268 && (beacon.getMinorId() == testBeacon.get(268)))
                                        || (searchBeacon.getMinorId() == 265 && (beacon.getMinorId() == testBeacon.get(265)))
                                        || (searchBeacon.getMinorId() == 266) && (beacon.getMinorId() == testBeacon.get(266))) {
                                    if (Utils.isEmptyString(beacon.getGroupId()))
                                        beacon.setGroupId(defaultGroupId);

                                    // The configured Beacon object itself receives the reading, so
                                    // its RSSI and distance persist in beaconList between scans.
                                    beacon.setRssi(searchBeacon.getRssi());
                                    beacon.setDist(beaconScanner.calculateDistance(searchBeacon.getRssi()));

                                    tmpBeaconList.add(beacon);

                                    // Stops at the first configured match, so a scanned beacon
                                    // adds at most one entry.
                                    break;
                                }
                            } else {
                                // When enabled is false, the scanned beacon's own UUID is used,
                                // so only major and minor IDs have to match.
                                String targetUUID = MapConstants.enabled ? MapConstants.beaconUuid : searchBeacon.getUuid();
                                // Outside that mode, UUID, major and minor must all match; the
                                // UUID is the fixed MapConstants.beaconUuid when enabled is set.
                                if (beacon.getUuid().equals(targetUUID) && searchBeacon.getMajorId() == beacon.getMajorId() && searchBeacon.getMinorId() == beacon.getMinorId()) {
                                    if (Utils.isEmptyString(beacon.getGroupId()))
                                        beacon.setGroupId(defaultGroupId);

                                    beacon.setRssi(searchBeacon.getRssi());
                                    beacon.setDist(beaconScanner.calculateDistance(searchBeacon.getRssi()));

                                    tmpBeaconList.add(beacon);

                                    break;
                                }
                            }
                        }
                    }
                }
                // The list keeps scanner order, and later steps look mainly at its first three
                // entries.
                updatePosition(tmpBeaconList);
            }
        }
    }

    @Override
    public void onSensorHeadingListener(float degree, int accuracy) {
        synchronized (headingLock) {
            if (headingListener != null)
                headingListener.onHeadingUpdateListener(degree, accuracy, new Response(Response.Status.Ready, Response.Ready));
        }
    }

    private void notifyRanging(final Position position, final List<Beacon> beaconList, final Response response) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the runnable runs, so a stopRangingBeacons that comes
                // first drops the pending update.
                if (rangingListener != null)
                    rangingListener.onRangingBeaconsUpdateListener(position, beaconList, response);
            }
        });
    }

    private void stopSensorIfIdle() {
        if (sensor != null && !rangingActive && !headingActive)
            sensor.stop();
    }

    /**
     * Reports the smoothed position or an error; it runs inside onBeaconSearch while rangingLock
     * is held.
     */
    private void updatePosition(List<Beacon> now) {
        if(now.size() <= 0) {
            notifyRanging(null, now, new Response(Response.Status.Error, Response.FindBeaconsAndProjectDataNotMatch));
            return ;
        }

        // The floor is picked from the first three beacons, and then every beacon on another floor
        // is removed.
        String followFloorId = findMajorityFloor(now);

        for (int i = 0; i < now.size(); i++) {
            Beacon beacon = now.get(i);
            if (!beacon.getFloorId().equals(followFloorId)) {
                now.remove(i);
                // Stepping back re-examines the element that shifted into slot i.
                i -= 1;
            }
        }

        String groupId = findMajorityGroup(now);

        if (!groupId.equals(defaultGroupId)) {
            for (int i = 0; i < now.size(); i++) {
                Beacon beaconData = now.get(i);
                if (!beaconData.getGroupId().equals(groupId)) {
                    now.remove(i);
                    i -= 1;
                }
            }
        }

        if (now.size() > 0) {
            // The first remaining beacon supplies the RSSI for the radius and the floor of the new
            // centroid.
            Beacon filterData = now.get(0);
            Integer x = null;
            Integer y = null;
            float rssi = filterData.getRssi();
            // At most three beacons feed the centroid.
            int filterSize = (now.size() > 3) ? 3 : now.size();

            // Each recorded beacon on another floor is dropped; the others lose 5 dB per scan and
            // are dropped below -100. A beacon recorded at -80 therefore survives at -85, -90, -95
            // and -100, and is dropped at -105. One that matches a current top beacon by major and
            // minor is also dropped. Survivors are prepended, widening filterSize.
            if (hasRecord) {
                for (int i = 0; i < recordedBeacons.size(); i++) {
                    Beacon recordData = recordedBeacons.get(i);
                    if (!recordData.getFloorId().equals(followFloorId)) {
                        recordedBeacons.remove(i);
                        i -= 1;
                    } else {
                        recordData.setRssi(recordData.getRssi() - 5);
                        recordData.setDist(beaconScanner.calculateDistance(recordData.getRssi()));
                        if (recordData.getRssi() < -100) {
                            recordedBeacons.remove(i);
                            i -= 1;
                        } else {
                            for (int k = 0; k < filterSize; k++) {
                                Beacon tmpFilterData = now.get(k);
                                if (tmpFilterData.getMajorId() == recordData.getMajorId() && tmpFilterData.getMinorId() == recordData.getMinorId()) {
                                    recordedBeacons.remove(i);
                                    i -= 1;
                                }
                            }
                        }
                    }
                }
                filterSize += recordedBeacons.size();
                now.addAll(0, recordedBeacons);
                // recordedBeacons becomes a view of the first filterSize entries of now.
                recordedBeacons = now.subList(0, filterSize);
            }

            float sumDist = 0;
            for (int j = 0; j < filterSize; j++) {
                Beacon beaconData = now.get(j);
                sumDist += beaconData.getDist();
            }
            // Each beacon's weight is the sum of the other distances divided by this value, and
            // the weights add up to 1. With distances 1, 2 and 3 the total is 6 and sumDist is 12,
            // giving weights 5/12, 4/12 and 3/12, so the nearest beacon counts most.
            sumDist = (filterSize - 1) * sumDist;

            // Weight each beacon by the distances of the others, so nearer beacons count more
            for (int i = 0; i < filterSize; i++) {
                float d = 0;
                for (int j = 0; j < filterSize; j++) {
                    if (i != j)
                        d += now.get(j).getDist();
                }
                if (d != 0) {
                    if (x == null) {
                        x = 0;
                        y = 0;
                    }

                    // Each term is truncated to int before it is added.
                    x = (int) (now.get(i).getX() * d / sumDist) + x;
                    y = (int) (now.get(i).getY() * d / sumDist) + y;
                } else {
                    x = (int) now.get(i).getX();
                    y = (int) now.get(i).getY();
                }
            }

            if (x != null && y != null) {
                if (positionHistory == null)
                    positionHistory = new ArrayList<>();

                Position tmpPosition = new Position(String.valueOf(filterData.getFloorId()), new PointF(x, y));

                positionHistory.add(0, tmpPosition);

                // Fewer than three centroids returns without notifying the listener at all.
                if (positionHistory.size() < 3)
                    return;

                boolean find = false;

                // Walks from newest to oldest, grouping centroids by floor until one floor reaches
                // three. Those three are averaged, and every older entry is removed, which bounds
                // the history.
                Map<String, List<Position>> sameFloorMap = new HashMap<>();
                List<Position> sameFloorPositions = new ArrayList<>();
                for (int i = 0; i < positionHistory.size(); i++) {
                    if (!find) {
                        Position position = positionHistory.get(i);
                        if (sameFloorMap.get(position.getFloorId()) == null) {
                            List<Position> positions = new ArrayList<>();
                            positions.add(position);

                            sameFloorMap.put(position.getFloorId(), positions);
                        } else {
                            List<Position> positions = sameFloorMap.get(position.getFloorId());
                            positions.add(position);

                            if (positions.size() >= 3) {
                                find = true;
                                sameFloorPositions = positions;
                                sameFloorMap.clear();
                            }

                        }
                    } else {
                        positionHistory.remove(i);
                        i -= 1;
                    }
                }

                if (sameFloorPositions.size() > 0) {
                    float sX = 0, sY = 0;
                    for (Position p : sameFloorPositions) {
                        sX += p.getPointF().x;
                        sY += p.getPointF().y;
                    }
                    // The cast applies before the division: a sX of 301.5 over three centroids
                    // becomes 301 / 3 = 100.
                    x = (int) sX / sameFloorPositions.size();
                    y = (int) sY / sameFloorPositions.size();

                    // Example: RSSI -78 gives 28 / 10 = 2 steps, so 200 + 80 = 280. RSSI -30 gives
                    // -2 steps and 120, which the max lifts to 200.
                    float radius = baseRadius + ((int) ((Math.abs(rssi) - 50) / 10)) * radiusStep;
                    radius = Math.max(radius, baseRadius);

                    // The first estimate is stored as is; the call then falls through to
                    // CanNotFindPosition, and the first Ready result comes on the next estimate.
                    if (lastPosition == null) {
                        lastPosition = new Position(sameFloorPositions.get(0).getFloorId(), new PointF(Float.valueOf(x).floatValue(), Float.valueOf(y).floatValue()));
                    } else {
                        // The first time, five +1 entries are seeded without a sensor reading;
                        // after that, each call adds the sensor's stability.
                        if (shakeHistory == null) {
                            int maxSize = 5;

                            shakeHistory = new BoundedList<Integer>(maxSize);

                            for (int i = 0; i < maxSize; i++) {
                                shakeHistory.add(1);
                            }
                        } else {
                            shakeHistory.add(sensor.isStable() ? 1 : -1);
                        }

                        // A sum of five ±1 values is odd: -5, -3, -1, 1, 3 or 5. A sum of 3 or 5
                        // gives 5000; 1 gives 10000.
                        int diff = 0;
                        for (Integer current : shakeHistory) {
                            diff += current;
                        }

                        // When moving dominates, a jump beyond the last radius divides the delta
                        // by 1.5 so the estimate follows faster, and a jump within it multiplies
                        // the delta by 1.5; the result is then clamped to 5000 to 1000000.
                        if(diff < 0) {
                            double distance = Math.sqrt(Math.pow((x - lastPosition.getPointF().x), 2) + Math.pow((y - lastPosition.getPointF().y), 2));

                            if(distance > lastPosition.getRadiusSize())
                                smoothingDelta /= shakeFactor;
                            else
                                smoothingDelta *= shakeFactor;

                            smoothingDelta = Math.min(smoothingDelta, maxSmoothingDelta);
                            smoothingDelta = Math.max(smoothingDelta, shortShakeLimit);
                        } else
                            smoothingDelta = diff == 1 ? longShakeLimit : shortShakeLimit;

                        // Example: at delta 5000 the ratio is 0.2, so a new average 100 units away
                        // moves the estimate 20 units.
                        float ratio = 1000.f / smoothingDelta;

                        float currentX = lastPosition.getPointF().x;
                        float currentY = lastPosition.getPointF().y;
                        float diffX = (x - currentX) * ratio;
                        float diffY = (y - currentY) * ratio;
                        lastPosition.getPointF().set(currentX + diffX, currentY + diffY);

                        lastPosition.setFloorId(sameFloorPositions.get(0).getFloorId());
                        // Half the radius is stored, and the next jump test compares against it.
                        lastPosition.setRadiusSize(radius / 2);

                        // Created once and then updated in place, so getPosition returns the same
                        // object until stopRangingBeacons clears it.
                        if(currentPosition == null)
                            currentPosition = new Position(lastPosition.getFloorId(), lastPosition.getPointF());

                        currentPosition.setFloorId(lastPosition.getFloorId());
                        currentPosition.setPointF(lastPosition.getPointF());
                        currentPosition.setRadiusSize(lastPosition.getRadiusSize());

                        notifyRanging(currentPosition, now, new Response(Response.Status.Ready, Response.Ready));

                        return ;
                    }
                }
            }
        }
        // Reached, for example, while no floor has three recent centroids, and on the call that
        // stores the first estimate.
        notifyRanging(null, now, new Response(Response.Status.Error, Response.CanNotFindPosition));
    }

    /**
     * Counts floors among the first three beacons only; the floor with the most wins. A tie goes
     * to the floor whose first-listed beacon has the higher RSSI. A, A, B gives A; three different
     * floors give the strongest one. An empty list returns an empty string.
     */
    private String findMajorityFloor(List<Beacon> now) {
        String floorId = "";

        Map<String, List<Beacon>> floorBeaconMap = new HashMap<>();
        for (int i = 0; i < ((now.size() > 3) ? 3 : now.size()); i++) {
            Beacon data = now.get(i);
            if (floorBeaconMap.get(data.getFloorId()) == null) {
                List<Beacon> dataList = new ArrayList<>();
                dataList.add(data);

                floorBeaconMap.put(data.getFloorId(), dataList);
            } else {
                List<Beacon> dataList = floorBeaconMap.get(data.getFloorId());
                dataList.add(data);
            }
        }

        int maxCount = 0;
        float maxRssi = -99;
        for (Map.Entry<String, List<Beacon>> entry : floorBeaconMap.entrySet()) {
            List<Beacon> dataList = entry.getValue();
            if (dataList.size() > maxCount) {
                maxCount = dataList.size();

                Beacon beacon = dataList.get(0);
                maxRssi = beacon.getRssi();
                floorId = entry.getKey();
            } else if (dataList.size() == maxCount) {
                Beacon beacon = dataList.get(0);
                if (beacon.getRssi() > maxRssi) {
                    maxRssi = beacon.getRssi();
                    floorId = entry.getKey();
                }
            }
        }
        return floorId;
    }

    private String findMajorityGroup(List<Beacon> now) {
        Map<String, Integer> groupCountMap = new HashMap<>();
        // Only the first three beacons vote, so A, A, B picks A.
        for (int i = 0; i < ((now.size() > 3) ? 3 : now.size()); i++) {
            Beacon beaconData = now.get(i);
            if (groupCountMap.get(beaconData.getGroupId()) == null) {
                groupCountMap.put(beaconData.getGroupId(), 1);
            } else {
                int tmpCount = groupCountMap.get(beaconData.getGroupId());
                groupCountMap.put(beaconData.getGroupId(), tmpCount + 1);
            }
        }

        int majorityCount = 0;
        String majorityGroupId = defaultGroupId;
        for (Map.Entry<String, Integer> map : groupCountMap.entrySet()) {
            if (map.getValue() > majorityCount) {
                majorityCount = map.getValue();
                majorityGroupId = map.getKey();
            }
        }

        // A tie between groups means no single group is chosen
        for (Map.Entry<String, Integer> map : groupCountMap.entrySet()) {
            if (!majorityGroupId.equals(map.getKey())) {
                if (map.getValue() == majorityCount) {
                    majorityGroupId = defaultGroupId;
                    break;
                }
            }
        }
        return majorityGroupId;
    }

    public interface OnRangingBeaconsUpdateListener {
        /**
         * position is null on every error Response, and now holds the beacons used for the
         * estimate or the filtered scan.
         */
        void onRangingBeaconsUpdateListener(Position position, List<Beacon> now, Response response);
    }

    public interface OnHeadingUpdateListener {
        void onHeadingUpdateListener(float degree, int accuracy, Response response);
    }
}
