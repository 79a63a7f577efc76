package tw.melmemex.utils.ble;

/** One iBeacon heard in a scan period; its RSSI is the period's average. */
public class ScannedBeacon {

  private final String uuid;
  private final int majorId, minorId;
  private final float rssi;

  public ScannedBeacon(String uuid, int majorId, int minorId, float rssi) {
    this.uuid = uuid;
    this.majorId = majorId;
    this.minorId = minorId;
    this.rssi = rssi;
  }

  public String getUuid() {
    return uuid;
  }

  public int getMajorId() {
    return majorId;
  }

  public int getMinorId() {
    return minorId;
  }

  public float getRssi() {
    return rssi;
  }
}
