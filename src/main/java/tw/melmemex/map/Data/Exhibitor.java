/*
 * Describes one exhibitor's booth and lazily loads its outline polygon from the building's
 * downloaded map XML file. getPointList reads the points on first use through loadPointList, which
 * parses the file once per building into a static cache shared by every Exhibitor. clearCache
 * drops that cache so the next load parses the file again. getCentroid is a static helper that
 * reduces such a polygon to a single display point.
 */
package tw.melmemex.map.Data;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.util.Pair;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.melmemex.map.PerfectMap;
import tw.melmemex.utils.MapXmlData;

public class Exhibitor {
    //Cached map data to save IO time.
    //key: building id, value: map data.
    private static Map<String, List<MapXmlData>> xmlCache;

    private String buildingId;
    private String floorId;
    private String exhibitorId;
    private String publicExhibitorId;
    private String exhibitorCategoryId;
    private String exhibitorName;
    private String boothNo;
    /**
     * Null unless the constructor was given a list or a load found a match. Once set, it is
     * returned directly and the file is not read again.
     */
    private List<PointF> pointList;

    public Exhibitor(String buildingId, String floorId, String exhibitorId
            , String publicExhibitorId, String exhibitorCategoryId
            , String exhibitorName, String boothNo, List<PointF> pointList) {
        this.buildingId = buildingId;
        this.floorId = floorId;
        this.exhibitorId = exhibitorId;
        this.publicExhibitorId = publicExhibitorId;
        this.exhibitorCategoryId = exhibitorCategoryId;
        this.exhibitorName = exhibitorName;
        this.boothNo = boothNo;
        this.pointList = pointList;
    }

    /**
     *@return Building id.
     */
    public String getBuildingId() {
        return buildingId;
    }

    /**
     *@return Floor id.
     */
    public String getFloorId() {
        return floorId;
    }

    /**
     *@return Exhibitor id.
     */
    public String getExhibitorId() {
        return exhibitorId;
    }

    /**
     *@return Public exhibitor id.
     */
    public String getPublicExhibitorId() { return publicExhibitorId; }

    /**
     *@return Exhibitor category id.
     */
    public String getExhibitorCategoryId() {
        return exhibitorCategoryId;
    }

    /**
     *@return Exhibitor name.
     */
    public String getExhibitorName() {
        return exhibitorName;
    }

    /**
     *@return Exhibitor booth no.
     */
    public String getBoothNo() {
        return boothNo;
    }

    /**
     *@return Point list for the exhibitor that we have been parse.
     */
    public List<PointF> getPointList(Context context) {
        // Loads only when this object holds no points yet. If the search finds no match, the field
        // stays null and the next call searches again.
        if(pointList == null)
            loadPointList(context);

        if(pointList == null) {
            Log.e(Exhibitor.class.getSimpleName(), "Exhibitor points not find (Exhibitor ID: "+exhibitorId+")");
        }

        return pointList;
    }

