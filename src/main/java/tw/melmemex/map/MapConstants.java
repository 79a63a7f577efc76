/*
 * Holds package-wide mutable flags, a fixed beacon UUID string and an integer-to-integer table;
 * codeTable builds a new HashMap on every call, so callers may change it freely.
 */
package tw.melmemex.map;

import java.util.HashMap;
import java.util.Map;

class MapConstants {
    protected static boolean enabled = false;
    protected static boolean ready = false;
    protected static String beaconUuid = "C255FC50-5BFF-11E3-949A-0800200C9A90";

    protected static Map<Integer, Integer> codeTable() {
        Map<Integer, Integer> map = new HashMap<>();
        map.put(269, 45);
        map.put(268, 42);
        map.put(265, 48);
        map.put(266, 49);
        return map;
    }
}
