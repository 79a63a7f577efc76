/*
 * Plans walking routes over a floor grid loaded from tbl_road. Cells are kept in a map keyed
 * "HallID_xRow_yCol", and only those rows are stored whose Type is not "1" or that carry a booth
 * number. planRoute finds the grid cells under the two given map points with locatePoint.
 * appendRouteSegment then calls findPath, which stores its arguments in fields that computePath
 * and createNode read, and runs a four-neighbour A*-style search. Each cell on the resulting path
 * becomes a RoutePoint at the centre of its rectangle in routeResult.
 */
package tw.melmemex.map;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.melmemex.map.Data.RoutePoint;
import tw.melmemex.utils.Logger;
import tw.melmemex.utils.MapDatabase;
import tw.melmemex.utils.Utils;

/**
 * 路徑規劃器
 */
class RoutePlanner {
    /**
     * The cell being expanded; once the search ends, its parent chain is the path.
     */
    private RouteNode currentNode;
    private List<RouteNode> openList;
    /**
     * Holds bare coordinates only, which is all createNode compares against.
     */
    private List<Point> closedList;
    /**
     * stepCost is charged for each orthogonal move and also scales the Manhattan heuristic;
     * turnCost is added whenever the direction changes.
     */
    public int stepCost = 10;
    public int diagonalCost = 14;
    public int turnCost = 10;
    private Context context;
    private String startBoothNo;
    private String endBoothNo;
    private String buildingId;
    private String floorId;
    private Point startPoint;
    private Point endPoint;
    /**
     * Cells that are absent from this map cannot be walked.
     */
    private Map<String, Map<String, String>> grid;
    /**
     * One list is reused and cleared on every planRoute call, so a list returned earlier changes
     * on the next call.
     */
    private ArrayList<RoutePoint> routeResult;
    /**
     * When false, the first cell of the end booth that the search selects ends the search, so the
     * route stops at the booth edge.
     */
    private boolean endBoothCanRoute = false;

    /**
     * Any failure while loading is swallowed, which leaves grid null or partly filled; planRoute
     * then returns an empty list.
     */
    public RoutePlanner(Context context, String buildingId) {
        this.buildingId = buildingId;
        try
        {
            String sqlCommander = "select * from tbl_road order by xRow, yCol";
            List<Map<String, String>> data = MapDatabase.queryBuilding(context, buildingId, sqlCommander);
            grid = new HashMap<>();

            for (Map<String, String> map : data) {
                String Type = map.get("Type");
                String Booth_NO = map.get("Booth_NO");
                String HallID = map.get("HallID");
                String xRow = map.get("xRow");
                String yCol = map.get("yCol");

                if (!Type.equals("1") || !Utils.isEmptyString(Booth_NO)){
                    grid.put(HallID + "_" + xRow + "_" + yCol, map);
                }
            }
            data.clear();
        } catch (Exception ignored) {
        }
    }

    /**
     * startPoint is the caller's own Point object, and computePath moves its x and y along as it
     * expands nodes, so after the call it holds the last cell expanded.
     */
    private List<Point> findPath(Context context, String floorId, String startBoothNo, String endBoothNo, Point startPoint, Point endPoint){
        this.floorId = floorId;
        this.context = context;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.startBoothNo = startBoothNo;
        this.endBoothNo = endBoothNo;
        List<Point> routeList = computePath();
        return routeList;
    }

    /**
     * Returns null when start and end are the same cell, or when both lie in the same non-empty
     * booth.
     */
    private List<Point> computePath(){
        // 失敗回傳null
        if ((startPoint.x == endPoint.x && startPoint.y == endPoint.y)
                || startPoint==null
                || endPoint==null
                || (!Utils.isEmptyString(startBoothNo)&&startBoothNo.equals(endBoothNo))){
            return null;
        }

        List<Point> pathList = new ArrayList<>();
        openList = new ArrayList<RouteNode>();
        closedList = new ArrayList<Point>();

        // The start node has direction 0 and each neighbour has a direction from 1 to 4, so the
        // first step always pays turnCost: 10 + 10 = 20 with the defaults.
        currentNode = new RouteNode(startPoint.x, startPoint.y, startBoothNo, 0, 0, 0, 0, null, turnCost);
        Point pTemp;
        pTemp = new Point(currentNode.getGridX(), currentNode.getGridY());
        closedList.add(pTemp);
        do /*|============路徑運算迴圈==============|*/
        {
            // The neighbours, in order, are up (y-1, dir 1), right (dir 2), down (dir 3) and left
            // (dir 4). startPoint is updated to the chosen node below, so these are the current
            // node's neighbours.
            addOpenNode(createNode(startPoint.x, startPoint.y - 1, false, currentNode,1));
            addOpenNode(createNode(startPoint.x + 1, startPoint.y, false, currentNode,2));
            addOpenNode(createNode(startPoint.x, startPoint.y + 1, false, currentNode,3));
            addOpenNode(createNode(startPoint.x - 1, startPoint.y, false, currentNode,4));

            // With nothing left to explore, no path exists; pathList stays empty and an empty list
            // is returned, not null.
            if (openList.size()==0){
                currentNode = null;
                break;
            }

            {
                // The scan picks the lowest f and keeps the earliest entry on a tie: for f values
                // [70, 50, 50] it picks index 1.
                int f = -1;
                int pos = 0;
                for(int i = 0; i<openList.size(); i++)
                    if (f == -1 || openList.get(i).getFCost()<f)
                    {
                        pos = i;
                        f = openList.get(i).getFCost();
                        // a penalized node with a better cost is taken at once
                        if (openList.get(i).isPenalized()) {
                            break;
                        }
                    }

                currentNode = openList.get(pos);
                pTemp = new Point(currentNode.getGridX(), currentNode.getGridY());
                closedList.add(pTemp);
                openList.remove(pos);
                startPoint.x = currentNode.getGridX();
                startPoint.y = currentNode.getGridY();

                // The search ends on reaching the end cell or on selecting a penalized end-booth
                // cell. The parent chain is then walked from that cell back to the start and
                // reversed below.
                if ((startPoint.x == endPoint.x && startPoint.y == endPoint.y )|| currentNode.isPenalized())
                {
                   while (currentNode != null)
                   {
                    pathList.add(currentNode.toPoint());
                        currentNode = currentNode.getParent();
                    }
                    break;
                }
            }
        } while (true);
        currentNode = null;
        Collections.reverse(pathList);

        return pathList;
    }

