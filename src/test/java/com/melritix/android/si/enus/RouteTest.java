/*
 * Drives indoor routing in the map module under Robolectric. mapAtA101 opens the map screen at
 * booth A101 and waits for its single marker. route then reads the hall's MapManager from
 * StaticVarRestore under key "1" and asks its route manager for a two-point route. It blocks until
 * the callback fills a one-slot array with either the point list or the failure code. Each test
 * opens the map before calling route, and passes scans a returned point list for one point type.
 */
package com.melritix.android.si.enus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import tw.melmemex.map.Data.Building;
import tw.melmemex.map.Data.RouteItem;
import tw.melmemex.map.Data.RoutePoint;
import tw.melmemex.map.MapFragment;
import tw.melmemex.map.MapManager;
import tw.melmemex.map.Response;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {

    /** The map shown at booth A101, with its hall's map manager. */
    static MapFragment mapAtA101() throws Exception {
        MainActivity home = MapTest.homeWithMapData();
        Intent atBooth = new Intent(home, MapActivity.class).putExtra("from_map", true).putExtra("boothNo", "A101");
        final MapActivity screen = Robolectric.buildActivity(MapActivity.class, atBooth).setup().get();
        final MapFragment map = MapTest.mapOf(screen);
        // The null check must come first so size() is never called on a missing list. The wait
        // ends once exactly one marker is shown, or at 30000 ms.
        AppStart.idleUntil(() -> map.getMarkerList() != null && map.getMarkerList().size() == 1, 30000);
        return map;
    }

    /** Plans from (x1, y1) on floor1 to (x2, y2) on floor2; answers the points, or the error's code. */
    static Object route(Building.TrafficFlow flow, float x1, float y1, String floor1, float x2, float y2, String floor2) throws Exception {
        MapManager hall = StaticVarRestore.mapManagerHashMap.get("1");
        List<RouteItem> items = new ArrayList<>();
        items.add(new RouteItem(new PointF(x1, y1), floor1));
        items.add(new RouteItem(new PointF(x2, y2), floor2));
        // The lambda can only write through a final reference, so the result travels in a
        // one-element array. On Ready it holds the point list; on any other status it holds the
        // boxed response code, cast to Object so both ternary branches share one type.
        final Object[] answer = new Object[1];
        hall.getRouteManager().startRoute(items, flow, (points, response) ->
                answer[0] = response.status == Response.Status.Ready ? points : (Object) response.responseCode);
        // A non-null slot means the callback has run. Until then the test idles for up to 20000
        // ms.
        AppStart.idleUntil(() -> answer[0] != null, 20000);
        return answer[0];
    }

    @SuppressWarnings("unchecked")
    static boolean passes(Object route, RoutePoint.Type type) {
        // The unchecked cast trusts that route answered a list. Passing it an error code instead
        // throws ClassCastException here.
        for (RoutePoint p : (List<RoutePoint>) route) {
            if (p.getType() == type) {
                return true;
            }
        }
        return false;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void routeToABoothUpstairsIsDrawnThenCleared() throws Exception {
        MapFragment map = mapAtA101();
        // from the aisle below A101 on 1F to the aisle below B202 on 2F, by lift
        Object byLift = route(Building.TrafficFlow.Elevator, 450, 550, "101", 1050, 550, "102");
        List<RoutePoint> points = (List<RoutePoint>) byLift;
        // A route between floors "101" and "102" must begin with a START point and end with an END
        // point, and that last point must sit on the target floor.
        assertEquals(RoutePoint.Type.START, points.get(0).getType());
        assertEquals(RoutePoint.Type.END, points.get(points.size() - 1).getType());
        assertEquals("102", points.get(points.size() - 1).getFloorId());
        assertTrue(passes(byLift, RoutePoint.Type.ELEVATOR));
        // Drawing and then clearing the path asserts nothing further. The test only requires that
        // neither call throws.
        map.drawPath(points);
        map.clearPath();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void escalatorOrLiftAsAskedAndNoWayIntoAWalledCell() throws Exception {
        mapAtA101();
        // These are the same two end points as the lift test, so the requested flow alone decides
        // which connector the route uses.
        Object byEscalator = route(Building.TrafficFlow.Escalator, 450, 550, "101", 1050, 550, "102");
        assertTrue(passes(byEscalator, RoutePoint.Type.ESCALATOR));
        assertTrue(!passes(byEscalator, RoutePoint.Type.ELEVATOR));
        // 2F's aisle cell walled in at column 5, row 8 can't be reached
        assertEquals(Response.RouteFailed, route(Building.TrafficFlow.Elevator, 450, 550, "102", 550, 850, "102"));
    }
}
