package tw.melmemex.map.Data;

import java.io.Serializable;

/**
 * Floor record with map size and north setting, tied to its building.
 */
public class Floor implements Serializable {
    private String floorId;
    private String floorName;
    private int width;
    private int height;
    /**
     * North setting as given; the code does not fix its unit.
     */
    private float north;
    private String buildingId;

    public Floor(String floorId, String floorName, int width, int height, float north, String buildingId) {
        this.floorId = floorId;
        this.floorName = floorName;
        this.width = width;
        this.height = height;
        this.north = north;
        this.buildingId = buildingId;
    }

    /**
     *@return Floor id.
     */
    public String getFloorId() {
        return floorId;
    }

    /**
     *@return Floor name.
     */
    public String getFloorName() {
        return floorName;
    }

    /**
     *@return Floor width.
     */
    public int getWidth() {
        return width;
    }

    /**
     *@return Floor height.
     */
    public int getHeight() { return height; }

    /**
     *@return Floor north setting.
     */
    public float getNorth() {
        return north;
    }

    /**
     *@return Building ID which floor included.
     */
    public String getBuildingId() { return buildingId; }
}