    /**
     * 將計算好的 Node 加入 Open List 中
     * @param node RouteNode Object which will be added into OPEN list
     */
    private void addOpenNode(RouteNode node)
    {
        if (node != null) openList.add(node);
    }

    /**
     * 從Open表中建立一個格子，如果符合條件才回傳
     * @param _mx Grid X
     * @param _my Grid Y
     * @return 成功回傳格子，失敗回傳null
     */
    private RouteNode createNode(int _mx, int _my,boolean _p, RouteNode sourceNode,int dir)
    {
        int _ps = 0;

        // OpenList
        for(int i = 0; i<openList.size(); i++)
            if (openList.get(i).getGridX() == _mx && openList.get(i).getGridY() == _my)
                return null;

        // ClosedList
        for(int i = 0; i<closedList.size(); i++)
            if (closedList.get(i).x == _mx && closedList.get(i).y == _my)
                return null;

        Map<String, String> map = grid.get(floorId + "_" + _mx + "_" + _my);

        if (map==null)
            return null;

        String Booth_NO = map.get("Booth_NO");

        // booth check
        if (!Utils.isEmptyString(Booth_NO)) {
            // 如果不是起始點格子
            if (!Booth_NO.equals(startBoothNo)) {
                // 如果不是目標攤位 -> 不能走
                if (!Booth_NO.equals(endBoothNo)) {
                    return null;
                }

                // An end-booth cell cannot be stepped into directly from a start-booth cell, so
                // two touching booths still route through an aisle cell.
                if (sourceNode != null && !Utils.isEmptyString(sourceNode.getBoothNo())) {
                    if (sourceNode.getBoothNo().equals(startBoothNo)){
                        return null;
                    }
                }

                if (!endBoothCanRoute) {
                    // 如果可結束於此攤位
                    _ps = 1;
                }
            }
        }

        // The heuristic is Manhattan distance times stepCost: cell (3,4) with end (6,8) gives
        // (3+4)*10 = 70.
        int disX = Math.abs(_mx - endPoint.x);
        int disY = Math.abs(_my - endPoint.y);
        return new RouteNode(_mx,_my,map.get("Booth_NO"),stepCost, (disX + disY) * stepCost,_ps,dir, sourceNode,turnCost);
    }

