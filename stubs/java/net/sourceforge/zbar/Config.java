/*
 * Stand-in for the ZBar Android library, whose native code is built for Android's libc and cannot
 * load on this JVM. Only the members the app calls; the decoding itself is handed to zxing core.
 */
package net.sourceforge.zbar;

public class Config {
    public static final int ENABLE = 0;
    public static final int X_DENSITY = 256;
    public static final int Y_DENSITY = 257;
}
