/*
 * Plans indoor routes through an ordered list of route items inside one building and keeps the
 * latest result, so it can be recomputed from a new user position or have its user point moved
 * along it. startRoute checks its inputs and starts a single RouteTask on its own thread. The task
 * joins per-pair paths from the RoutePlanner and, where a pair spans floors, adds one segment per
 * floor through appendFloorSegment, which uses elevators or escalators. It then sets indexes, turn
 * directions and START/END types, and finishRoute delivers the list on the main thread and stores
 * it in routePoints. routeTask being non-null marks a task in progress; routeLock guards starting
 * a task and the user-point update, and dataLock keeps route computation and release() from
 * overlapping.
 */
package tw.melmemex.map;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tw.melmemex.map.Data.Building;
import tw.melmemex.map.Data.Floor;
import tw.melmemex.map.Data.MovingFacility;
import tw.melmemex.map.Data.Position;
import tw.melmemex.map.Data.RouteItem;
import tw.melmemex.map.Data.RoutePoint;
import tw.melmemex.utils.Utils;

public class RouteManager {
    private Context context;
    private Building building;
    /**
     * Computes the path on a single floor between given points; one instance serves every task of
     * this manager, and release() reloads its road data.
     */
    private RoutePlanner routeCalculator;
    /**
     * Non-null while a route task is in progress: it is set under routeLock in startRoute and
     * cleared by finishRoute, so it acts as the one-task-at-a-time flag.
     */
    private RouteTask routeTask;
    /**
     * Latest route, replaced by finishRoute on the main thread and by updateRouteWithPosition; it
     * stays null until a route is first delivered, which both position methods report as code 403.
     */
    private List<RoutePoint> routePoints;
    /**
     * Floor list of the building, loaded on first use by getFloorIndex or appendFloorSegment and
     * then cached; a cross-floor route walks a range of indexes into this list.
     */
    private List<Floor> floors;
    private final String errorMessage = "Have null parameters";
    private final Object routeLock = new Object();
    /**
     * Held by a route task for its whole computation and by release(), so the planner's road data
     * is never reloaded halfway through planning.
     */
    private final Object dataLock = new Object();

    /**
     * A null context or building fails with NullPointerException before any field is set; the
     * planner is built from the building id.
     */
    RouteManager(Context context, Building building) throws Exception {
        if (context == null || building == null) {
            throw new NullPointerException(errorMessage);
        }
        this.context = context;
        this.building = building;
        this.routeCalculator = new RoutePlanner(context, building.getBuildingId());
    }

    /**
     * Blocks until any running route task releases dataLock, then reloads the road data.
     */
    void release() {
        synchronized (dataLock) {
            // reload road data
            routeCalculator.loadRoad(context);
        }
    }

    /**
     * To start compute route a set of the RoutePoints.
     * With default traffic flow in the building.
     * Also see {@link #startRoute(List, Building.TrafficFlow, StartRouteCallback)}
     * @param routeItemList             A list of the RouteItems
     * @param startRouteCallback      A callback to callback routePoints are result of the computing
     */
    public void startRoute(@NonNull List<RouteItem> routeItemList, @NonNull StartRouteCallback startRouteCallback) {
        startRoute(routeItemList, building.getTrafficFlow(), startRouteCallback);
    }

