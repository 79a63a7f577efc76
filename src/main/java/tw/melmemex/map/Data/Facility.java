/*
 * An image view that shows a facility's icon on the map and carries the facility's ids, name and
 * map point. The constructor fixes the view's size and stretches the image to fit it. setIcon
 * loads the icon file on demand through getIconBitmap, which keeps the decoded bitmap in the view
 * for reuse.
 */
package tw.melmemex.map.Data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.ViewGroup;

import java.io.File;

import tw.melmemex.map.PerfectMap;

public class Facility extends AppCompatImageView {
    /**
     * Decoded once and then reused. It stays null if the directory is missing or the file cannot
     * be decoded, and each later call then tries again.
     */
    private Bitmap iconBitmap;

    private String facilityId;
    private String buildingId;
    private String floorId;
    private PointF position;
    private String name;
    private String iconName;

    public Facility(Context context, String facilityID, String buildingID
            , String floorID, PointF pointF
            , String iconName, int width, int height, String name) {
        super(context);

        facilityId = facilityID;
        buildingId = buildingID;
        floorId = floorID;
        position = pointF;
        this.name = name;
        this.iconName = iconName;

        setLayoutParams(new ViewGroup.LayoutParams(width, height));
        // FIT_XY stretches the icon to exactly width by height, ignoring its aspect ratio.
        setScaleType(ScaleType.FIT_XY);
    }

    /**
     *@return Facility ID.
     */
    public String getFacilityID() {
        return facilityId;
    }

    /**
     *@return Building ID.
     */
    public String getBuildingID() {
        return buildingId;
    }

    /**
     *@return Floor ID.
     */
    public String getFloorID() {
        return floorId;
    }

    /**
     *@return Facility name.
     */
    public String getName() { return name; }

    /**
     *@return Point of facility.
     */
    public PointF getPointF() {
        return position;
    }

    /**
     *@return Icon bitmap.
     */
    public Bitmap getIconBitmap() {
        String path = getContext().getExternalFilesDir(null)
                + "/PerfectMap/"
                + PerfectMap.getInstance(getContext()).getAccessKey()
                + "/";
        File iconFileDir = new File(path);
        // Only the access-key directory is checked. The icon file itself may still be absent, in
        // which case decodeFile leaves the bitmap null.
        if (iconFileDir.exists()) {
            if (iconBitmap == null) {
                iconBitmap = BitmapFactory.decodeFile(path + iconName);
            }
        } else {
            Log.e(Facility.class.getSimpleName(), "Icon resource not find");
        }

        return iconBitmap;
    }

    public void setIcon() {
        // When no bitmap can be loaded, the view's current image is left unchanged.
        if(getIconBitmap() != null) setImageBitmap(getIconBitmap());
    }
}
