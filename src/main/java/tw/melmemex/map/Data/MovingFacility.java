/*
 * Holds a building id, a floor id, a map point and a Type value, all fixed by the constructor and
 * read back through getters.
 */
package tw.melmemex.map.Data;

import android.graphics.PointF;

public class MovingFacility {
    /**
     * Each constant carries a fixed integer code from getValue. The codes are not consecutive:
     * they run 1 to 4, then 8, 11 and 12.
     */
    public static enum Type {
        Escalator_Up_In(1),
        Escalator_Up_Out(2),
        Escalator_Down_In(3),
        Escalator_Down_Out(4),
        Elevator(8),
        Entrance_In(11),
        Entrance_Out(12);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() { return value; }
    }

    private String buildingId;
    private String floorId;
    private PointF point;
    private Type type;

    public MovingFacility(String buildingID, String floorID
            , PointF pointF, Type type) {
        buildingId = buildingID;
        floorId = floorID;
        point = pointF;
        this.type = type;
    }

    public String getBuildingID() { return buildingId; }
    public String getFloorID() { return floorId; }
    public PointF getPointF() { return point; }
    public Type getType() { return type; }
}
