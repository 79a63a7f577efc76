package tw.melmemex.map.Data;

import java.io.Serializable;

/**
 * Map beacon record. Position, ids and screen coordinates are fixed at construction; rssi and dist
 * start at zero and are updated later, and the group id can be reassigned.
 */
public class Beacon implements Serializable {
    private int beaconId;
    private int majorId;
    private int minorId;
    private float x;
    private float y;
    private float z;
    private int status;
    private int screenX;
    private int screenY;
    private String floorId;
    private String uuid;
    private String groupId;
    private String buildingId;
    /**
     * Last received signal strength; stays 0 until setRssi is called.
     */
    private float rssi;
    /**
     * Distance estimate; stays 0 until setDist is called, so a zero may just mean no reading yet.
     */
    private float dist;

    public Beacon(int beaconId, int majorId, int minorId, float x
            , float y, float z, int status, int screenX, int screenY
            , String floorId, String uuid, String groupId, String buildingId) {
        this.beaconId = beaconId;
        this.majorId = majorId;
        this.minorId = minorId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.status = status;
        this.screenX = screenX;
        this.screenY = screenY;
        this.floorId = floorId;
        this.uuid = uuid;
        this.groupId = groupId;
        this.buildingId = buildingId;
    }

    /**
     *@return Beacon id.
     */
    public int getBeaconId() { return beaconId; }

    /**
     *@return Beacon major id.
     */
    public int getMajorId() { return majorId; }

    /**
     *@return Beacon minor id.
     */
    public int getMinorId() { return minorId; }

    /**
     *@return Beacon x coordinate.
     */
    public float getX() {return x; }

    /**
     *@return Beacon y coordinate.
     */
    public float getY() { return y; }

    /**
     *@return Beacon z coordinate.
     */
    public float getZ() {
        return z;
    }

    /**
     *@return Beacon's status.
     */
    public int getStatus() {
        return status;
    }

    /**
     *@return Beacon's screen x coordinate.
     */
    public int getSx() { return screenX; }

    /**
     *@return Beacon's screen y coordinate.
     */
    public int getSy() { return screenY; }

    /**
     *@return Beacon's floor id that it located.
     */
    public String getFloorId() { return floorId; }

    /**
     *@return Beacon's uuid.
     */
    public String getUuid() { return uuid; }

    /**
     *@return Beacon's group id.
     */
    public String getGroupId() { return groupId; }

    /**
     *@return Beacon's building id that it located.
     */
    public String getBuildingId() { return buildingId; }

    /**
     * Only stores the value; no range check or smoothing is applied.
     */
    public void setRssi(float rssi) { this.rssi = rssi; }

    public float getRssi() { return rssi; }

    public void setDist(float dist) { this.dist = dist; }

    public float getDist() { return dist; }

    /**
     * The only identity field that can change after construction.
     */
    public void setGroupId(String groupId) { this.groupId = groupId; }
}
