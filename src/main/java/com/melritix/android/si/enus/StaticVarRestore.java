/*
 * Static values shared across screens: map managers keyed by string, and screen and action bar
 * sizes that start at -1.
 */
package com.melritix.android.si.enus;

import java.util.HashMap;

import tw.melmemex.map.MapManager;

public class StaticVarRestore {
    public static HashMap<String, MapManager> mapManagerHashMap;

    public static int screenWidth=-1,screenHeight=-1,
            actionBarHeight=-1;
}
