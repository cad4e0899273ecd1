/*
 * Runs as an Android service that owns the audio cache map of the current cache file, starts file
 * downloads for its URIs and keeps item status in step with replies from the downloader, loader,
 * saver and updater services. Requests arrive as onStartCommand actions or as direct calls through
 * the binder. Results come back as local broadcasts caught by four inner receivers, registered in
 * onCreate, which update the map, the pending-download set and the loading and saving file names,
 * then send AudioCache broadcasts. Maps are shared with the saver and loader by file name through
 * a static registry. Each download raises a counter and puts the service in the foreground; when
 * finishDownload brings the counter to zero, a changed map is saved and the foreground ends.
 */
package com.valleno.ftr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the audio download cache: starts downloads, tracks the status of cached items and
 * loads or saves cache maps through the loader, saver and updater services.
 */
public class AudioCacheService extends Service implements CacheMonitor {
    
    /**
     * Handles replies from the loader service. A plain load only counts when its file name matches
     * the current file, and cancel and error replies only count for the name in loadingFilename,
     * so replies for a load that was replaced are dropped. The MERGE_AND_DELETE extra marks a load
     * whose map is folded into the current one and whose file is then removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
            
            if ("com.valleno.ftr.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                
                String filename = intent.getStringExtra("com.valleno.ftr.extra.FILENAME");
                
                // A reply without a file name can't be matched to any registered map, so it is
                // dropped.
                if (filename == null || filename.length() <= 0) return;
                
                if (intent.getBooleanExtra("com.valleno.ftr.extra.MERGE_AND_DELETE", false)) {
                    // mergeAndDelete returns false for the current file's name or a name with no
                    // registered map; in those cases no change time is stamped and no LOADED
                    // broadcast is sent.
                    if (mergeAndDelete(filename)) {
                        lastChange = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(currentFilename)) {
                    // With merge set, the map registered under this name becomes current and the
                    // map used until now is passed to its merge, so statuses set while the load
                    // ran are handed over rather than simply replaced.
                    setCurrentFile(filename, true);
                    // Clearing the deferred name keeps the saver receiver from starting a second
                    // load of a file that has just loaded.
                    if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
                    // Stamping the change time makes hasPendingChanges true, so the merged result
                    // is written by the next saveIfChanged.
                    lastChange = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    // Cleared last, so a later startLoad for the same name is no longer refused as
                    // already running.
                    loadingFilename = "";
                } 
                // else : ignore older (or future?) loaded, or wrong filename
                
            }

            else if ("com.valleno.ftr.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                
                String filename = intent.getStringExtra("com.valleno.ftr.extra.FILENAME");
                
                // Only the cancellation of the load in progress is reported; a cancel for an
                // earlier, replaced load is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                } else {
                    // Ignore...
                }
            } 
            
            else if ("com.valleno.ftr.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.valleno.ftr.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.valleno.ftr.extra.MERGE_AND_DELETE", false);
                
                // For a merge-and-delete load a missing file is only recorded in preferences,
                // where isNotFound finds it; no error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // A missing file for the load in progress is reported as a generic error and
                    // frees loadingFilename for a retry.
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    } 
                }
            } else if ("com.valleno.ftr.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.valleno.ftr.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.valleno.ftr.extra.MERGE_AND_DELETE", false);
                
                // Errors from merge-and-delete loads are not reported; only an error for the load
                // in progress sends the generic error broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    } 
                }
            }
        }
    }
    
    /**
     * Handles replies from the saver service for the file in savingFilename. Whether the save ends
     * as saved, cancelled or error, savingFilename is cleared and a load deferred in
     * pendingLoadFilename is then started, so a requested load follows the save that was running.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
            
            if ("com.valleno.ftr.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                
                String filename = intent.getStringExtra("com.valleno.ftr.extra.FILENAME");
                
                if (filename != null && filename.equals(savingFilename)) {
                    
                    // Worked example: a save starts at 1000 ms, a status change stamps lastChange
                    // at 1500, SAVED arrives at 2000; lastSave becomes 1000, which is below 1500,
                    // so hasPendingChanges stays true and that change is written next time.
                    lastSave = saveStarted;
                    broadcastSaved(filename);
                    savingFilename = "";
                    
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        // Load after save only if a pending filename was requested
                        startLoad(pendingLoadFilename);
                        // startLoad already clears the name when it starts that load; this reset
                        // also covers the case where startLoad returns early because the same load
                        // is running.
                        pendingLoadFilename = "";
                    }
                    
                } else {
                    // Ignore...
                }
                
            } else if ("com.valleno.ftr.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                
                String filename = intent.getStringExtra("com.valleno.ftr.extra.FILENAME");
                
                if (filename != null && filename.equals(savingFilename)) {
                    
                    // A cancelled save leaves lastSave unchanged, so the changes it would have
                    // written still count as pending.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        // Load after save only if a pending filename was requested
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                    
                } else {
                    // Ignore...
                }
                
            } else if ("com.valleno.ftr.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                
                String filename = intent.getStringExtra("com.valleno.ftr.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // As with cancel, lastSave is not advanced, so a later saveIfChanged retries
                    // the write.
                    broadcastError();
                    savingFilename = "";
                    
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        // Load after save only if a pending filename was requested
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                    
                }
            }
        }
    }
    
    /**
     * Handles progress and results from the file downloader. Each result updates the item's status
     * in the current map, counts the download as finished where this service counted it, and
     * rebroadcasts it; DOWNLOADED for another cache file is also handed to the updater service so
     * that file records the download.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.valleno.ftr.extra.AUDIO_CACHE_FILENAME");
            
            boolean isCurrentFile = false;
            
            // isCurrentFile is true when the download belongs to the current cache file. Downloads
            // for other files are still handled when the current map happens to hold the same URI.
            if (filename != null && filename.equals(currentFilename)) isCurrentFile = true;
            
            if ("com.valleno.ftr.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                
                String fromUri = intent.getStringExtra("com.valleno.ftr.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                // A download for another cache file whose URI the current map doesn't hold is
                // ignored here.
                if (!isCurrentFile && !cacheMap.contains(fromUri)) return;
                String toPath = intent.getStringExtra("com.valleno.ftr.extra.TO_PATH");
                cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                // Recording the URI as pending lets a later DOWNLOADED, CANCELLED or ERROR for it
                // call finishDownload even when it came from another cache file, and makes
                // download() treat a second request for it as already running.
                addPending(fromUri);
                broadcastDownloading(fromUri, toPath);
                
                return;
            }
            
            if ("com.valleno.ftr.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                
                String fromUri = intent.getStringExtra("com.valleno.ftr.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                // Unlike the other actions this one doesn't return when the map lacks the URI,
                // because the updater step below still has to run.
                if (isCurrentFile || cacheMap.contains(fromUri)) {
                    
                    String toPath = intent.getStringExtra("com.valleno.ftr.extra.TO_PATH");
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    
                    if (intent.getBooleanExtra("com.valleno.ftr.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.valleno.ftr.extra.AUTOPLAY_INTENT");
                        // A PendingIntent that has been cancelled is ignored, so the item is still
                        // marked downloaded but nothing starts playing.
                        if (pi != null) try {pi.send();} catch (PendingIntent.CanceledException e) {}
                    }
                    
                    // Computed before removePending, which would otherwise make isPending false
                    // and skip finishDownload for a download from another file.
                    boolean doFinish = isCurrentFile || isPending(fromUri);
                    removePending(fromUri);
                    broadcastDownloaded(fromUri, toPath);
                    if (doFinish) finishDownload();
                }
                
                // The updater's SAVED reply comes back to AudioCacheUpdaterReceiver; since the URI
                // was removed from the pending set above, that reply only broadcasts DOWNLOADED
                // again.
                if (!isCurrentFile) { // Let the updater service mark the item in the cache file it belongs to
                    String toPath = intent.getStringExtra("com.valleno.ftr.extra.TO_PATH");
                    // startUpdater returns without starting anything when the file name, URI or
                    // path is missing or empty, for instance a broadcast without
                    // AUDIO_CACHE_FILENAME.
                    startUpdater(filename, fromUri, toPath, intent);
                }
                
                return;
            }
            
            if ("com.valleno.ftr.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.valleno.ftr.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                
                if (!isCurrentFile && !cacheMap.contains(fromUri)) return;
                
                long progressBytes = intent.getLongExtra("com.valleno.ftr.extra.PROGRESS_BYTES", 0L);
                // progressBytes holds the bytes received so far and fileSize the full size.
                // setProgress takes the maximum first, then the current value.
                long fileSize = intent.getLongExtra("com.valleno.ftr.extra.TOTAL_BYTES", 0L);
                // Stays empty when the broadcast has no TO_PATH, so the notification then shows no
                // text.
                String displayName = "";
                
                String toPath = intent.getStringExtra("com.valleno.ftr.extra.TO_PATH");
                if (toPath != null) displayName = fileNameOf(toPath);
                
                // The builder is shared, so each update replaces the text and progress of the
                // previous one instead of building a new notification.
                Notification n = getNotificationBuilder()
                        .setContentText(displayName)
                        .setProgress((int)fileSize, (int)progressBytes, false)
                        .build(); 
                // Uses the same id as startForeground in download(), so this updates the
                // foreground notification in place rather than adding a second one.
                notificationManager.notify(R.id.audio_download_notification, n);
                
                return;
            }
            
            if ("com.valleno.ftr.FileDownloader.broadcast.CANCELLED".equals(action)) {
                
                String fromUri = intent.getStringExtra("com.valleno.ftr.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isCurrentFile && !cacheMap.contains(fromUri)) return;
                
                // A cancel only changes the item's status; unlike DOWNLOADED it sends no
                // AudioCache broadcast of its own.
                cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                if (isCurrentFile || isPending(fromUri)) {
                    removePending(fromUri);
                    finishDownload();
                }
                
                return;
            }
            
            if ("com.valleno.ftr.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.valleno.ftr.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isCurrentFile && !cacheMap.contains(fromUri)) return;
                
                cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                
                String message = intent.getStringExtra("com.valleno.ftr.extra.ERROR_MESSAGE");
                // A downloader message is forwarded together with the URI; without one, the
                // generic error with an empty FILE is sent.
                if (message != null && message.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.valleno.ftr.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.valleno.ftr.extra.ERROR_MESSAGE", message);
                    errorIntent.putExtra("com.valleno.ftr.extra.FILE", fromUri);
                    broadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }
                
                // Only downloads this service counted, those of the current file or still pending,
                // lower the active count.
                if (isCurrentFile || isPending(fromUri)) {
                    removePending(fromUri);
                    finishDownload();
                }
                
                return;
            }
        }
    }
    
    /**
     * Handles replies from the updater service, which records a finished download in a cache file
     * other than the current one. The reply's KEY is the download URI; a reply for a URI still
     * pending finishes it, and SAVED is rebroadcast as DOWNLOADED in either case.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
            if ("com.valleno.ftr.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                
                String key = intent.getStringExtra("com.valleno.ftr.extra.KEY");
                if (key == null || key.length() <= 0) return;
                String path = intent.getStringExtra("com.valleno.ftr.extra.PATH");
                
                if (intent.getBooleanExtra("com.valleno.ftr.extra.AUTOPLAY", false)) {
                    PendingIntent pi = intent.getParcelableExtra("com.valleno.ftr.extra.AUTOPLAY_INTENT");
                    // Autoplay is fired here for downloads routed through the updater, using the
                    // AUTOPLAY extras that startUpdater copied from the downloader broadcast.
                    if (pi != null) try {pi.send();} catch (PendingIntent.CanceledException e) {}
                }
                
                // Both branches broadcast DOWNLOADED; only a URI still pending also lowers the
                // active count.
                if (isPending(key)) {
                    removePending(key);
                    broadcastDownloaded(key, path);
                    finishDownload();
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.valleno.ftr.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                
                String key = intent.getStringExtra("com.valleno.ftr.extra.KEY");
                if (key == null || key.length() <= 0) return;
                // A cancelled or failed update sends no broadcast, but a pending URI is still
                // finished so the active count can reach zero.
                if (isPending(key)) {
                    removePending(key);
                    finishDownload();
                }
            } else if ("com.valleno.ftr.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                
                String key = intent.getStringExtra("com.valleno.ftr.extra.KEY");
                if (key == null || key.length() <= 0) return;
                if (isPending(key)) {
                    removePending(key);
                    finishDownload();
                }
            }
        }
    }
    
    /**
     * Sends the updater a SET_DOWNLOADED request for one URI in the named cache file. All extras
     * of the downloader broadcast are copied first, so AUTOPLAY and AUTOPLAY_INTENT travel with
     * the request, and then the file name, key and path are set over them.
     */
    private final void startUpdater(@NonNull String filename, @NonNull String key, @NonNull String path, 
            @Nullable Intent fromIntent) {
        
        if (filename == null || filename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) return;
        
        Intent intent = new Intent("com.valleno.ftr.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (fromIntent != null) intent.putExtras(fromIntent.getExtras());
        intent.putExtra("com.valleno.ftr.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.valleno.ftr.extra.KEY", key);
        intent.putExtra("com.valleno.ftr.extra.PATH", path);
        
        // From Android O, a service started from the background must be started as a foreground
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }
    
    /**
     * Name of the cache file whose map is in cacheMap; the empty string means none has been
     * chosen, and downloads carry it so replies can be matched.
     */
    String currentFilename = "";
    /**
     * Name of the load in progress, or empty for none; it refuses a duplicate startLoad and
     * filters loader replies. It is null until onCreate sets it.
     */
    private String loadingFilename;
    /**
     * Name of the save in progress, or empty for none; it refuses a second save of the same file
     * and filters saver replies.
     */
    private String savingFilename;
    
    /** 
     * Cache maps registered by cache file name. 
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    
    /**
     * Millisecond times; lastChange > lastSave means the current map has unsaved changes. A save
     * counts from when it started, so changes made while it runs stay unsaved.
     */
    private long lastChange, lastSave, saveStarted;
    
    /**
     * URIs whose downloads this service is waiting on; kept null instead of empty so isPending's
     * null check doubles as the empty test.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of download() calls not yet closed by finishDownload; it keeps the service in the
     * foreground while above zero.
     */
    private int activeDownloads;
    
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * File name to load once the save in progress ends; the saver receiver starts that load and
     * clears it.
     */
    private String pendingLoadFilename = "";
    /**
     * Package-visible and set in onCreate; every broadcast helper needs it, so none may be called
     * before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    
    /**
     * Built on first use and then reused for both the foreground and progress notifications; the
     * channel id matches the channel created in onCreate on Android O and later.
     */
    private @NonNull NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    
    private void addPending(@NonNull String uri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
        // ArraySet ignores a URI already present, so a repeated DOWNLOADING broadcast doesn't add
        // a second entry.
        pendingDownloads.add(uri);
    }
    
    private void removePending(@NonNull String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
        }
    }
    
