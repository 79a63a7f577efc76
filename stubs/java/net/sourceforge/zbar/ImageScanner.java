/*
 * Stand-in for the ZBar Android library, whose native code is built for Android's libc and cannot
 * load on this JVM. Only the members the app calls; the decoding itself is handed to zxing core.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/** Scans a Y800 frame for a barcode; scanImage answers how many symbols were found. */
public class ImageScanner {
    private SymbolSet results = new SymbolSet();

    public void setConfig(int symbology, int config, int value) {
    }

    public int scanImage(Image image) {
        results = new SymbolSet();
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                    0, 0, image.width, image.height, false);
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            results.add(new Symbol(result.getText()));
        } catch (Exception e) {
            // no barcode in this frame
        }
        return results.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
