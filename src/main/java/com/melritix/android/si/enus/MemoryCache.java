/*
 * Wraps an LruCache whose limit is in bytes: one eighth of maxMemory, with each entry counted at
 * its bitmap's byte count. The least recently used bitmaps are evicted once the total would pass
 * the limit.
 */
package com.melritix.android.si.enus;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded bitmaps by key, bounded to an eighth of the heap.
 */
public class MemoryCache {

    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // For example, a 100×100 ARGB_8888 bitmap counts as 40,000 bytes.
            return value.getByteCount();
        }
    };

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }

    public void clear() {
        cache.evictAll();
    }
}
