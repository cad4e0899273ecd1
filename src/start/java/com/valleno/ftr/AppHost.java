/*
 * Sets Robolectric's static media shadows when constructed, then does the system's part of running
 * the app's services. service() keeps one created instance per class, so the bound AudioService
 * and every intent started for it share one object. run() drains the main looper and hands each
 * pending start to that instance until none is left. tag() must build the same offset key as the
 * descriptor transform, or the retriever finds no tags.
 */
package com.valleno.ftr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of running the app that Robolectric leaves undone, for the start command and the
 * screen's tests: a service that the app starts is created once and given each intent, a
 * bindService call is answered by the real service's binder, the media player (Robolectric's
 * shadow) is given each data source's duration and the tag reader the asset tracks' tags.
 */
public final class AppHost {
    /** Every track plays this long on the stand-in device. */
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Incremented before each onStartCommand, so start ids run 1, 2, 3 across all services.
     */
    private int startId;

    AppHost() {
        // The second value is a preparation delay of 0, so a prepareAsync completes on the next
        // looper idle.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The app opens asset descriptors itself, so tags are keyed by where the track starts.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        // The screen binds AudioService alone, so its binder answers every bindService call.
        AudioService audio = service(AudioService.class);
        // Built through service(), so started intents for AudioService reach the same instance
        // that bind clients talk to.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(app, AudioService.class)));
    }

    /** The tags a device would read from the asset at path. */
    void tag(String path, String title, String artist, String album, String year) throws IOException {
        DataSource source;
        try (AssetFileDescriptor afd = app.getAssets().openFd(path)) {
            // Same key as the constructor's transform: an asset starting at offset 1234 becomes
            // "fd@1234" here and also when the app hands its descriptor to the retriever, so both
            // resolve to one DataSource.
            source = DataSource.toDataSource("fd@" + afd.getStartOffset());
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> cls) {
        Service service = services.get(cls.getName());
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls.getName(), service);
        }
        return (S) service;
    }

    /** Lets the main thread run, then hands every started intent to its service, until none is left. */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // An onStartCommand may start further services, so the loop idles and checks again until
        // the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** run() until done holds, giving the app's worker threads time (up to about 20 s on a slow machine). */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 2000 rounds with a 10 ms sleep each; if done never holds, the loop just ends
        // after a final run and nothing fails here.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            run();
            Thread.sleep(10);
        }
        // One more run after done holds, so work queued by the step that made it true is delivered
        // too.
        run();
    }
}
