/*
 * Subclass of AudioCacheSaver that keeps its foreground start and replaces only the work: it
 * records one finished download in a named cache file and broadcasts the result.
 */
package com.valleno.ftr;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Marks a finished download (KEY, PATH) as downloaded in the cache file AUDIO_CACHE_FILENAME,
 * which is not the cache service's current one, and writes that file. Its map is taken from the
 * service's registry when it is there, else read from the file. SAVED or ERROR goes back with all
 * the request's extras, so the AUTOPLAY intent reaches the service. Started like the saver, so it
 * enters the foreground the same way.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.valleno.ftr.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.valleno.ftr.extra.KEY");
        // putExtras copies every extra of the request, so receivers get KEY, PATH and the file
        // name back with either action.
        Intent result = new Intent("com.valleno.ftr.AudioCacheUpdater.broadcast.ERROR").putExtras(intent);
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A missing file starts an empty map; a registered map is changed in place, so the
            // service's copy in memory sees the update as well.
            if (map == null) map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            // setPath may delete a file left at the key's previous path; setStatus tells an
            // observer only if the map has one, and maps read from a file or made new have none.
            map.setPath(key, intent.getStringExtra("com.valleno.ftr.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The file is written even when the map is the service's own, so the file and memory
            // hold the same entries.
            map.write(file);
            result.setAction("com.valleno.ftr.AudioCacheUpdater.broadcast.SAVED");
        } catch (Exception e) {
            // An unreadable or unwritable file stays an ERROR.
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
