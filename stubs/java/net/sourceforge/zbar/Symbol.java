/*
 * Stand-in for the ZBar Android library, whose native code is built for Android's libc and cannot
 * load on this JVM. Only the members the app calls; the decoding itself is handed to zxing core.
 */
package net.sourceforge.zbar;

public class Symbol {
    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
