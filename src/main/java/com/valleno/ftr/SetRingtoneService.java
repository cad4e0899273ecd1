/*
 * Runs one request at a time on IntentService's worker thread: onHandleIntent reads the track,
 * folder and sound type from the intent, copy writes the file, enter replaces its MediaStore row,
 * and the new row's uri becomes the default for that type. The broadcast action starts as ERROR
 * and changes to RINGTONE_SET only after the default has been set, so every request ends in
 * exactly one broadcast.
 */
package com.valleno.ftr;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default sound of one type: copies it to that type's public folder on external
 * storage (the system plays sounds only from there or from MediaStore), enters the copy in
 * MediaStore and hands its entry to RingtoneManager. Broadcasts RINGTONE_SET or ERROR locally.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra("com.valleno.ftr.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.valleno.ftr.SetRingtoneService.AUDIO_FOLDER");
        // A missing type means the phone ringtone.
        final int type = intent.getIntExtra("com.valleno.ftr.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        String action = "com.valleno.ftr.SetRingtoneService.ERROR";
        try {
            File file = copy(item, folder, type);
            Uri uri = enter(file, item, type);
            // insert returns null when the row could not be added; the default is then left as it
            // was and ERROR goes out.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = "com.valleno.ftr.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException e) {
            // A failed copy, whether opening the asset, downloading from the web or writing the
            // file, lands here and leaves the action at ERROR.
            Log.e(TAG, "Unable to set " + item.uri, e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, such as the ringtone default, uses the
        // ringtones folder.
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // The copy takes the last path segment of the track's uri as its name; FileOutputStream
        // replaces a file already there.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

        InputStream in;
        if (item.isAsset()) {
            // Asset items are stored relative to the playlist folder, as the screen opens them.
            String path = item.uri;
            if (folder != null && !"".equals(folder)) {
                path = folder + '/' + path;
            }
            in = getAssets().open(path);
        } else {
            in = new URL(item.uri).openStream();
        }
        // Nested finally blocks close the output first and the input last, even when a read or
        // write throws.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    private Uri enter(File file, AudioItem item, int type) {
        final String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type is guessed from the file name's extension and is null when the extension
        // is unknown.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        final ContentResolver resolver = getContentResolver();
        // getContentUriForPath picks the internal or external audio table from the path; here the
        // path always lies on external storage.
        final Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // A file set before already has a row; it goes, so the copy is entered once.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return resolver.insert(table, values);
    }
}
