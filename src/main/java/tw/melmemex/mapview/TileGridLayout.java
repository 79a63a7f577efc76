package tw.melmemex.mapview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;
import android.widget.ImageView;

import java.util.Arrays;

import tw.melmemex.utils.BitmapCache;
import tw.melmemex.utils.BitmapLoader;
import tw.melmemex.utils.PlaceholderView;
import tw.melmemex.utils.TileIndex;

/**
 * Map as grid layout of tiles
 */
class TileGridLayout extends GridLayout {
    /**
     * Constant of tile size. All tiles are assumed to square
     */
    private final int tileSize = 256;

    /**
     * The parent's scale factor. For example, if we want to
     * scale map to 2x, we need to scale the parent to 2x. In that
     * case, we'll set scale factor as 2
     */
    private float boundScale;

    /**
     * Total size of the map. Used for calculating tile sizes
     */
    private int mapWidth, mapHeight;

    /**
     * Level of detail for map tiles. One of 100%, 50% or 25%
     */
    private float detailLevel = 0.0f;

    /**
     * Tile decoder instance for loading tiles
     */
    private BitmapLoader decoder;

    /**
     * Shared default cache. Invalidating it cancels pending loads for every tile in this grid.
     */
    private BitmapCache tileLoader = BitmapCache.getDefaultInstance();

    private Rect visibleRect = new Rect();

    /**
     * Grid size from the last rebuild. rebuildGrid compares against these to decide whether the
     * views must be recreated.
     */
    private int rowCount, colCount;

    public TileGridLayout(Context context) {
        super(context);
    }

    /**
     * Set map bound and parent scale
     *
     * @param w  Map width
     * @param h  Map height
     * @param bs Parent scale. For example, if we scale parent to 2x,
     *           we'll call this method with scale = 2
     */
    public void setMapSize(int w, int h, float bs) {
        mapHeight = h;
        mapWidth = w;
        boundScale = bs;
    }

    public void setBitmapDecoder(BitmapLoader loader) {
        decoder = loader;
    }

    /**
     * The detail level must be updated before rebuildGrid, because the row and column counts
     * depend on it. A rebuild creates new tiles that request their own bitmaps on layout, so only
     * an unchanged grid needs loadVisibleTiles.
     */
    public void refresh(final MapContainer parent) {
        updateDetailLevel(parent);
        if (!rebuildGrid()) {
            // Grid has not been rebuild, tiles may not be decoded yet
            loadVisibleTiles();
        }
    }

    public void cancelLoads() {
        if (tileLoader != null) {
            tileLoader.invalidate();
        }
    }

    /**
     * Update map detail level to one of 25%, 50% and 100%. This is
     * calculated by using full map width and level of zooming
     *
     * @param parent Map container instance
     */
    private void updateDetailLevel(final MapContainer parent) {
        float mapWidth = parent.getWidth();
        float parentScale = parent.getScaleX();
        // Shown map width in map units. Example: parent width 1000, bound scale 2, parent scale 1
        // gives 500. On a 2000 wide map that is 25%, so detail level 0.25.
        float totalWidth = mapWidth / boundScale * parentScale;
        final float percent = (totalWidth / this.mapWidth) * 100.f;
        if (percent < 50) {
            detailLevel = 0.25f;
        } else if (percent < 100) {
            detailLevel = 0.5f;
        } else {
            detailLevel = 1.0f;
        }
    }

