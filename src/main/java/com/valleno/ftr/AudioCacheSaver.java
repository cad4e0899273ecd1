/*
 * IntentService that stores an in-memory audio cache map as a foreground job. onStartCommand posts
 * a notification and enters the foreground before the base class queues the intent. onHandleIntent
 * then fetches the map by FILENAME from AudioCacheService, serializes it and broadcasts SAVED or
 * ERROR.
 */
package com.valleno.ftr;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's private
 * files, then broadcasts SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * From API 26 the cache service starts this with startForegroundService, which must be
     * answered with startForeground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start before the work is queued; using one notification id means all
        // queued saves share one notification.
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.cache_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        // The IntentService base queues the intent for onHandleIntent on its worker thread and
        // stops the service once the queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.valleno.ftr.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        Intent result = new Intent("com.valleno.ftr.AudioCacheSaver.broadcast.ERROR")
                .putExtra("com.valleno.ftr.extra.FILENAME", filename);
        // With no registered map, ERROR is sent without touching the file.
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result.setAction("com.valleno.ftr.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException e) {
                // Stays an ERROR.
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