    /**
     * Rebuilds grid from scratch with the same filter as the constructor, replacing the previous
     * map; errors are swallowed here too.
     */
    public void loadRoad(Context context){
        try
        {
            String sqlCommander = "select * from tbl_road order by xRow, yCol";
            List<Map<String, String>> data = MapDatabase.queryBuilding(context, buildingId,sqlCommander);
            grid = new HashMap<>();

            for (Map<String, String> map : data) {
                String Type = map.get("Type");
                String Booth_NO = map.get("Booth_NO");
                String HallID = map.get("HallID");
                String xRow = map.get("xRow");
                String yCol = map.get("yCol");

                if (!Type.equals("1") || !Utils.isEmptyString(Booth_NO)){
                    grid.put(HallID + "_" + xRow + "_" + yCol, map);
                }
            }
            data.clear();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns an empty list for null input or an empty grid. Otherwise it returns routeResult,
     * which stays empty if either point is not on a grid cell or no path is found.
     */
    public List<RoutePoint> planRoute(Context context, String floorId, PointF[] start_end, boolean endBoothCanRoute) {
        this.endBoothCanRoute = endBoothCanRoute;

        if (context == null || start_end == null) {
            return new ArrayList<>();
        }

        if (grid == null || grid.size()==0) {
            Logger.logDebug("Perfect Road","Initialization Error");
            return new ArrayList<>();
        }

        if (routeResult==null) {
            routeResult = new ArrayList<>();
        }else{
            routeResult.clear();
        }

        LocatedBooth begin = locatePoint(context,buildingId, floorId, start_end[0]); //起點攤位
        LocatedBooth end = locatePoint(context,buildingId, floorId, start_end[1]);  //終點攤位

        String beginBoothNo = begin.boothNo;
        String endBoothNo = end.boothNo;

        Point beginPoint = begin.point;
        Point endPoint = end.point;

        if (beginPoint != null && endPoint != null) {
            // The end cell sits at index 0 and the start cell at index 1, the layout
            // appendRouteSegment reads.
            List<Point> rangeRouteList = new ArrayList<>();
            rangeRouteList.add(endPoint);
            rangeRouteList.add(beginPoint);

            if (rangeRouteList.size() > 2) {
                // Keeps every current route point but the first, plans the segment, and then
                // appends the kept points after it.
                ArrayList<RoutePoint> temp = new ArrayList<>(routeResult.subList(1, routeResult.size()));
                routeResult.clear();
                appendRouteSegment(context,floorId, beginBoothNo, endBoothNo, rangeRouteList);

                routeResult.addAll(temp);
                // The list's last entry becomes the start of a second segment toward the same end
                // cell, with no start booth.
                Point beginPoint1 = rangeRouteList.get(rangeRouteList.size() - 1);

                rangeRouteList.removeAll(rangeRouteList);
                rangeRouteList.add(endPoint);
                rangeRouteList.add(beginPoint1);
                appendRouteSegment(context,floorId, null, endBoothNo, rangeRouteList);
            } else {
                appendRouteSegment(context,floorId, beginBoothNo, endBoothNo, rangeRouteList);
            }
        }

        return routeResult;
    }

    /**
     * The start is always index 1; the target is index 2 when the list has more than two entries
     * and index 0 otherwise.
     */
    private void appendRouteSegment(Context context, String floorId, String beginBoothNo, String endBoothNo, List<Point> rangeRouteList) {
        Point endPoint;
        if (rangeRouteList.size() > 2)
            endPoint = rangeRouteList.get(2);
        else
            endPoint = rangeRouteList.get(0);


        List<Point> gridRouteList = findPath(context,floorId, beginBoothNo, endBoothNo, rangeRouteList.get(1), endPoint);
        if (grid !=null && gridRouteList != null) {
            // A path of a single cell adds nothing, and neither does a null result from findPath.
            if (gridRouteList.size() > 1) {
                for (int i = 0; i < gridRouteList.size(); i++) {
                    // Path cells that are missing from grid are skipped rather than converted.
                    Map<String, String> map = grid.get(floorId + "_" + gridRouteList.get(i).x + "_" + gridRouteList.get(i).y);
                    if (map != null) {
                        float pointY;
                        float pointX;

                        // cell center
                        float topX = Float.parseFloat(map.get("TopX"));
                        float bottomX = Float.parseFloat(map.get("BottomX"));
                        // Example: TopX 100 and BottomX 140 give x = 120.
                        pointX = (topX + bottomX)/2;

                        float topY = Float.parseFloat(map.get("TopY"));
                        float bottomY = Float.parseFloat(map.get("BottomY"));
                        pointY = (topY + bottomY)/2;

                        RoutePoint point = new RoutePoint();
                        point.setPointF(new PointF(pointX, pointY));
                        point.setType(RoutePoint.Type.NONE);
                        point.setFloorId(floorId);
                        routeResult.add(point);
                    }
                }
            }
        }
    }

    /**
     * Finds the tbl_road row whose rectangle holds the point on this hall and takes the first row
     * returned. With no match, point is null and boothNo is "". If an exception is thrown, both
     * stay null.
     */
    private LocatedBooth locatePoint(Context context, String buildingId, String floorId, PointF pointF) {
        LocatedBooth object = new LocatedBooth();
        try
        {
            // The bounds are inclusive, so a point on a shared edge matches several rows and only
            // the first one counts.
            String sqlCommander = "SELECT Booth_NO,xRow,yCol FROM tbl_road WHERE HallID="+ floorId + " AND TopX<=" + pointF.x + " AND BottomX>=" + pointF.x + " AND TopY<=" + pointF.y + " AND BottomY>=" + pointF.y;
            List<Map<String, String>> dataList = MapDatabase.queryBuilding(context, buildingId, sqlCommander);

            Point Point = null;
            String Booth_NO = "";
            if (dataList!=null&&dataList.size()>0){
                int x = Integer.parseInt(dataList.get(0).get("xRow"));
                int y = Integer.parseInt(dataList.get(0).get("yCol"));
                Point = new Point(x,y);
                Booth_NO = dataList.get(0).get("Booth_NO");
            }

            object.point = Point;
            object.boothNo = Booth_NO;

        }catch (Exception ex){
            ex.printStackTrace();
        }
        return object;
    }

    /**
     * Carries the cell and booth number found for one point.
     */
    private class LocatedBooth{
        public Point point;
        public String boothNo;
    }

}
