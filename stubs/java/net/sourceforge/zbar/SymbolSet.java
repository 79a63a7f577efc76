/*
 * Stand-in for the ZBar Android library, whose native code is built for Android's libc and cannot
 * load on this JVM. Only the members the app calls; the decoding itself is handed to zxing core.
 */
package net.sourceforge.zbar;

import java.util.ArrayList;

public class SymbolSet extends ArrayList<Symbol> {
}
