/*
 * Collects beacon frames from BLE advertisements that match an optional UUID filter.
 * onAdvertisement parses each frame and adds its RSSI to a per-beacon sum under the heard lock. A
 * runnable on the main thread drains those sums once per scan period through takePeriod and hands
 * their averages to the listener. startScan and stopScan begin and end both the system scan and
 * that timer.
 */
package tw.melmemex.utils.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Scans BLE advertisements for iBeacons of one proximity UUID and reports, once a scan period,
 * the beacons heard in it with their average RSSI, strongest first.
 */
public class BeaconScanner {

  public interface OnBeaconSearchListener {
    void onBeaconSearch(List<ScannedBeacon> beacons);
  }

  /**
   * Manufacturer id under which the beacon payload is looked up in each scan record.
   */
  static final int APPLE_COMPANY_ID = 0x004C;
  /** Measured power at one metre when an advertisement carries none usable. */
  static final float DEFAULT_TX_POWER = -59f;

  /**
   * getInstance keeps the first instance it creates, so the scan period passed in a later call is
   * not used.
   */
  private static BeaconScanner instance;

  private final BluetoothAdapter adapter;
  private final long scanPeriodMs;
  /**
   * Period ends run on the main looper, so the listener is called on the main thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private OnBeaconSearchListener listener;
  private String uuid;
  private boolean scanning;
  // "uuid:major:minor" -> {rssi sum, count}
  private final Map<String, float[]> heard = new LinkedHashMap<>();

  private final ScanCallback scanCallback = new ScanCallback() {
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
      if (result.getScanRecord() != null) {
        onAdvertisement(result.getScanRecord().getManufacturerSpecificData(APPLE_COMPANY_ID), result.getRssi());
      }
    }
  };

  private final Runnable periodEnd = new Runnable() {
    @Override
    public void run() {
      List<ScannedBeacon> beacons = takePeriod();
      if (listener != null) {
        listener.onBeaconSearch(beacons);
      }
      // The runnable reschedules itself only while scanning; stopScan also removes any pending
      // run.
      if (scanning) {
        handler.postDelayed(this, scanPeriodMs);
      }
    }
  };

  private BeaconScanner(Context context, float scanPeriodSeconds) {
    BluetoothManager manager = (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
    adapter = manager == null ? null : manager.getAdapter();
    scanPeriodMs = (long) (scanPeriodSeconds * 1000);
  }

  public static synchronized BeaconScanner getInstance(Context context, float scanPeriodSeconds) {
    if (instance == null) {
      instance = new BeaconScanner(context, scanPeriodSeconds);
    }
    return instance;
  }

  public BluetoothAdapter getBluetoothAdapter() {
    return adapter;
  }

  public void setOnBeaconSearchListener(OnBeaconSearchListener listener) {
    this.listener = listener;
  }

  public void startScan(String uuid) {
    // Upper-cased to match the upper-case hex built from advertisements. It is stored before the
    // checks below, so a call made while already scanning still changes the filter. A null uuid
    // accepts every beacon.
    this.uuid = uuid == null ? null : uuid.toUpperCase(Locale.US);
    BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
    // With no adapter, or no LE scanner (as when Bluetooth is off), neither the scan nor the timer
    // starts.
    if (scanner == null || scanning) {
      return;
    }
    scanning = true;
    scanner.startScan(scanCallback);
    handler.postDelayed(periodEnd, scanPeriodMs);
  }

  public void stopScan() {
    scanning = false;
    handler.removeCallbacks(periodEnd);
    BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
    if (scanner != null) {
      scanner.stopScan(scanCallback);
    }
    // The sums are dropped so readings from before the stop do not leak into the first period of
    // the next scan.
    synchronized (heard) {
      heard.clear();
    }
  }

  /**
   * Apple manufacturer data of an iBeacon: 0x02 0x15, 16 bytes UUID, major, minor (big-endian),
   * signed measured power at one metre.
   */
  void onAdvertisement(byte[] data, int rssi) {
    // 23 bytes in all: 2 header bytes, 16 for the UUID, 2 for major, 2 for minor and 1 for power.
    if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
      return;
    }
    StringBuilder hex = new StringBuilder();
    // Bytes 2..17 become 32 hex digits, with dashes after the 4th, 6th, 8th and 10th byte, giving
    // the 8-4-4-4-12 UUID layout.
    for (int i = 2; i < 18; i++) {
      hex.append(String.format(Locale.US, "%02X", data[i]));
      if (i == 5 || i == 7 || i == 9 || i == 11) {
        hex.append('-');
      }
    }
    if (uuid != null && !uuid.equals(hex.toString())) {
      return;
    }
    int major = ((data[18] & 0xff) << 8) | (data[19] & 0xff);
    int minor = ((data[20] & 0xff) << 8) | (data[21] & 0xff);
    synchronized (heard) {
      // Colons serve only as separators in the key, since the UUID text holds dashes; takePeriod
      // splits the key back into three parts.
      float[] sum = heard.get(hex + ":" + major + ":" + minor);
      if (sum == null) {
        sum = new float[]{0, 0};
        heard.put(hex + ":" + major + ":" + minor, sum);
      }
      sum[0] += rssi;
      sum[1]++;
    }
  }

  List<ScannedBeacon> takePeriod() {
    List<ScannedBeacon> beacons = new ArrayList<>();
    synchronized (heard) {
      for (Map.Entry<String, float[]> e : heard.entrySet()) {
        String[] key = e.getKey().split(":");
        float[] sum = e.getValue();
        // Each entry has a count of at least 1, so the mean is defined: hits of -70 and -80 give
        // -75.
        beacons.add(new ScannedBeacon(key[0], Integer.parseInt(key[1]), Integer.parseInt(key[2]), sum[0] / sum[1]));
      }
      heard.clear();
    }
    // Sorted by average RSSI, descending, so -60 comes before -75.
    Collections.sort(beacons, new Comparator<ScannedBeacon>() {
      @Override
      public int compare(ScannedBeacon a, ScannedBeacon b) {
        return Float.compare(b.getRssi(), a.getRssi());
      }
    });
    return beacons;
  }

  /**
   * Metres from RSSI by the log-distance model: 10 ^ ((txPower - rssi) / (10 * n)), n = 2 in free space.
   */
  public float calculateDistance(float rssi) {
    // With n = 2 the divisor is 20: an RSSI of -79 gives 10 ^ (20 / 20) = 10 m, and -59 gives 1 m.
    return (float) Math.pow(10d, (DEFAULT_TX_POWER - rssi) / 20d);
  }
}
