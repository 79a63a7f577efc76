/*
 * Stand-in for the ZBar Android library, whose native code is built for Android's libc and cannot
 * load on this JVM. Only the members the app calls; the decoding itself is handed to zxing core.
 */
package net.sourceforge.zbar;

/** A camera frame: width, height, format ("Y800" = 8-bit grey, as the front of an NV21 frame). */
public class Image {
    final int width, height;
    final String format;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
