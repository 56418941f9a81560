/*
 * Remembers the image ID returned for each uploaded content digest, so ImageUploader can skip a
 * repeat upload. It holds at most 20 entries in least-recently-used order and treats entries older
 * than one hour as absent.
 */
package com.lenovo.device.dolphin.impl.upload;

import android.util.LruCache;

import com.lenovo.device.dolphin.sdk.Dolphin;

public class UploadCache {

    private LruCache<String,CacheEntry> cache;
    private static volatile UploadCache instance;

    public static UploadCache getInstance() {
        if(instance == null) {
             // Double-checked locking depends on instance being volatile; the lock object used is
             // the Dolphin class.
             synchronized (Dolphin.class) {
                 if(instance == null) {
                     instance = new UploadCache();
                 }
             }
        }
        return instance;
    }

    private UploadCache() {
        cache = new LruCache<>(20);
    }

    public void put(String md5, String id) {
        // Storing the same digest again replaces the entry and restarts its hour.
        cache.put(md5,new CacheEntry(id,System.currentTimeMillis()));
    }


    public String get(String md5) {
        CacheEntry entry = cache.get(md5);
        String imageId = null;
        if(entry != null) {
            // Entries are valid for one hour.
            if(System.currentTimeMillis() - entry.savedAt <= 3600000) {
                // The bound is inclusive: an entry saved at time T still returns its ID at exactly
                // T + 3600000 ms, and misses one millisecond later.
                imageId = entry.imageId;
            } else {
                // An expired entry is dropped on read, so later lookups miss until it is stored
                // again.
                cache.remove(md5);
            }
        }
        return imageId;
    }

    public class CacheEntry {
        private String imageId;
        private long savedAt;

        public CacheEntry(String imageId,long savedAt){
            this.imageId = imageId;
            this.savedAt = savedAt;
        }
    }
}
