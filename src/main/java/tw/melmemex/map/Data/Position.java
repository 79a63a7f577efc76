package tw.melmemex.map.Data;

import android.graphics.PointF;

/**
 * User or target position; radiusSize stays 0 until it is set.
 */
public class Position {
    private String floorId;
    private PointF point;
    private float radiusSize;

    public Position(String floorID, PointF pointF) {
        floorId = floorID;
        point = pointF;
    }

    /**
     *@return Position point.
     */
    public PointF getPointF() { return point; }

    /**
     *@return Position floor id.
     */
    public String getFloorId() { return floorId; }

    /**
     *@return Position radius size.
     */
    public float getRadiusSize() { return radiusSize; }

    /**
     *@param pointF Set position point.
     */
    public void setPointF(PointF pointF) { point = pointF; }

    /**
     *@param floorID Set position floor id.
     */
    public void setFloorId(String floorID) { floorId = floorID; }

    /**
     *@param radiusSize Set position radius size.
     */
    public void setRadiusSize(float radiusSize) { this.radiusSize = radiusSize; }

}
