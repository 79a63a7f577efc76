/*
 * Mutable holder for one step of a route: its index, floor, point, turn direction and kind.
 * Direction defaults to STRAIGHT and type to NONE until set. Point and floor stay null and index
 * stays 0 until their setters run, and no setter checks its value.
 */
package tw.melmemex.map.Data;

import android.graphics.PointF;

public class RoutePoint {
    private int index;
    private PointF point;
    private String floorId;
    private Direction direction = Direction.STRAIGHT;
    private Type type = Type.NONE;

    public enum Direction {
        LEFT,
        RIGHT,
        STRAIGHT,
        BACK
    }

    public enum Type {
        START,
        END,
        MIDDLE,
        ESCALATOR,
        ELEVATOR,
        NONE,
        USER
    }

    public void setIndex(int index) { this.index = index; }

    public int getIndex() { return index; }

    public void setFloorId(String floorId) { this.floorId = floorId; }

    public String getFloorId() { return floorId; }

    public void setPointF(PointF point) { this.point = point; }

    public PointF getPointF() { return point; }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public Direction getDirection() { return direction; }

    public void setType(Type type) { this.type = type; }

    public Type getType() { return type; }
}
