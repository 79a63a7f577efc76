/*
 * Loads a bitmap by file name from a PerfectMap folder in the app's external files directory, with
 * an optional prefix in front of the name. It decodes as RGB_565 and returns null when decoding
 * fails or runs out of memory.
 */
package tw.melmemex.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

class BitmapLoader implements tw.melmemex.utils.BitmapLoader{

    /**
     * This is shared by every instance. RGB_565 keeps two bytes per pixel with no alpha, half the
     * memory of the default ARGB_8888.
     */
    private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    static{
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    }
    /**
     * The prefix is joined straight onto the file name, so a subfolder prefix must carry its own
     * trailing separator.
     */
    private String pathPrefix = "";

    public BitmapLoader(){

    }

    public BitmapLoader(String pathPrefix){
        this.pathPrefix = pathPrefix;
    }

    @Override
    public Bitmap load(Context context, String fileName) {
        Bitmap bitmap = null;

        try{
            File outputFile = new File(context.getExternalFilesDir(null) + "/PerfectMap/", pathPrefix + fileName);
            bitmap = BitmapFactory.decodeFile(outputFile.getAbsolutePath(), decodeOptions);
        }catch (OutOfMemoryError | Exception e){
            e.printStackTrace();
        }

        return bitmap;
    }
}
