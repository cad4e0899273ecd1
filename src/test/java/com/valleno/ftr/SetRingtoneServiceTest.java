/*
 * Tests SetRingtoneService by calling its onHandleIntent directly on a Robolectric-built instance,
 * passing an intent that names an asset, its folder and a ringtone type. The outcome is checked in
 * two places: the rows the service inserts into the fake "media" provider below, and the actions
 * of the local broadcasts it sends. A receiver registered before each test records those actions.
 * The success test checks the copied bytes, the row's columns and the resulting default URI for
 * each of the three types. The failure test checks that only an ERROR broadcast arrives.
 */
package com.valleno.ftr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The same value is used as the asset subfolder the test reads and as the AUDIO_FOLDER extra,
     * so the bytes the test compares and the file the service copies come from one asset.
     */
    private static final String FOLDER = "Audio457804/playlist_884979_686881_457804";

    /** The device's MediaStore, as far as RingtoneManager asks it: rows, their type and file. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Row ids are 1-based positions in this list. insert appends and returns the id
         * rows.size(), and row(uri) subtracts 1. So the first insert is id 1, and an id never
         * handed out throws IndexOutOfBoundsException.
         */
        final List<ContentValues> rows = new ArrayList<>();

        private ContentValues row(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // For example, the third insert in a test returns the given URI with /3 appended,
            // which is the id the loop below expects as i + 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // getType and openFile both look up the inserted row, so opening the returned content
            // URI reads the copied file at the row's DATA path with the row's MIME type.
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(row(uri).getAsString(MediaStore.MediaColumns.DATA)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only inserts are recorded: query gives no cursor, and update and delete report no
            // rows changed. Anything the service does through these calls has no effect here.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // Registered before every test, on a fresh test instance, so the list starts empty. The
        // anonymous IntentFilter subclass adds ERROR as a second action beside RINGTONE_SET.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("com.valleno.ftr.SetRingtoneService.RINGTONE_SET") {{
            addAction("com.valleno.ftr.SetRingtoneService.ERROR");
        }});
    }

    private void setSound(String uri, int type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = "Chime";
        builder.kind = AudioItem.Kind.ASSET;
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.valleno.ftr.SetRingtoneService.AUDIO_ITEM", builder.build());
        intent.putExtra("com.valleno.ftr.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.valleno.ftr.SetRingtoneService.RINGTONE_TYPE", type);
        // Calling onHandleIntent directly runs the service's work on the test thread,
        // synchronously. LocalBroadcastManager delivers on the main looper, so without the idle
        // below, the broadcasts list would still be empty when the asserts run.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAssetBecomesTheDefaultSoundOfEachType() throws Exception {
        // Registering under authority "media", the authority of MediaStore URIs, makes the
        // service's inserts land in this provider instead of the device's.
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        byte[] asset;
        try (InputStream in = app.getAssets().open(FOLDER + "/chime.wav")) {
            asset = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Each pass adds one row, so row i belongs to types[i]. The flag array on the assert is in
        // the same order as types, so index i picks IS_RINGTONE, IS_NOTIFICATION or IS_ALARM.
        for (int i = 0; i < types.length; i++) {
            setSound("chime.wav", types[i]);
            ContentValues row = media.rows.get(i);
            File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
            assertEquals("Chime", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertTrue(row.getAsBoolean(new String[]{MediaStore.Audio.AudioColumns.IS_RINGTONE,
                    MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM}[i]));
            // The expected default is the content URI for the copy's path plus id i + 1. For
            // example, the alarm pass is i = 2, giving id 3.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(copy.getPath()), i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
        // Exactly three RINGTONE_SET actions and no ERROR means each call reported success once.
        assertEquals(Collections.nCopies(3, "com.valleno.ftr.SetRingtoneService.RINGTONE_SET"), broadcasts);
    }

    @Test
    public void aMissingAssetBroadcastsError() {
        // No provider is registered and the asset does not exist, so a single ERROR and nothing
        // else is expected.
        setSound("missing.wav", RingtoneManager.TYPE_ALARM);
        assertEquals(List.of("com.valleno.ftr.SetRingtoneService.ERROR"), broadcasts);
    }
}
