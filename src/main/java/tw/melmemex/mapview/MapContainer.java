package tw.melmemex.mapview;

/** What the tile grid reads of the map's container to choose its detail level. */
public interface MapContainer {

  int getWidth();

  float getScaleX();
}
