/*
 * Holds a building's id, version number and name, and turns a numeric traffic-flow code into a
 * TrafficFlow value when it is built. Being Serializable, the whole object can be passed on or
 * stored at once.
 */
package tw.melmemex.map.Data;

import java.io.Serializable;

public class Building implements Serializable {
    private String buildingId;
    private float version;
    private String buildingName;
    private TrafficFlow trafficFlow;

    public Building(String buildingId, float ver, int trafficFlowCode, String buildingName) {
        this.buildingId = buildingId;
        this.version = ver;
        this.buildingName = buildingName;

        // Codes 1, 2 and 3 map to Escalator, Elevator and Stairs. Any other code, such as 0 or 7,
        // falls to Near, so trafficFlow is never null after construction.
        switch (trafficFlowCode) {
            case 1:
                trafficFlow = TrafficFlow.Escalator;
                break;

            case 2:
                trafficFlow = TrafficFlow.Elevator;
                break;

            case 3:
                trafficFlow = TrafficFlow.Stairs;
                break;

            default:
                trafficFlow = TrafficFlow.Near;
                break;
        }
    }

    public float getVer() { return version; }

    /**
     *@return Building id.
     */
    public String getBuildingId() { return buildingId; }

    /**
     *@return Name of the building.
     */
    public String getBuildingName() {
        return buildingName;
    }

    public TrafficFlow getTrafficFlow() { return trafficFlow; }

    public static enum TrafficFlow {
        Near(0),
        Escalator(1),
        Elevator(2),
        Stairs(3);

        private final int value;

        TrafficFlow(int value) { this.value = value; }

        /**
         * Gives the same number the constructor switch maps from, so a building made with code 2
         * reports 2. One made with code 7 reports 0, because it became Near.
         */
        public int getValue() { return this.value; }
    }
}
