/*
 * Parses the XML with DOM into one MapXmlData per Floor element. Each floor holds its id and, for
 * every Exhibitor element below it, the exhibitor's id string paired with the list of its Point
 * coordinates. Any parse or number error abandons the whole file.
 */
package tw.melmemex.utils;

import android.graphics.PointF;
import android.support.v4.util.Pair;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * One floor of a building's PerfectMap.xml: the booth outlines of its exhibitors.
 * <pre>
 * &lt;PerfectMap&gt;
 *   &lt;Floor id="101"&gt;
 *     &lt;Exhibitor id="E001,E002"&gt;&lt;Point x="120" y="340"/&gt;&lt;Point x="260" y="460"/&gt;&lt;/Exhibitor&gt;
 *   &lt;/Floor&gt;
 * &lt;/PerfectMap&gt;
 * </pre>
 */
public class MapXmlData {

  public static class XmlExhibitorPoints {
    /**
     * The points are kept in file order, the order in which they appear in the XML.
     */
    public List<PointF> pointList = new ArrayList<>();
  }

  public String floorId;
  /**
   * The id is kept as the raw attribute, so a comma-separated list like the example's stays one
   * string.
   */
  public List<Pair<String, XmlExhibitorPoints>> exhibitors = new ArrayList<>();

  /** One item per floor, or null when the file cannot be read. */
  public static List<MapXmlData> parse(File xml) {
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
      List<MapXmlData> floors = new ArrayList<>();
      // getElementsByTagName matches at any depth, in document order.
      NodeList floorNodes = doc.getElementsByTagName("Floor");
      for (int i = 0; i < floorNodes.getLength(); i++) {
        Element floor = (Element) floorNodes.item(i);
        MapXmlData data = new MapXmlData();
        // A missing id attribute gives "", not null.
        data.floorId = floor.getAttribute("id");
        NodeList exhibitorNodes = floor.getElementsByTagName("Exhibitor");
        for (int j = 0; j < exhibitorNodes.getLength(); j++) {
          Element exhibitor = (Element) exhibitorNodes.item(j);
          XmlExhibitorPoints points = new XmlExhibitorPoints();
          NodeList pointNodes = exhibitor.getElementsByTagName("Point");
          for (int k = 0; k < pointNodes.getLength(); k++) {
            Element point = (Element) pointNodes.item(k);
            // A missing or non-numeric x or y makes parseFloat throw, and the whole parse returns
            // null.
            points.pointList.add(new PointF(Float.parseFloat(point.getAttribute("x")), Float.parseFloat(point.getAttribute("y"))));
          }
          data.exhibitors.add(new Pair<>(exhibitor.getAttribute("id"), points));
        }
        floors.add(data);
      }
      return floors;
    } catch (Exception e) {
      e.printStackTrace();
      // Callers must treat null as an unreadable file, which is different from an empty list for a
      // file with no floors.
      return null;
    }
  }
}