    final boolean isPending(@Nullable String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }
    
    /**
     * Pairs with the increment in download(). Worked example: with two downloads running the count
     * is 2; the first finish leaves 1 and nothing else happens, and the second brings it to 0,
     * saves any changes and leaves the foreground, removing the notification. Extra calls are
     * clamped so the count never goes below zero.
     */
    private void finishDownload() {
        activeDownloads --;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }
    
    private boolean hasPendingChanges() {
        // Strictly greater, so a change stamped at the same millisecond as the save start counts
        // as saved.
        return lastChange > lastSave;
    }
    
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            long now = System.currentTimeMillis();
            // Always saves the current file's map; a save already running for that file makes
            // saveCache return without starting another.
            saveCache(currentFilename, cacheMap);
        }
    }
    
    /**
     * Registers the map under the file name before starting the saver, since the intent carries
     * only the name and the map can be looked up with getCacheMap. It also sets savingFilename,
     * which the saver receiver matches, and saveStarted, which becomes lastSave on success.
     */
    private void saveCache(@Nullable String filename, @NonNull AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null) return;
        
        // Ignore if another save is in progress for the same filename:
        if (filename.equals(savingFilename)) return;
        
        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.putCacheMap(filename, map);
        intent.putExtra("com.valleno.ftr.extra.FILENAME", filename);
        savingFilename = filename;
        saveStarted = System.currentTimeMillis();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }
    
    final void startSave(@Nullable String filename) {
        
        // Writes the current map under whatever name is given, which may differ from
        // currentFilename.
        saveCache(filename, cacheMap);
    }
    
    /**
     * Only one load name is tracked: a load for a different name replaces loadingFilename, after
     * which cancel and error replies for the earlier name are ignored.
     */
    final void startLoad(@Nullable String filename) {
        if (filename == null || filename.length() <= 0) return;
        
        // Ignore if another load is in progress for the same filename:
        if (filename.equals(loadingFilename)) return;
        
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.valleno.ftr.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        // A load started for the deferred name has satisfied that request, so it is not started
        // again after the next save.
        if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
    }
    
    /**
     * With no map registered for the name, a fresh map becomes current and is registered before
     * the load starts; the loader's LOADED reply then calls this again with merge set. With a
     * registered map, the listeners are attached to it and, if merge is set, the previous current
     * map is passed to its merge before it becomes current.
     */
    final void setCurrentFile(@NonNull String filename, boolean merge) {
        
        AudioCacheMap m = getCacheMap(filename);
        if (m == null) {
            
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusObserver = statusListener;
            putCacheMap(filename, cacheMap);
            startLoad(filename);
        } else {
            
            m.deleteListener = deleteListener;
            m.statusObserver = statusListener;
            if (merge && cacheMap != null && m != cacheMap) {
                m.merge(cacheMap);
            }
            cacheMap = m;
        }
        currentFilename = filename;
    }
    
    /**
     * The closed file's map stays registered, so a save started for it still finds it, but no
     * longer reports to this service.
     */
    final void closeCache(@Nullable String filename) {
        
        // getCacheMap returns null for a null or empty name or an unregistered one, and then
        // nothing changes.
        AudioCacheMap m = getCacheMap(filename);
        if (m != null) {
            m.deleteListener = null;
            m.statusObserver = null;
        }
    }
    
    /**
     * Turns a map's delete outcome into DELETED or an error broadcast. Declared above cacheMap
     * because Java runs field initializers in textual order, so cacheMap's initializer receives
     * this listener already set.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        
        @Override // AudioCacheMap.DeleteListener
        public void onDeleted(String fromUri, String toPath, boolean success) {
            
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                
                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    
    /** 
     * The cache map of the current cache file.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    
    /**
     * Attached to the current map. Each status change stamps lastChange, which makes
     * hasPendingChanges true, broadcasts STATUS_CHANGE, and is then passed on to statusObserver if
     * one is set.
     */
    private CacheMonitor.StatusObserver statusListener = new CacheMonitor.StatusObserver() {
        
        @Override // CacheMonitor.StatusObserver
        public void onStatusChanged(@Nullable String key, CacheItem.Status status) {
            
            lastChange = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusObserver != null)statusObserver.onStatusChanged(key, status);
        }
    };
    
    private CacheMonitor.StatusObserver statusObserver;
    
    /**
     * This and the accessors below delegate to the current map and fall back to an empty item, an
     * empty string or false once onDestroy has set cacheMap to null.
     */
    public final CacheItem getItem(@Nullable String key) {
        
        if (cacheMap != null) return cacheMap.getItem(key);
        
        return CacheItem.empty();
    }
    
    public final String getPath(@Nullable String key) {
        
        if (cacheMap != null) return cacheMap.getPath(key);
        
        return "";
    }
    
    /**
     * Joins the given name with the current map's directory, for example directory "/cache/audio"
     * and name "a.mp3" give "/cache/audio/a.mp3".
     */
    public final String getFilePath(@Nullable String fileName) {
        
        if (cacheMap != null) return new File(cacheMap.getDirectory(), fileName).getPath();
        
        return "";
    }
    
    public final void setProgress(@Nullable String key, int progress) {
        
        if (cacheMap != null) cacheMap.setProgress(key, progress);
    }
    
    public final void setDownloaded(@Nullable String key, boolean downloaded) {
        
        if (cacheMap != null) cacheMap.setDownloaded(key, downloaded);
    }

    public final void setStatus(@Nullable String key, CacheItem.Status status) {
        
        if (cacheMap != null) cacheMap.setStatus(key, status);
    }
    
    public final void setPinned(@Nullable String key, boolean pinned) {
        
        if (cacheMap != null) cacheMap.setPinned(key, pinned);
    }
    
    public final boolean isDownloaded(@Nullable String key) {
        
        if (cacheMap != null) return cacheMap.isDownloaded(key);
        
        return false;
    }
    
    public final boolean contains(@Nullable String key) {
        
        if (cacheMap != null) return cacheMap.contains(key);
        
        return false;
    }
    
    /**
     * Downloads without overwriting an existing file and without autoplay.
     */
    public final boolean downloadFile(@Nullable final String uri) {
        
        return download(uri, false, false, null);
    }
    
    /**
     * Returns true when the file is already pending, already cached with its file present, or
     * queued for download; returns false with no map, an empty URI or no network. A URI already
     * pending returns true before the counter is touched, so it is counted once.
     */
    public final boolean download(@Nullable final String uri, boolean overwriteExisting, boolean autoPlay, @Nullable PendingIntent playIntent) {
        
        if (isPending(uri)) return true;
        
        Notification n = getNotificationBuilder()
                .setContentText("")
                .build(); 
        // The count is raised and the service enters the foreground before any of the checks
        // below; the paths that start no download end it again with finishDownload.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, n);
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // The map's flag alone isn't trusted: if the recorded file is missing, the code falls
            // through and downloads it again.
            if (!overwriteExisting && cacheMap.isDownloaded(uri)) {
                String path = cacheMap.getPath(uri);
                File f = new File(path);
                if (f.exists()) {
                    // We already have an entry:
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.valleno.ftr.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.valleno.ftr.extra.FROM_URI", uri);
                    intent.putExtra("com.valleno.ftr.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    // Nothing was started, so the count raised above is given back at once.
                    finishDownload();
                    return true;
                }
            }
            // NetworkUtils gets its context in onCreate, which runs before any request reaches
            // this method.
            if (NetworkUtils.isAvailable()) {
                cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                File f = new File(cacheMap.getDirectory());
                // Creates the cache directory if needed; the file path from createPath is placed
                // inside it.
                f.mkdirs();
                String path = cacheMap.createPath(uri);
                // The path is stored in the map before the intent is built, so TO_PATH is read
                // back from the map and the DOWNLOADED reply refers to the same path.
                cacheMap.setPath(uri, path);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.valleno.ftr.extra.FROM_URI", uri);
                intent.putExtra("com.valleno.ftr.extra.TO_PATH", cacheMap.getPath(uri));
                intent.putExtra("com.valleno.ftr.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.valleno.ftr.extra.AUTOPLAY", autoPlay);
                // Lets the downloader receiver tell whether a reply belongs to the current file
                // even after the user has switched files.
                intent.putExtra("com.valleno.ftr.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.valleno.ftr.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) intent.putExtra("com.valleno.ftr.extra.AUTOPLAY_INTENT", playIntent);
                intent.putExtra("com.valleno.ftr.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.valleno.ftr.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);
                // The count stays raised until DOWNLOADED, CANCELLED or ERROR for this URI calls
                // finishDownload.
                addPending(uri);
                return true;
            }
        }
        // Reached with no map, an empty URI or no network; undoes the count raised above.
        finishDownload();
        return false;
    }
    
    /**
     * Returns true whenever the item is marked downloaded and the network check passes, even
     * though the file deletion finishes later and may fail; a failure is reported through an error
     * broadcast. If the file is already gone, only the flag and status are reset and no DELETED
     * broadcast is sent.
     */
    public final boolean deleteCached(@Nullable final String uri) {
        
        if (cacheMap != null && uri != null && uri.length() > 0 && NetworkUtils.isAvailable() && cacheMap.isDownloaded(uri)) {
            final String path = cacheMap.getPath(uri);
            if (path != null && path.length() > 0) {
                File f = new File(path);
                if (f.exists()) {
                    // Attempts to delete file:
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            // Runs once FileDeleter reports the result; only a successful delete
                            // clears the downloaded flag, so a failed delete leaves the item
                            // marked as cached.
                            if (success) {
                                cacheMap.setDownloaded(uri, false);
                                cacheMap.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    cacheMap.setDownloaded(uri, false);
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * Every AudioCache broadcast goes through LocalBroadcastManager with the default category, so
     * only receivers in this app's process whose filters include that category get them.
     */
    final void broadcastDeleted(@Nullable String fromUri, @Nullable String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.valleno.ftr.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valleno.ftr.extra.FROM_URI", fromUri);
        intent.putExtra("com.valleno.ftr.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    
    private final void broadcastSaved(@Nullable String filename) {
        Intent intent = new Intent();
        intent.setAction("com.valleno.ftr.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valleno.ftr.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastLoaded(@Nullable String filename) {
        Intent intent = new Intent();
        intent.setAction("com.valleno.ftr.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valleno.ftr.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    
    final void broadcastCancelled(@Nullable String filename) {
        Intent intent = new Intent();
        intent.setAction("com.valleno.ftr.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valleno.ftr.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private final void broadcastStatusChange(@Nullable String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.valleno.ftr.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by enum name, so receivers can turn it back with valueOf.
        intent.putExtra("com.valleno.ftr.extra.STATUS", status.name());
        intent.putExtra("com.valleno.ftr.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastDownloading(@Nullable String fromUri, @Nullable String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.valleno.ftr.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valleno.ftr.extra.FROM_URI", fromUri);
        intent.putExtra("com.valleno.ftr.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastDownloaded(@Nullable String fromUri, @Nullable String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.valleno.ftr.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valleno.ftr.extra.FROM_URI", fromUri);
        intent.putExtra("com.valleno.ftr.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastErrorFor(@Nullable String file, @Nullable String message) {
        Intent intent = new Intent();
        intent.setAction("com.valleno.ftr.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valleno.ftr.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.valleno.ftr.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.valleno.ftr.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries an empty FILE and no message, so receivers can't tell which item failed.
        intent.putExtra("com.valleno.ftr.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    
    // Returns the last segment of a path, after the last '/' or else the last '\'
    private static String fileNameOf(@Nullable String path) {
        // Worked examples: "a/b\\c.mp3" has '/' at 1 and gives "b\\c.mp3"; "C:\\x\\y.mp3" has no
        // '/', its last '\\' is at 4, and it gives "y.mp3"; a path with neither separator comes
        // back whole.
        if (path == null) return "";
        int index = path.lastIndexOf('/');
        if (index < 0) index = path.lastIndexOf('\\');
        if (index >= 0) path = path.substring(index + 1);
        return path;
    }
    
    // Returns true if the cache file was registered as not found
    static boolean isNotFound(@NonNull Context context, @Nullable String filename) {
        
        boolean notFound = false;
        // The flag is read from the same preferences file and key that markNotFound writes,
        // "notfound_" followed by the cache file name.
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Service.MODE_PRIVATE);
            if (preferences != null) notFound = preferences.getBoolean("notfound_" + filename, false);
        }
        return notFound;
    }
    
    // Register that a cache file was not found
    private static void markNotFound(@NonNull Context context, @Nullable String filename) {
        if (filename == null || filename.length() <= 0) return;
        
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Service.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                // apply writes the change in the background, so it takes effect in memory at once
                // without blocking the caller.
                editor.apply();
            }
        }
    }
    
    /**
     * Registry shared by all instances through a static field, so a map outlives the service that
     * registered it. Passing a null map removes the name; a null or empty name does nothing.
     */
    public static void putCacheMap(@Nullable String filename, @Nullable AudioCacheMap m) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null) {
            if (m != null) {
                cacheMaps.put(filename, m);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }
    
    /**
     * Takes the map registered for another file, merges the current map into it and makes it the
     * current map under currentFilename. The other file is then deleted from the app's private
     * files, marked as not found and dropped from the registry. Returns false for the current
     * file's name or an unregistered name.
     */
    private boolean mergeAndDelete(@Nullable String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(currentFilename)) return false;
        
        AudioCacheMap m = getCacheMap(filename);
        if (m != null) {
            
            m.deleteListener = deleteListener;
            m.statusObserver = statusListener;
            if (m != cacheMap && cacheMap != null) {
                m.merge(cacheMap);
            }
            cacheMap = m;
            putCacheMap(currentFilename, cacheMap);
            
            File file = getFileStreamPath(filename);
            final String path = file.getAbsolutePath();
            
            if (file.exists()) {
                // File exists, delete it:
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        // Ignoring...
                        }
                }).execute(path);
            }
            // Recorded before the asynchronous delete finishes, so isNotFound already returns true
            // for this name.
            AudioCacheService.markNotFound(AudioCacheService.this, filename);
            if (filename != null && filename.length() > 0 && cacheMaps != null) cacheMaps.remove(filename);
            return true;
        }
        return false;
    }
    
    public static AudioCacheMap getCacheMap(@Nullable String filename) {
        
        // Returns null for a null or empty name, for a name never registered, and before any map
        // has been put.
        if (filename != null && filename.length() > 0 && cacheMaps != null) return cacheMaps.get(filename);
        return null;
    }
    
    /**
     * Sets up broadcasting, the notification channel and the current map's observer, then
     * registers each receiver once. Every filter includes the default category because every
     * broadcast these receivers expect is sent with it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Must come before any download or delete request, since those call
        // NetworkUtils.isAvailable.
        NetworkUtils.context = getApplicationContext();
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", 
                    getString(R.string.audio_manager_notification_channel), 
                    NotificationManager.IMPORTANCE_LOW); 
            // Low importance with no lock-screen display, badge, light or vibration, so progress
            // updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET); 
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        
        // A map used as the EMPTY placeholder is replaced, since items can't be stored in the
        // shared empty map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusObserver = statusListener;
        
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valleno.ftr.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.valleno.ftr.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.valleno.ftr.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.valleno.ftr.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.valleno.ftr.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valleno.ftr.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.valleno.ftr.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.valleno.ftr.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from the empty string rather than null keeps the saver reply matching
                // on equals.
                savingFilename = "";
            }
        }
        
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valleno.ftr.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.valleno.ftr.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.valleno.ftr.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.valleno.ftr.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valleno.ftr.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.valleno.ftr.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.valleno.ftr.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, so no replies change the state during teardown. The save
     * started here still finds its map because saveCache registers it by name. Detaching the
     * listeners and clearing cacheMap makes the getters return their fallbacks afterwards.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusObserver = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again later.
        return true;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        
        // Test for action (must be equal to service intent filter action!):
        String action = intent.getAction();
        // START and SET_ITEM only start the service; creating it is what sets up the receivers and
        // the map.
        if (action.equals("com.valleno.ftr.AudioCache.action.START")) {
            ;
        } else if (action.equals("com.valleno.ftr.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.valleno.ftr.extra.FILENAME");
            // Without a file name the current one is used; with neither, saveCache returns without
            // doing anything.
            if (filename == null || filename.length() == 0) {
                // Fall back to the currently set cache filename:
                if (currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.valleno.ftr.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE request saves even without
            // pending changes.
            if (!onlyIfChanged || hasPendingChanges()) startSave(filename);
        } else if (action.equals("com.valleno.ftr.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.valleno.ftr.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // Attempt to get the currently set cache filename:
                if (currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
            }
            startLoad(filename);
        } else if (action.equals("com.valleno.ftr.AudioCache.action.SET_ITEM")) {
            ;
        } else if (action.equals("com.valleno.ftr.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.valleno.ftr.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.valleno.ftr.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.valleno.ftr.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.valleno.ftr.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, playIntent);
        } else if (action.equals("com.valleno.ftr.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.valleno.ftr.extra.FROM_URI");
            deleteCached(fromUri);
        }

        // START_NOT_STICKY: if the system kills the service it isn't restarted until a new request
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder that wraps this service instance.
        return new LocalBinder<>(this);
    }
}