    /**
     * To start compute route a set of the RouteItems.
     * With specific traffic flow in the building, and means how to across
     * floor with route (Elevator, Escalator, Stairs, Near)
     * @param routeItemList             A list of the RouteItems
     * @param trafficFlow               Traffic flow in the building.
     *                                  see {@link Building.TrafficFlow#Elevator}
     *                                  {@link Building.TrafficFlow#Escalator}
     *                                  {@link Building.TrafficFlow#Stairs}
     *                                  {@link Building.TrafficFlow#Near}
     * @param startRouteCallback      A callback to callback routePoints are result of the computing
     */
    public void startRoute(@NonNull List<RouteItem> routeItemList, Building.TrafficFlow trafficFlow, @NonNull StartRouteCallback startRouteCallback) {
        // Routing needs the building's database, found under the app's external files directory by
        // access key and building id; if it is missing the callback gets
        // ShouldDownloadBuildingDataFirst and no other check runs.
        File databaseFile = new File(context.getExternalFilesDir(null) + "/PerfectMap/" + PerfectMap.getInstance(context).getAccessKey() + "/" + building.getBuildingId() + "/PerfectMap.sqlite");
        if(!databaseFile.exists()) {
            startRouteCallback.callback(null, new Response(Response.Status.Error, Response.ShouldDownloadBuildingDataFirst));
        } else {
            // Only a non-null list with fewer than two items, together with a non-null callback,
            // is reported through the callback (RouteItemListSizeLess2, for example for a single
            // item); a null list or a null callback throws NullPointerException instead.
            if (routeItemList == null || routeItemList.size() < 2 || startRouteCallback == null) {
                if (startRouteCallback == null || routeItemList == null || routeItemList.size() >= 2) {
                    throw new NullPointerException(errorMessage);
                }
                startRouteCallback.callback(null, new Response(Response.Status.Error, Response.RouteItemListSizeLess2));
            } else if (routeTask == null) {
                synchronized (routeLock) {
                    if (routeTask == null) {
                        try {
                            // The task runs on a new thread, so startRoute returns before any
                            // routing is done; the result comes later on the main thread through
                            // finishRoute.
                            routeTask = new RouteTask(routeItemList, trafficFlow, startRouteCallback);
                            new Thread(routeTask).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        startRouteCallback.callback(null, new Response(Response.Status.Error, Response.LastStartRouteTaskStillRunning));
                    }
                }
            } else {
                startRouteCallback.callback(null, new Response(Response.Status.Error, Response.LastStartRouteTaskStillRunning));
            }
        }
    }

    /**
     * Recompute User RoutePoint with Position
     * Also see {@link #updateRouteWithPosition(Position, UpdateRouteWithPositionCallback)}
     * @param position               User's position
     * @param startRouteCallback     A callback to callback routePoints is result of computing
     */
    public void reloadRouteWithPosition(@NonNull Position position, @NonNull StartRouteCallback startRouteCallback) {
        reloadRouteWithPosition(position, building.getTrafficFlow(), startRouteCallback);
    }

    /**
     * Recompute User RoutePoint with Position
     * Also see {@link #updateRouteWithPosition(Position, UpdateRouteWithPositionCallback)}
     * @param position               User's position
     * @param trafficFlow            Traffic flow in the building
     * @param startRouteCallback     A callback to callback routePoints is result of computing
     */
    public void reloadRouteWithPosition(@NonNull Position position, Building.TrafficFlow trafficFlow, @NonNull StartRouteCallback startRouteCallback) {
        // With a non-null callback, a missing stored route is reported as code 403 and a null
        // position as code 2; a null callback throws.
        if (position == null || startRouteCallback == null || routePoints == null) {
            if (startRouteCallback == null) {
                throw new NullPointerException(errorMessage);
            }
            startRouteCallback.callback(null, new Response(Response.Status.Error, routePoints == null ? 403 : 2));
        } else {
            // rebuild the route items from the tracked route, the user point is replaced by the given position
            List<RouteItem> routeItemList = new ArrayList<>();
            // Points before the USER point are dropped, the USER point becomes the given position,
            // and after it only MIDDLE and END points are kept as waypoints. Example: START, NONE,
            // USER, NONE, MIDDLE, NONE, END gives the items position, MIDDLE point, END point.
            for (RoutePoint tempPoint : routePoints) {
                RouteItem tempItem = null;
                // Middle and end points are only taken after a first item exists
                if (routeItemList.size() > 0 && (tempPoint.getType() == RoutePoint.Type.MIDDLE || tempPoint.getType() == RoutePoint.Type.END)) {
                    tempItem = new RouteItem(tempPoint.getPointF(), tempPoint.getFloorId());
                } else if (tempPoint.getType() == RoutePoint.Type.USER) {
                    tempItem = new RouteItem(position.getPointF(), position.getFloorId());
                }
                if (tempItem != null) {
                    routeItemList.add(tempItem);
                }
            }

            // An empty list means the stored route had no USER point, because MIDDLE and END
            // points are only taken after the user item has been added. A single item is still
            // passed on, and startRoute answers it with RouteItemListSizeLess2.
            if (routeItemList.size() > 0) {
                startRoute(routeItemList, trafficFlow, startRouteCallback);
            } else {
                startRouteCallback.callback(null, new Response(Response.Status.Error, Response.NotFindUserPoint));
            }
        }
    }


    /**
     * Update the User RoutePoint with Position
     * Also see {@link #reloadRouteWithPosition(Position, StartRouteCallback)}
     *
     * @param position User's position
     * @throws NullPointerException if the callback is null
     */
    public void updateRouteWithPosition(@NonNull Position position, @NonNull UpdateRouteWithPositionCallback updateRouteWithPositionCallback) {
        // Same guard as reloadRouteWithPosition: code 403 with no stored route, code 2 for a null
        // position, and an exception for a null callback.
        if (position == null || updateRouteWithPositionCallback == null || routePoints == null) {
            if (updateRouteWithPositionCallback == null) {
                throw new NullPointerException(errorMessage);
            }
            updateRouteWithPositionCallback.callback(null, 0, new Response(Response.Status.Error, routePoints == null ? 403 : 2));
        } else {
            // Runs on the caller's thread and calls the callback directly, with no main-thread
            // posting; routeLock is the same lock startRoute uses to create a task.
            synchronized (routeLock) {
                // Works on a copy that replaces routePoints at the end, so the list stored earlier
                // is never edited in place.
                final List<RoutePoint> routePointList = new ArrayList<>(routePoints);

                PointF userPoint = position.getPointF();
                boolean startSearch = false;
                // NaN means no candidate yet; Double.compare treats NaN as equal to itself, so the
                // first point on the user's floor is always taken. If no point lies on that floor,
                // NaN is passed to the callback as the distance.
                double minDistance = Double.NaN;
                int recordIndex = -1;

                if (routePointList.size() > 0) {
                    // findUserIndex returns 0 when there is no USER point, and the search then
                    // starts at the first route point.
                    int userIndex = findUserIndex(routePointList);
                    //search nearly route point
                    for (int i = userIndex; i < routePointList.size() - 1; i++) {
                        String floorId = routePointList.get(i).getFloorId();
                        if (floorId.equals(position.getFloorId())) {
                            startSearch = true;
                            PointF tempPoint = new PointF(routePointList.get(i).getPointF().x, routePointList.get(i).getPointF().y);
                            //distance between temp point to current point
                            double tempDist = Math.sqrt(Math.pow(userPoint.x - tempPoint.x, 2) + Math.pow(userPoint.y - tempPoint.y, 2));
                            //update minDistance and index
                            if (Double.compare(minDistance, Double.NaN) == 0 || tempDist < minDistance) {
                                minDistance = tempDist;
                                recordIndex = i;
                            }
                        } else if (startSearch) {
                            //stop search when the route leaves the user's floor
                            break;
                        }
                    }
                    //update route point with temp user point
                    if (recordIndex > userIndex || recordIndex == 0) {
                        RoutePoint tempUserPoint = routePointList.get(userIndex);
                        //remove old user route
                        if (tempUserPoint.getType() == RoutePoint.Type.USER) {
                            // Removing the old USER point shifts every later point left by one, so
                            // recordIndex is decreased to keep pointing at the same nearest point.
                            routePointList.remove(userIndex);
                            if (recordIndex > 0) {
                                recordIndex--;
                            }
                        }
                        //update new user route temp point
                        RoutePoint userRoutePoint = new RoutePoint();
                        userRoutePoint.setType(RoutePoint.Type.USER);
                        userRoutePoint.setFloorId(position.getFloorId());
                        // Only the new USER point gets an index; the other points keep the indexes
                        // set when the route was computed.
                        userRoutePoint.setIndex(recordIndex);

                        // corner is the nearest point; the USER point is inserted just before it,
                        // on the segment that leads from the previous point to it.
                        PointF corner = routePointList.get(recordIndex).getPointF();
                        //nearest point is the first one, place the user on it
                        if (recordIndex == 0) {
                            userRoutePoint.setPointF(corner);
                        } else {
                            //is normal situation
                            PointF lastPoint = routePointList.get(recordIndex - 1).getPointF();
                            //project the user position onto the segment ending at the corner, or use the corner
                            if (lastPoint.x - corner.x == 0) {
                                // A segment whose two ends share x is treated as vertical, and the
                                // user's y is kept if it lies between them. Example: last (0,0),
                                // corner (0,10), user (3,7) gives (0,7); user (3,12) is outside
                                // and is snapped to the corner (0,10).
                                if (lastPoint.y < corner.y && userPoint.y <= corner.y && userPoint.y >= lastPoint.y) {
                                    userRoutePoint.setPointF(new PointF(corner.x, userPoint.y));
                                } else if (lastPoint.y > corner.y && userPoint.y >= corner.y && userPoint.y <= lastPoint.y) {
                                    userRoutePoint.setPointF(new PointF(corner.x, userPoint.y));
                                } else {
                                    userRoutePoint.setPointF(new PointF(corner.x, corner.y));
                                }
                            } else {
                                // Any segment whose ends differ in x is treated as horizontal at
                                // the corner's y. Example: last (10,5), corner (2,5), user (6,9)
                                // takes the second branch and gives (6,5).
                                if (lastPoint.x < corner.x && userPoint.x <= corner.x && userPoint.x >= lastPoint.x) {
                                    userRoutePoint.setPointF(new PointF(userPoint.x, corner.y));
                                } else if (lastPoint.x > corner.x && userPoint.x >= corner.x && userPoint.x <= lastPoint.x) {
                                    userRoutePoint.setPointF(new PointF(userPoint.x, corner.y));
                                } else {
                                    userRoutePoint.setPointF(new PointF(corner.x, corner.y));
                                }
                            }
                        }

                        routePointList.add(recordIndex, userRoutePoint);
                    }
                }
                // The copy is stored even when no point moved, and the callback always gets Ready
                // status here, with minDistance narrowed to float.
                routePoints = routePointList;

                updateRouteWithPositionCallback.callback(routePointList, (float) minDistance, new Response(Response.Status.Ready, Response.Ready));
            }
        }
    }

    /**
     * Called on the task thread at every exit of RouteTask. Storing routePoints and running the
     * callback are posted to the main looper, but routeTask is cleared at once on the task thread,
     * so a new startRoute can be accepted before the previous result is delivered. With a null
     * callback the result is not stored.
     */
    private void finishRoute(final StartRouteCallback startRouteCallback, final Response response, final List<RoutePoint> routePointList) {
         if (startRouteCallback != null) {
             mainHandler.post(new Runnable() {
                 @Override
                 public void run() {
                     routePoints = routePointList;
                     startRouteCallback.callback(routePointList, response);
                 }
             });
         }
        routeTask = null;
    }


    /**
     * Append routePoint on floor
     * @param currentIndex  routeItem current index in routeItems
     * @param routeItems        All of the routeItems
     * @param floorIndex        Floor position in the floor list of current building
     * @param startRouteItem    Start routeItem
     * @param endRouteItem      End routeItem
     * @param trafficFlow       Traffic flow in the building
     * @param reverse           True when the route goes down the floor list
     * @param routePointList    All of the computing result of routePoints
     * @param tryCount          Number of traffic flows already tried on this floor
     */
    private void appendFloorSegment(int currentIndex, List<RouteItem> routeItems, int floorIndex, RouteItem startRouteItem, RouteItem endRouteItem, Building.TrafficFlow trafficFlow, boolean reverse, List<RoutePoint> routePointList, int tryCount) {
        // Loads the floor list only once; later calls, and getFloorIndex, reuse the cached list.
        if (floors == null) {
            floors = DataManager.getFloorListByBuilding(context, building.getBuildingId());
        }
        // What is looked up depends on the floor's role. On the start floor only an exit facility
        // (next) near the start item is sought, and the last point gets a facility type. On the
        // end floor only an entry facility (match) near the end item is sought, and the first
        // point is typed. A floor in between looks up both. Only Escalator and Elevator set these
        // types; any other flow leaves all four null.
        MovingFacility.Type matchMovingFacilityType = null;
        MovingFacility.Type nextMovingFacilityType = null;
        RoutePoint.Type startRoutePointType = null;
        RoutePoint.Type endRoutePointType = null;
        Floor currentFloor = floors.get(floorIndex);
        boolean isOldStart = false;

        if (currentFloor.getFloorId().equals(startRouteItem.getFloorId())) {
            // True only for pairs after the first one. The last point already appended is then
            // popped and reused as this segment's start, so consecutive segments do not duplicate
            // the joint point. With no point appended yet there is nothing to reuse.
            if (currentIndex - 1 > 0 && currentIndex < routeItems.size() && !routePointList.isEmpty()) {
                isOldStart = true;
                RoutePoint oldStartRoutePoint = routePointList.get(routePointList.size() - 1);
                // This overwrites the point of the caller's RouteItem, so routing changes the item
                // list that was passed to startRoute.
                startRouteItem.setPointF(oldStartRoutePoint.getPointF());
                routePointList.remove(oldStartRoutePoint);
            }

            if (trafficFlow == Building.TrafficFlow.Escalator) {
                // reverse is true when the floor index decreases, and then the Down escalator
                // variants are used instead of the Up ones.
                if (!reverse) {
                    nextMovingFacilityType = MovingFacility.Type.Escalator_Up_Out;
                } else {
                    nextMovingFacilityType = MovingFacility.Type.Escalator_Down_Out;
                }
                endRoutePointType = RoutePoint.Type.ESCALATOR;
            } else if (trafficFlow == Building.TrafficFlow.Elevator) {
                nextMovingFacilityType = MovingFacility.Type.Elevator;
                endRoutePointType = RoutePoint.Type.ELEVATOR;
            }
        } else if (currentFloor.getFloorId().equals(endRouteItem.getFloorId())) {
            if (trafficFlow == Building.TrafficFlow.Escalator) {
                if (!reverse) {
                    matchMovingFacilityType = MovingFacility.Type.Escalator_Up_In;
                } else {
                    matchMovingFacilityType = MovingFacility.Type.Escalator_Down_In;
                }
                startRoutePointType = RoutePoint.Type.ESCALATOR;
            } else if (trafficFlow == Building.TrafficFlow.Elevator) {
                matchMovingFacilityType = MovingFacility.Type.Elevator;
                startRoutePointType = RoutePoint.Type.ELEVATOR;
            }

        } else {
            if (trafficFlow == Building.TrafficFlow.Escalator) {
                if (!reverse) {
                    matchMovingFacilityType = MovingFacility.Type.Escalator_Up_In;
                    nextMovingFacilityType = MovingFacility.Type.Escalator_Up_Out;
                } else {
                    matchMovingFacilityType = MovingFacility.Type.Escalator_Down_In;
                    nextMovingFacilityType = MovingFacility.Type.Escalator_Down_Out;
                }
                startRoutePointType = RoutePoint.Type.ESCALATOR;
                endRoutePointType = RoutePoint.Type.ESCALATOR;
            } else if (trafficFlow == Building.TrafficFlow.Elevator) {
                matchMovingFacilityType = MovingFacility.Type.Elevator;
                nextMovingFacilityType = MovingFacility.Type.Elevator;
                startRoutePointType = RoutePoint.Type.ELEVATOR;
                endRoutePointType = RoutePoint.Type.ELEVATOR;
            }
        }
        double matchMinDistance = -1;
        double nextMinDistance = -1;
        RouteItem matchRouteItem = null;
        RouteItem nextRouteItem = null;

        // For each wanted type, the nearest facility on this floor is chosen by squared distance,
        // which ranks them the same as true distance without a square root. Entry facilities are
        // measured from the end item and exit facilities from the start item.
        List<MovingFacility> movingFacilities = PerfectMap.getInstance(context).getMapManagerByBuildingId(building.getBuildingId()).getMovingFacilityListByFloor(currentFloor.getFloorId());
        for (MovingFacility movingFacility : movingFacilities) {
            MovingFacility.Type type = movingFacility.getType();
            if (type == matchMovingFacilityType) {
                double tempDistance = Math.pow(endRouteItem.getPointF().x - movingFacility.getPointF().x, 2) + Math.pow(endRouteItem.getPointF().y - movingFacility.getPointF().y, 2);
                if (matchMinDistance == -1 || tempDistance < matchMinDistance) {
                    matchMinDistance = tempDistance;
                    matchRouteItem = new RouteItem(movingFacility.getPointF(), currentFloor.getFloorId());
                }
            }

            if (type == nextMovingFacilityType) {
                double tempDistance = Math.pow(startRouteItem.getPointF().x - movingFacility.getPointF().x, 2) + Math.pow(startRouteItem.getPointF().y - movingFacility.getPointF().y, 2);
                if (nextMinDistance == -1 || tempDistance < nextMinDistance) {
                    nextMinDistance = tempDistance;
                    nextRouteItem = new RouteItem(movingFacility.getPointF(), currentFloor.getFloorId());
                }
            }
        }

        // When no facility fits, the method calls itself with the next flow in the cycle Elevator,
        // Escalator, Stairs, Elevator. Example with no matching facilities: tryCount 0 Elevator, 1
        // Escalator, 2 Stairs, 3 Elevator, then the tryCount < 3 check stops it and this floor
        // adds no points. Near maps to null, and a null flow stops at the next call.
        if (matchRouteItem == null && nextRouteItem == null) {
            Building.TrafficFlow nextTrafficFlow = null;
            if (tryCount < 3 && trafficFlow != null) {
                switch (trafficFlow) {
                    case Elevator:
                        nextTrafficFlow = Building.TrafficFlow.Escalator;
                        break;
                    case Escalator:
                        nextTrafficFlow = Building.TrafficFlow.Stairs;
                        break;
                    case Stairs:
                        nextTrafficFlow = Building.TrafficFlow.Elevator;
                        break;
                }
                appendFloorSegment(currentIndex, routeItems, floorIndex, startRouteItem, endRouteItem, nextTrafficFlow, reverse, routePointList, tryCount + 1);
            }
        } else {
            // A missing entry facility makes the segment start at the start item, and a missing
            // exit makes it end at the end item. The local routePoints hides the field of the same
            // name.
            List<RoutePoint> routePoints = routeCalculator.planRoute(context,
                    currentFloor.getFloorId(),
                    new PointF[] {matchRouteItem == null ? startRouteItem.getPointF() : matchRouteItem.getPointF(),
                            nextRouteItem == null ? endRouteItem.getPointF() : nextRouteItem.getPointF()},
                    false);

            if (routePoints.size() > 0) {
                // Order matters: startRoutePointType is applied after MIDDLE, so on middle and end
                // floors the facility type wins, while on the start floor (where it is null) the
                // reused joint point stays MIDDLE.
                if (isOldStart) {
                    routePoints.get(0).setType(RoutePoint.Type.MIDDLE);
                }
                if (startRoutePointType != null) {
                    routePoints.get(0).setType(startRoutePointType);
                }
                if (endRoutePointType != null) {
                    routePoints.get(routePoints.size() - 1).setType(endRoutePointType);
                }
                routePointList.addAll(routePoints);
            }
        }
    }

    /**
     * Get the floor position in the {@link #floors} with specific floor identifier
     * @param floorId       Target floor identifier
     * @return              The floor position in the {@link #floors}, return -1 if not have any
     */
    private int getFloorIndex(String floorId) {
        // Returns -1 for an empty id, a floor list that could not be loaded, or an id not in the
        // list; otherwise it returns the index of the first matching floor, found by a linear
        // scan.
        int index = -1;
        if (!Utils.isEmptyString(floorId)) {
            if (floors == null) {
                floors = DataManager.getFloorListByBuilding(context, building.getBuildingId());
            }

            if (floors != null) {
                for (int count = 0; count < floors.size(); count++) {
                    Floor tempFloor = floors.get(count);
                    if (floorId.equals(tempFloor.getFloorId())) {
                        index = count;
                        break;
                    }
                }
            }
        }

        return index;
    }

    private float distance(PointF p1, PointF p2) {
        // Straight-line distance narrowed to float; used to choose the nearest facility for Near
        // routing.
        return (float) Math.sqrt(Math.pow(p2.x - p1.x, 2) + Math.pow(p2.y - p1.y, 2));
    }

    /**
     * To find user position index of the route point list
     */
    private int findUserIndex(List<RoutePoint> routePoints) {
        // Returns 0 both when the first point is USER and when no point is, and callers cannot
        // tell the two apart.
        int index = 0;

        for (int i = 0; i < routePoints.size(); i++) {
            if (routePoints.get(i).getType() == RoutePoint.Type.USER) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Bound to the main looper so finishRoute delivers results on the main thread; field
     * initializers run before the constructor body, so it exists before any task can start.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    public interface UpdateRouteWithPositionCallback {
        /**
         * distance is the distance from the user to the nearest route point on the user's floor,
         * or NaN when the route has no point on that floor.
         */
        void callback(List<RoutePoint> routePoints, float distance, Response response);
    }

    public interface StartRouteCallback {
        void callback(List<RoutePoint> routePoints, Response response);
    }

    /**
     * One instance per accepted startRoute call; it holds the items, the requested flow and the
     * callback, and reports through finishRoute.
     */
    private class RouteTask implements Runnable {
        private List<RouteItem> routeItems;
        private Building.TrafficFlow trafficFlow;
        private StartRouteCallback callback;

        public RouteTask(@NonNull List<RouteItem> routeItems, Building.TrafficFlow trafficFlow, StartRouteCallback startRouteCallback) {
            this.routeItems = routeItems;
            this.trafficFlow = trafficFlow;
            this.callback = startRouteCallback;
        }

        @Override
        public void run() {
            synchronized (dataLock) {
                List<RoutePoint> routePointList = new ArrayList<>();
                RouteItem startRouteItem;
                RouteItem endRouteItem;
                // Starts as the requested flow; for Near it is replaced, on each cross-floor pair,
                // by the flow of the nearest suitable facility.
                Building.TrafficFlow currentTrafficFlow = trafficFlow;

                // Routes each consecutive pair of items: items A, B, C give the pairs (A,B) and
                // (B,C).
                for (int i = 1; i < routeItems.size(); i++) {
                    startRouteItem = routeItems.get(i - 1);
                    endRouteItem = routeItems.get(i);

                    // A null item ends the task with HaveNullParameter and the points collected so
                    // far.
                    if (startRouteItem == null || endRouteItem == null) {
                        finishRoute(callback, new Response(Response.Status.Error, Response.HaveNullParameter), routePointList);
                        return;
                    }

                    // don't need reference different floor, only get path on floor
                    if (startRouteItem.getFloorId().equals(endRouteItem.getFloorId())) {
                        // continue from the last point of the previous segment
                        if (routePointList.size() > 0) {
                            // The previous segment's last point is this pair's start, so it is
                            // removed and replanned from, which keeps the joint from appearing
                            // twice; this also overwrites the start item's point.
                            RoutePoint oldStartRoutePoint = routePointList.get(routePointList.size() - 1);
                            startRouteItem.setPointF(oldStartRoutePoint.getPointF());
                            routePointList.remove(oldStartRoutePoint);
                        }

                        // The last argument is true for every pair except the final one.
                        List<RoutePoint> currentRoutePoints = routeCalculator.planRoute(context,
                                startRouteItem.getFloorId(),
                                new PointF[] {startRouteItem.getPointF(), endRouteItem.getPointF()},
                                i != routeItems.size() - 1);

                        // For every pair after the first, the segment's first point (the joint at
                        // an intermediate item) is marked MIDDLE, which is what
                        // reloadRouteWithPosition later uses to rebuild waypoints. The second
                        // condition always holds inside this loop.
                        if (currentRoutePoints.size() > 0 && i - 1 > 0 && i - 1 < routeItems.size() - 1) {
                            currentRoutePoints.get(0).setType(RoutePoint.Type.MIDDLE);
                        }
                        routePointList.addAll(currentRoutePoints);
                    } else {
                        //get the moving facilities on the start floor
                        List<MovingFacility> movingFacilities = PerfectMap.getInstance(context).getMapManagerByBuildingId(building.getBuildingId()).getMovingFacilityListByFloor(startRouteItem.getFloorId());

                        //get start floor index
                        int startFloorIndex = getFloorIndex(startRouteItem.getFloorId());
                        //get end floor index
                        int endFloorIndex = getFloorIndex(endRouteItem.getFloorId());

                        // -1 means the floor id is not in this building's floor list.
                        if (startFloorIndex == -1 || endFloorIndex == -1) {
                            finishRoute(callback, new Response(Response.Status.Error, Response.RouteItemsNotInSameBuilding), routePointList);
                            return;
                        }

                        if (movingFacilities.size() > 0) {
                            // Candidates are Up_Out and Down_Out escalators and elevators,
                            // skipping escalators that go the wrong way for the direction of the
                            // floor index. Example: start index 1, end index 3 skips
                            // Escalator_Down_Out and compares Up_Out escalators and elevators by
                            // distance from the start item.
                            if (trafficFlow == Building.TrafficFlow.Near) {
                                //pick the nearest facility that leads in the right direction
                                float minDistance = 0;
                                MovingFacility minDistanceMovingFacility = null;

                                for (MovingFacility movingFacility : movingFacilities) {
                                    if (movingFacility.getType() == MovingFacility.Type.Escalator_Up_Out || movingFacility.getType() == MovingFacility.Type.Escalator_Down_Out || movingFacility.getType() == MovingFacility.Type.Elevator) {
                                        if (startFloorIndex < endFloorIndex && movingFacility.getType() == MovingFacility.Type.Escalator_Down_Out || startFloorIndex > endFloorIndex && movingFacility.getType() == MovingFacility.Type.Escalator_Up_Out) {
                                            continue;
                                        }

                                        float tempDistance = distance(startRouteItem.getPointF(), movingFacility.getPointF());
                                        if (minDistanceMovingFacility == null || tempDistance < minDistance) {
                                            minDistance = tempDistance;
                                            minDistanceMovingFacility = movingFacility;
                                        }
                                    }
                                }

                                if (minDistanceMovingFacility == null) {
                                    finishRoute(callback, new Response(Response.Status.Error, Response.MovingFacilityNotFound), routePointList);
                                    return;
                                } else {
                                    // Turns the chosen facility into a concrete flow, so Near
                                    // itself is never passed to appendFloorSegment from here.
                                    switch (minDistanceMovingFacility.getType()) {
                                        case Elevator:
                                            currentTrafficFlow = Building.TrafficFlow.Elevator;
                                            break;
                                        case Escalator_Up_In:
                                        case Escalator_Up_Out:
                                        case Escalator_Down_In:
                                        case Escalator_Down_Out:
                                            currentTrafficFlow = Building.TrafficFlow.Escalator;
                                            break;
                                    }
                                }
                            }

                            // Visits every floor index from start to end inclusive, one segment
                            // each. Example: start 3, end 1 visits floors 3, 2, 1 with reverse set
                            // to true.
                            if (startFloorIndex < endFloorIndex) {
                                for (int index = startFloorIndex; index <= endFloorIndex; index++) {
                                    appendFloorSegment(i, routeItems, index, startRouteItem, endRouteItem, currentTrafficFlow, false, routePointList, 0);
                                }
                            } else {
                                for (int index = startFloorIndex; index >= endFloorIndex; index--) {
                                    appendFloorSegment(i, routeItems, index, startRouteItem, endRouteItem, currentTrafficFlow, true, routePointList, 0);
                                }
                            }
                        } else {
                            finishRoute(callback, new Response(Response.Status.Error, Response.MovingFacilityNotFound), routePointList);
                            return;
                        }
                    }
                }

                //set indexes and turn directions
                for (int i = 0; i < routePointList.size(); i++) {
                    RoutePoint currentRoutePoint = routePointList.get(i);
                    currentRoutePoint.setIndex(i);
                    //update direction
                    if (currentRoutePoint.getType() == RoutePoint.Type.NONE && i - 1 >= 0 && i + 1 < routePointList.size()) {
                        PointF lastPoint = routePointList.get(i - 1).getPointF();
                        PointF currentPoint = routePointList.get(i).getPointF();
                        PointF nextPoint = routePointList.get(i + 1).getPointF();

                        if (currentPoint.x != nextPoint.x || currentPoint.y != nextPoint.y) {
                            //compute vector
                            int dx1 = nextPoint.x - currentPoint.x > 0 ? 1 : (nextPoint.x - currentPoint.x < 0 ? -1 : 0);
                            int dy1 = nextPoint.y - currentPoint.y > 0 ? 1 : (nextPoint.y - currentPoint.y < 0 ? -1 : 0);
                            int dx2 = currentPoint.x - lastPoint.x > 0 ? 1 : (currentPoint.x - lastPoint.x < 0 ? -1 : 0);
                            int dy2 = currentPoint.y - lastPoint.y > 0 ? 1 : (currentPoint.y - lastPoint.y < 0 ? -1 : 0);

                            int dotX = dx1 * dx2;
                            int dotY = dy1 * dy2;
                            RoutePoint.Direction direction = null;
                            if (dotX + dotY != 1) {
                                // dotX -1 means the x direction reverses, so BACK. With dotX 1 the
                                // route keeps its x direction and the default case sets nothing.
                                switch (dotX) {
                                    case -1:
                                        direction = RoutePoint.Direction.BACK;
                                        break;
                                    case 0:
                                        // Example: incoming (1,0) and outgoing (0,1) give dy1*dx2
                                        // = 1, so RIGHT; incoming (0,1) and outgoing (1,0) give
                                        // dx1*dy2 = 1, so LEFT. Incoming (0,1) and outgoing (0,-1)
                                        // make every product 0, so BACK.
                                        if ((dx1 * dy2) == 1) {
                                            direction = RoutePoint.Direction.LEFT;
                                        } else if ((dx1 * dy2) == -1) {
                                            direction = RoutePoint.Direction.RIGHT;
                                        } else if ((dy1 * dx2) == 1) {
                                            direction = RoutePoint.Direction.RIGHT;
                                        } else if ((dy1 * dx2) == -1) {
                                            direction = RoutePoint.Direction.LEFT;
                                        } else {
                                            direction = RoutePoint.Direction.BACK;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }

                            if (direction != null) {
                                currentRoutePoint.setDirection(direction);
                            }
                        }
                    }
                }

                // Fewer than two points means no usable path, so the result is an Error with
                // RouteFailed; otherwise the two ends are set to START and END, replacing any
                // facility or MIDDLE type they had.
                int responseCode = Response.RouteFailed;
                // Check route amount is correct
                if (routePointList.size() >= 2) {
                    routePointList.get(0).setType(RoutePoint.Type.START);
                    routePointList.get(routePointList.size() - 1).setType(RoutePoint.Type.END);
                    responseCode = Response.Ready;
                }

                finishRoute(callback, new Response(responseCode == Response.Ready ? Response.Status.Ready : Response.Status.Error, responseCode), routePointList);
            }
        }
    }
}
