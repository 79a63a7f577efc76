/*
 * A floor id and map point for a route stop. The constructor and both setters throw
 * NullPointerException for a null point or a floor id that Utils.isEmptyString reports empty, so
 * an instance never holds either.
 */
package tw.melmemex.map.Data;

import android.graphics.PointF;

import tw.melmemex.utils.Utils;

public class RouteItem {
    private final String errorMessage = "Have null parameters";

    private PointF point;
    private String floorId;

    public RouteItem(PointF point, String floorId) {
        // An empty floor id also raises NullPointerException here, so callers must catch that one
        // type for both cases.
        if(point == null || Utils.isEmptyString(floorId))
            throw new NullPointerException(errorMessage);

        this.point = point;
        this.floorId = floorId;
    }

    public void setPointF(PointF point) {
        if(point == null)
            throw new NullPointerException(errorMessage);

        this.point = point;
    }

    public void setFloorId(String floorId) {
        if(Utils.isEmptyString(floorId))
            throw new NullPointerException(errorMessage);

        this.floorId = floorId;
    }

    public PointF getPointF() { return point; }

    public String getFloorId() { return floorId; }
}
