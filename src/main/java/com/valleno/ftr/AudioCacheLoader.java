/*
 * IntentService that loads one audio cache file on its worker thread and reports the outcome by
 * local broadcast: FILE_NOT_FOUND when the private file is absent, LOADED after the map is handed
 * to AudioCacheService.putCacheMap, and ERROR when reading fails.
 */
package com.valleno.ftr;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads a cache file from the app's private files and registers its map with AudioCacheService
 * under the file's name; LOADED then tells the service to take it. Every broadcast carries the
 * FILENAME and MERGE_AND_DELETE extras of the request.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.valleno.ftr.extra.FILENAME");
        // The result starts as ERROR and its action changes only on success or a missing file, so
        // any exception leaves ERROR.
        Intent result = new Intent("com.valleno.ftr.AudioCacheLoader.broadcast.ERROR")
                .putExtra("com.valleno.ftr.extra.FILENAME", filename)
                .putExtra("com.valleno.ftr.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.valleno.ftr.extra.MERGE_AND_DELETE", false));
        // The name is resolved inside the app's private files directory, the same place
        // AudioCacheSaver writes.
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result.setAction("com.valleno.ftr.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } else {
            try {
                // The map is registered before the broadcast is sent, so a receiver of LOADED
                // finds it there.
                AudioCacheService.putCacheMap(filename, AudioCacheMap.read(file));
                result.setAction("com.valleno.ftr.AudioCacheLoader.broadcast.LOADED");
            } catch (Exception e) {
                // An unreadable file stays an ERROR.
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