    /**
     *Public for calculate exhibitor show point.
     *@return Exhibitor show point or null.
     */
    public static PointF getCentroid(List<PointF> polygonPoints) {
        // Stays null for a null or empty list. The do/while(false) block lets break jump straight
        // to the return.
        PointF result = null;

        do {
            //Process error
            if (polygonPoints == null || polygonPoints.size() == 0)
                break;

            final int pointsCount = polygonPoints.size();
            //只有一個點
            if (pointsCount == 1) {
                result = polygonPoints.get(0);
            }
            //兩個點
            else if (pointsCount == 2) {
                final float posX = (polygonPoints.get(0).x + polygonPoints.get(1).x) / 2;
                final float posY = (polygonPoints.get(0).y + polygonPoints.get(1).y) / 2;
                result = new PointF(posX, posY);
            }
            //三個點 || 四個點以上
            else {
                float centroidX = 0.0f;
                float centroidY = 0.0f;
                float signedArea = 0.0f;

                // Shoelace formula: each edge from vertex i to the next one adds half its cross
                // product as signed area. After the last vertex the edge wraps to vertex 0. That
                // area is weighted by the centroid of the triangle the edge forms with the origin.
                // Example: the unit square (0,0),(1,0),(1,1),(0,1) gives area 1 and centroid
                // (0.5,0.5).
                for (int i = 0; i < polygonPoints.size(); i++) {
                    PointF nextVertex;

                    if (i + 1 > polygonPoints.size() - 1) {
                        nextVertex = polygonPoints.get(0);
                    } else {
                        nextVertex = polygonPoints.get(i + 1);
                    }

                    float a = polygonPoints.get(i).x * nextVertex.y - nextVertex.x * polygonPoints.get(i).y;
                    a *= 0.5f;

                    float cx = (polygonPoints.get(i).x + nextVertex.x) / 3;
                    float cy = (polygonPoints.get(i).y + nextVertex.y) / 3;

                    signedArea += a;
                    centroidX += a * cx;
                    centroidY += a * cy;
                }

                // Dividing by the signed area gives the same point whether the vertices run
                // clockwise or counter-clockwise. If all points lie on one line, the area is zero
                // and the coordinates come out NaN rather than the result being null.
                centroidX = centroidX / signedArea;
                centroidY = centroidY / signedArea;
                result = new PointF(centroidX, centroidY);
            }
        } while (false);

        return result;
    }

    /**
     * Clear map vector cache data.
     */
    public static void clearCache() {
        // Later loads rebuild the map from scratch. Exhibitors that already hold a point list keep
        // it.
        xmlCache = null;
    }

    private void loadPointList(Context context) {
        // The path joins the app's external files directory, the PerfectMap access key and this
        // exhibitor's building id. The file exists only once that building's data has been saved
        // there.
        File xmlFile = new File(context.getExternalFilesDir(null)
                + "/PerfectMap/"
                + PerfectMap.getInstance(context).getAccessKey()
                + "/"
                + buildingId
                + "/PerfectMap.xml");
        if (xmlFile.exists()) {
            //Create HashMap if need.
            if (xmlCache == null)
                xmlCache = new HashMap<>();

            //Try to get map data.
            List<MapXmlData> xmlDatas = xmlCache.get(buildingId);

            //Parse map data if needed.
            if (xmlDatas == null) {
                // The parsed result is cached even if null. A null entry reads back like a missing
                // one, so the file is parsed again on the next call.
                xmlDatas = MapXmlData.parse(xmlFile);
                xmlCache.put(buildingId, xmlDatas);
            }

            //Parse exhibitor points.
            if (xmlDatas != null) {
                for (MapXmlData item : xmlDatas) {
                    String xmlFloorId = item.floorId;

                    if (xmlFloorId.equals(floorId)) {
                        List<Pair<String, MapXmlData.XmlExhibitorPoints>> xmlExhibitorList = item.exhibitors;
                        for (Pair<String, MapXmlData.XmlExhibitorPoints> ep : xmlExhibitorList) {
                            // A key may list several exhibitor ids separated by commas, so one
                            // outline can serve several exhibitors. The first matching key wins
                            // and the method returns at once.
                            String[] exhIds = ep.first.split(",");
                            for (String exhId : exhIds) {
                                if (exhId.equals(exhibitorId)) {
                                    pointList = ep.second.pointList;
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Without the file no point list is set, so getPointList logs an error and returns
            // null.
            Log.e(Exhibitor.class.getSimpleName(), "Should download building data first");
        }
    }

    /**
     * Pairs each searchable exhibitor attribute with the field-name string that getValue returns.
     */
    public enum SearchField {
        PublicExhibitorId("vchLinkID"),
        ExhibitorName("vchName"),
        BoothNo("vchBoothNo");

        private final String value;

        SearchField(String value) {
            this.value = value;
        }

        public String getValue() { return value; }
    }

}
