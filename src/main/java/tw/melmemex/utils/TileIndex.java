/*
 * Pairs a tile's column-and-row array with a detail level; the array is kept by reference, exactly
 * as passed.
 */
package tw.melmemex.utils;

public class TileIndex {

  private int[] colRow;
  private float detailLevel;
  public TileIndex(int[] colRow, float mapDetailLevel) {
    this.colRow = colRow;
    this.detailLevel = mapDetailLevel;
  }

  public int[] getColRow() {
    return colRow;
  }

  public float getDetailLevel() {
    return detailLevel;
  }
}