    /**
     * Recreate/re-layout underlying grid, this is called when map detail level
     * is changed
     *
     * @return True if the grid has been rebuilt
     */
    private boolean rebuildGrid() {

        final float size = tileSize;

        // Calculate row and column count
        final int rows = (int) (Math.ceil(mapHeight * detailLevel / size) * boundScale);
        final int cols = (int) (Math.ceil(mapWidth * detailLevel / size) * boundScale);

        // If there's no need to recreate the grid, just skip this step
        if (rows == rowCount && cols == colCount) {
            return false;
        } else {
            rowCount = rows;
            colCount = cols;
        }

        // Mark all loader job as cancel
        tileLoader.invalidate();

        // Old tiles are removed after pending loads are cancelled, so stale loads do not fill
        // views that have been discarded.
        removeAllViews();
        setRowCount(rows);
        setColumnCount(cols);

        // Calculate tile size for sum of all tiles match total map size
        // (a last tile that is whole takes nothing away)
        final float tileScale = (float) mapWidth / (cols * tileSize / boundScale - (size - (mapWidth * detailLevel % size)) % size);

        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < cols; ++col) {

                // Calculate tile size
                int height = tileSize;
                // The last row in each band of rows / boundScale holds only the remainder height, or
                // a whole tile when nothing remains. With a non-integer quotient this test may never
                // match.
                if ((row + 1) % (rows / boundScale) == 0) {
                    height = ((int) (mapHeight * detailLevel) - 1) % tileSize + 1;
                }
                int width = tileSize;
                if ((col + 1) % (cols / boundScale) == 0) {
                    width = ((int) (mapWidth * detailLevel) - 1) % tileSize + 1;
                }

                final int rtop = (int) (rows / boundScale);
                final int ctop = (int) (cols / boundScale);
                // With boundScale 2, rtop is half the rows and rbot is three quarters, so only the
                // middle band gets real image tiles. Every other cell is a placeholder.
                final int rbot = (int) (rows / boundScale * (boundScale + 1) / 2);
                final int cbot = (int) (cols / boundScale * (boundScale + 1) / 2);

                if (row >= rtop && row < rbot && col >= ctop && col < cbot) {
                    // Currently we let view draw itself and send request when
                    // it is in the draw area
                    final ImageView image = new TileImageView(getContext(), new TileImageView.LayoutListener() {
                        @Override
                        public void onLayout(ImageView v, boolean changed, int l, int t, int r, int b) {
                            // The bitmap is requested only once the tile has changed layout and is
                            // on screen, so off-screen tiles never decode.
                            if (changed && v.getGlobalVisibleRect(new Rect())) {
                                final TileIndex tag = (TileIndex) v.getTag();
                                final int[] colRow = tag.getColRow();
                                tileLoader.display(getContext(), v, Arrays.toString(colRow),
                                        new BitmapCache.BitmapSource() {
                                            @Override
                                            public Bitmap load() {
                                                Bitmap bitmap = null;
                                                // The level goes into the key as an integer in
                                                // thousandths. Example: 0.25 gives 250, and tile
                                                // (3,1) gives the key "_250_3_1.png".
                                                final int level = (int) (tag.getDetailLevel() * 1000.0f);
                                                try {
                                                    final String key = "_" + level
                                                            + "_" + colRow[0] + "_" + colRow[1] + ".png";
                                                    bitmap = decoder.load(getContext(), key);
                                                } catch (Exception e) {
                                                    // A failed decode is logged and yields a null bitmap
                                                    // instead of throwing into the cache.
                                                    e.printStackTrace();
                                                }
                                                return bitmap;
                                            }
                                        });
                            }
                        }
                    });
                    image.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    // The listener removes itself so the extra layout happens only
                                    // once. That second pass lets onLayout see the final position
                                    // for the visibility check.
                                    image.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    // Request one more layout after the first global layout
                                    image.requestLayout();
                                }
                            });
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Set tag for image, this is to identify its index in the map
                    image.setTag(new TileIndex(new int[]{col - ctop, row - rtop}, detailLevel));
                    // Add tile to grid
                    addView(image, (int) (width * tileScale), (int) (height * tileScale));
                } else {
                    final PlaceholderView space = new PlaceholderView(getContext());
                    addView(space, (int) (width * tileScale), (int) (height * tileScale));
                }
            }
        }

        return true;
    }

    private void loadVisibleTiles() {
        // Without a decoder nothing can load, so the whole pass is skipped.
        if (decoder != null) {
            for (int i = 0; i < getChildCount(); i++) {
                // Placeholders are skipped. Only ImageView tiles carry a TileIndex tag.
                if (!(getChildAt(i) instanceof ImageView)) {
                    continue;
                }

                final ImageView image = (ImageView) getChildAt(i);

                if (image.getLocalVisibleRect(visibleRect)) {
                    final TileIndex tag = (TileIndex) image.getTag();
                    final int[] colRow = tag.getColRow();
                    tileLoader.display(getContext(), image, Arrays.toString(colRow),
                            new BitmapCache.BitmapSource() {
                                @Override
                                public Bitmap load() {
                                    Bitmap bitmap = null;
                                    final int level = (int) (tag.getDetailLevel() * 1000.0f);
                                    try {
                                        final String key = "_" + level
                                                + "_" + colRow[0] + "_" + colRow[1] + ".png";
                                        bitmap = decoder.load(getContext(), key);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return bitmap;
                                }
                            });
                }
            }
        }
    }
}
