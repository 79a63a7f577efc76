/*
 * Tests indoor positioning and heading in the map module. radioOn turns on Bluetooth LE and
 * location on the shadowed device, advertisement builds iBeacon bytes, and hear delivers them as
 * scan results to every registered scan callback. One test repeats scan periods until the location
 * manager reports a position on floor 101, and another pins the RSSI-to-distance curve. The last
 * feeds accelerometer and magnetometer events and checks the heading and the calibration dialog.
 */
package com.melritix.android.si.enus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

import tw.melmemex.map.AccuracyDialog;
import tw.melmemex.map.LocationManager;
import tw.melmemex.map.MapFragment;
import tw.melmemex.utils.ble.BeaconScanner;

@RunWith(RobolectricTestRunner.class)
public class PositionTest {

    /** A device whose Bluetooth LE radio and location are on. */
    static void radioOn(Context ctx) {
        Shadows.shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Shadows.shadowOf(((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        Shadows.shadowOf((android.location.LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
    }

    /** An iBeacon advertisement: flags, then Apple's manufacturer data with UUID, major, minor and power. */
    static byte[] advertisement(String uuid, int major, int minor) {
        UUID id = UUID.fromString(uuid);
        // The 30 bytes are a 9-byte header, 16 bytes of UUID, two bytes each of major and minor,
        // and one byte of power. ByteBuffer is big-endian, so each value goes out most significant
        // byte first.
        ByteBuffer b = ByteBuffer.allocate(30);
        b.put(new byte[]{0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
        b.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
        // The short casts keep only the low 16 bits of major and minor.
        b.putShort((short) major).putShort((short) minor).put((byte) -59);
        return b.array();
    }

    /** The radio hears each beacon (minor, rssi) once in this scan period. */
    static void hear(Context ctx, String uuid, int[][] beacons) throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // parseFromBytes is hidden from apps, so it is reached by reflection; as a static method
        // it takes null as its target.
        java.lang.reflect.Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
        // The callbacks are copied first, so a callback that starts or stops a scan while being
        // called cannot change the list being iterated.
        for (ScanCallback callback : new ArrayList<>(Shadows.shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            for (int[] beacon : beacons) {
                ScanRecord record = (ScanRecord) parse.invoke(null, (Object) advertisement(uuid, 1, beacon[0]));
                // The minor is appended to the address so each beacon is its own device; minors
                // must stay 0 to 9 to keep a valid address. The rssi becomes the result's signal
                // strength.
                callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:5" + beacon[0]), record, beacon[1], 0));
            }
        }
    }

    @Test
    public void beaconsHeardOnTheFloorPlaceTheUserThere() throws Exception {
        MainActivity home = MapTest.homeWithMapData();
        radioOn(home);
        Intent atBooth = new Intent(home, MapActivity.class).putExtra("from_map", true).putExtra("boothNo", "A101");
        final MapActivity screen = Robolectric.buildActivity(MapActivity.class, atBooth).setup().get();
        final MapFragment map = MapTest.mapOf(screen);
        AppStart.idleUntil(() -> map.getMarkerList() != null && map.getMarkerList().size() == 1, 30000);
        // The location manager comes from the shared map manager under key "1" once the map is set
        // up.
        final LocationManager location = StaticVarRestore.mapManagerHashMap.get("1").getLocationManager();

        // beacon 2 (1000, 600) strongest, then 1 (300, 100) and 3 (1700, 1100)
        long end = System.currentTimeMillis() + 10000;
        // Each round hears all three beacons once and runs the looper for 200 ms, for up to 10 s,
        // until a position appears.
        while (location.getPosition() == null && System.currentTimeMillis() < end) {
            hear(home, MainActivity.MAP_BEACON_UUID, new int[][]{{2, -60}, {1, -75}, {3, -80}});
            AppStart.idleUntil(() -> false, 200);
        }
        assertNotNull(location.getPosition());
        assertEquals("101", location.getPosition().getFloorId());
        // The position must fall between the outer beacons' x, 300 and 1700.
        assertTrue(location.getPosition().getPointF().x > 300 && location.getPosition().getPointF().x < 1700);
    }

    @Test
    public void distanceFromRssi() {
        BeaconScanner scanner = BeaconScanner.getInstance(RuntimeEnvironment.getApplication(), 1f);
        // Together the pins mean -59 reads as 1 and a 20 dB drop multiplies the distance by ten; a
        // weaker signal must read farther.
        assertEquals(1f, scanner.calculateDistance(-59), 0.001f);
        assertEquals(10f, scanner.calculateDistance(-79), 0.001f);
        assertTrue(scanner.calculateDistance(-90) > scanner.calculateDistance(-70));
    }

    @Test
    public void compassHeadingTurnsTheArrowAndLowAccuracyAsksForCalibration() throws Exception {
        MainActivity home = MapTest.homeWithMapData();
        SensorManager sensors = (SensorManager) home.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sensors are added and their features declared before the map screen is built.
        Shadows.shadowOf(sensors).addSensor(accelerometer);
        Shadows.shadowOf(sensors).addSensor(compass);
        Shadows.shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        Shadows.shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        Intent atBooth = new Intent(home, MapActivity.class).putExtra("from_map", true).putExtra("boothNo", "A101");
        final MapActivity screen = Robolectric.buildActivity(MapActivity.class, atBooth).setup().get();
        final MapFragment map = MapTest.mapOf(screen);
        AppStart.idleUntil(() -> map.getMarkerList() != null && map.getMarkerList().size() == 1, 30000);
        LocationManager location = StaticVarRestore.mapManagerHashMap.get("1").getLocationManager();

        // a caller of the module's heading updates: the arrow turns, low accuracy asks for calibration
        final float[] heading = {Float.NaN};
        final int[] readings = {0};
        // The callback records the last degree, counts readings, turns the map's arrow and passes
        // the accuracy to the calibration dialog.
        location.startUpdatingHeading((degree, accuracy, response) -> {
            heading[0] = degree;
            readings[0]++;
            map.reloadHeading(degree);
            AccuracyDialog.getInstance(screen).setAccuracy(accuracy);
        });
        // the phone lies flat, its top towards magnetic east
        // (the first reading averages in the samples taken before the sensors answered)
        for (int i = 0; i < 100 && readings[0] < 2; i++) {
            // Each round sends one accelerometer and one magnetometer sample with low accuracy and
            // a rising timestamp. It runs for at most 100 rounds and stops after the second
            // reading.
            Shadows.shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{0f, 0f, 9.81f}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_LOW).setTimestamp(i).build());
            Shadows.shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass)
                    .setValues(new float[]{-30f, 0f, -40f}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_LOW).setTimestamp(i).build());
            AppStart.idleUntil(() -> false, 20);
        }
        // abs accepts either sign for east, within 5 degrees.
        assertEquals(90f, Math.abs(heading[0]), 5f);
        android.app.Dialog calibrate = ShadowDialog.getLatestDialog();
        assertTrue(calibrate.isShowing());
        location.stopUpdatingHeading();
        // Stopping heading updates must close the calibration dialog.
        assertTrue(!calibrate.isShowing());
    }
}
