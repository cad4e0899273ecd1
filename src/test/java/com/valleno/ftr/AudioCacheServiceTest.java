/*
 * Each test builds AudioCacheService directly and sends it intents through onStartCommand. Acting
 * for the system, it then builds and starts whatever helper service was requested, and polls the
 * main looper until the expected local broadcast or state appears. An HttpServer on a free port
 * serves the files, one response held on a latch so a download can be seen mid-flight. Every
 * controller is destroyed and the static cache maps are cleared after each test.
 */
package com.valleno.ftr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * AudioCacheService driven through its intents and binder methods, the test doing the host's part
 * of running the services it starts. Files come from an HTTP server on 127.0.0.1: "*.html" is a
 * web page, "missing.wav" a 404, "slow.wav" sends half and waits for {@link #release}.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String X = "com.valleno.ftr.extra.";
    private static final String CACHE = "com.valleno.ftr.AudioCache.";
    /**
     * 40000 bytes, so the slow response splits into two halves of 20000.
     */
    private static final byte[] AUDIO = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast in arrival order; received(action) returns the first match, so a test clears
     * it before waiting for the same action again.
     */
    private final List<Intent> received = new ArrayList<>();
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    /**
     * Holds the slow.wav response at its midpoint until a test or tearDown counts it down; the
     * handler itself gives up after 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // A non-constant pattern, so bytes missing, repeated or shifted in a download fail the
        // assertArrayEquals comparison.
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) (i * 7);
        // Port 0 picks a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread per exchange, so a held slow.wav response does not block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            boolean slow = name.endsWith("slow.wav");
            try (OutputStream out = exchange.getResponseBody()) {
                if (name.endsWith("missing.wav")) {
                    // A length of -1 means no body; try-with-resources still closes the empty
                    // stream.
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
                // A length of 0 selects chunked encoding, so the client has no size and must wait
                // for the held second half; other files send a fixed 40000.
                exchange.sendResponseHeaders(200, slow ? 0 : AUDIO.length);
                out.write(AUDIO, 0, slow ? AUDIO.length / 2 : AUDIO.length);
                if (slow) {
                    // Pushes the first 20000 bytes out now, so the file on disk grows before the
                    // latch is released.
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the body is then closed with only half written.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The loader's own LOADED action, separate from the CACHE-prefixed LOADED added below;
        // tests wait on each.
        IntentFilter filter = new IntentFilter("com.valleno.ftr.AudioCacheLoader.broadcast.LOADED");
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(CACHE + "broadcast." + action);
        }
        // An intent's categories must all be in the filter to match, so this admits broadcasts
        // that carry DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        // The broadcast manager and the map registry are static, so nothing may reach the next test.
        for (ServiceController<?> controller : controllers) controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (String name : new String[] {"saved.dat", "Audio457804_cache.dat", "other_cache.dat", "audio_cache.dat"}) {
            // Null clears the map registered under that file name; the save and load test does the
            // same to act as a restart.
            AudioCacheService.putCacheMap(name, null);
        }
        server.stop(0);
    }

    private AudioCacheService newCacheService() {
        // create() only; tests call onStartCommand themselves to choose each start id.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    /** The host's part: runs the service the app started last. */
    private <S extends Service> S runStarted(Class<S> cls) {
        // Removes the start it returns, so each start is run once; if nothing was started, the
        // intent is null and the next line throws.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Built with the app's own intent, so the service sees the extras it was started with.
        ServiceController<S> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        controllers.add(controller);
        return controller.get();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s, idling the main looper each time so broadcasts
        // from worker threads get delivered.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private Intent received(String action) {
        for (Intent intent : received) if (intent.getAction().equals(action)) return intent;
        return null;
    }

    private Intent downloadIntent(String uri) {
        return new Intent(CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(X + "FROM_URI", uri);
    }

    private FileDownloader download(AudioCacheService service, String uri) {
        // The service is expected to answer by starting FileDownloader, which runStarted then
        // runs.
        service.onStartCommand(downloadIntent(uri), 0, 1);
        return runStarted(FileDownloader.class);
    }

    @Test
    public void downloadAutoplaysThenAnswersFromTheCacheThenDeletes() throws Exception {
        AudioCacheService service = newCacheService();
        String uri = base + "song.wav";
        PendingIntent play = PendingIntent.getService(app, 1, new Intent("test.PLAY", null, app, AudioCacheService.class), PendingIntent.FLAG_IMMUTABLE);
        // With AUTOPLAY, the finished download is expected to fire this PendingIntent, seen below
        // as a started test.PLAY.
        service.onStartCommand(downloadIntent(uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play), 0, 1);
        runStarted(FileDownloader.class);
        await(() -> received(CACHE + "broadcast.DOWNLOADED") != null);

        File file = new File(service.getPath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertEquals(file.getPath(), received(CACHE + "broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // PendingIntent.getService fires as a service start, so the autoplay shows up in the
        // started-service queue.
        assertEquals("test.PLAY", shadowOf(app).getNextStartedService().getAction());

        // A second request is answered from the cache and leaves the foreground again.
        service.onStartCommand(downloadIntent(uri), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(received(CACHE + "broadcast.ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Awaited by polling, since DELETED may arrive after onStartCommand returns.
        service.onStartCommand(new Intent(CACHE + "action.DELETE", null, app, AudioCacheService.class).putExtra(X + "FROM_URI", uri), 0, 3);
        await(() -> received(CACHE + "broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void aWebPageAndAnHttpErrorEndInError() throws Exception {
        AudioCacheService service = newCacheService();
        for (String name : new String[] {"page.html", "missing.wav"}) {
            String uri = base + name;
            // Cleared so the second round does not match the first round's ERROR.
            received.clear();
            download(service, uri);
            await(() -> received(CACHE + "broadcast.ERROR") != null);
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            String message = received(CACHE + "broadcast.ERROR").getStringExtra(X + "ERROR_MESSAGE");
            // The message names the cause, the content type for the page and the status code for
            // the 404; it is printed if the check fails.
            assertTrue(message, message.contains(name.endsWith(".html") ? "text/html" : "404"));
            assertFalse(new File(service.getPath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService service = newCacheService();
        String uri = base + "slow.wav";
        FileDownloader downloader = download(service, uri);
        File file = new File(service.getPath(uri));
        // Waits until the first 20000 bytes reach the file, so the cancel hits a running download.
        await(() -> file.length() > 0);

        // Sent straight to the running FileDownloader, with the URI and the current time.
        downloader.onStartCommand(new Intent("com.valleno.ftr.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(X + "FROM_URI", uri).putExtra(X + "TIMESTAMP", System.currentTimeMillis()), 0, 2);
        // Unblocks the held server handler so its connection can end.
        release.countDown();
        await(() -> service.getItem(uri).status == CacheItem.Status.CANCELLED);
        assertFalse(file.exists());
        // The partial file is gone and the download is never reported as done.
        assertNull(received(CACHE + "broadcast.DOWNLOADED"));
    }

    @Test
    public void saveThenLoadInAFreshServiceBringsTheEntriesBack() throws Exception {
        AudioCacheService first = newCacheService();
        String uri = base + "song.wav";
        first.setStatus(uri, CacheItem.Status.DOWNLOADED);
        first.setPinned(uri, true);
        first.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class).putExtra(X + "FILENAME", "saved.dat"), 0, 1);
        runStarted(AudioCacheSaver.class);
        await(() -> received(CACHE + "broadcast.SAVED") != null);
        // As after a restart: only the file is left.
        AudioCacheService.putCacheMap("saved.dat", null);

        AudioCacheService second = newCacheService();
        second.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE", null, app, AudioCacheService.class).putExtra(X + "FILENAME", "saved.dat"), 0, 1);
        runStarted(AudioCacheLoader.class);
        await(() -> received("com.valleno.ftr.AudioCacheLoader.broadcast.LOADED") != null);
        // The loader already registered the map for saved.dat, so switching to it must not start
        // another load.
        second.setCurrentFile("saved.dat", false);
        assertNull("opened from the loaded map, not loaded again", shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.Status.DOWNLOADED, second.getItem(uri).status);
        assertTrue(second.getItem(uri).pinned);
    }

    @Test
    public void loaderMergeAndDeleteFoldsAnotherCacheFileIn() throws Exception {
        String other = base + "other.wav";
        // Written under the file name the screen uses, holding one DOWNLOADED entry for other.wav.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus(other, CacheItem.Status.DOWNLOADED);
        File file = app.getFileStreamPath("Audio457804_cache.dat");
        map.write(file);
        AudioCacheService service = newCacheService();
        String mine = base + "mine.wav";
        // An entry already in the service, which the merge must keep.
        service.setStatus(mine, CacheItem.Status.QUEUED);

        // Sent as the screen sends it once the service is bound.
        Intent intent = new Intent(service, AudioCacheLoader.class).putExtra(X + "FILENAME", "Audio457804_cache.dat").putExtra(X + "MERGE_AND_DELETE", true);
        // Started directly, not through the cache service, with MERGE_AND_DELETE set.
        controllers.add(Robolectric.buildService(AudioCacheLoader.class, intent).create().startCommand(0, 1));
        await(() -> !file.exists());
        assertNotNull(received(CACHE + "broadcast.LOADED"));
        // Merged in from the file, while the service's own QUEUED entry survives.
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(other).status);
        assertEquals(CacheItem.Status.QUEUED, service.getItem(mine).status);
        assertTrue(AudioCacheService.isNotFound(service, "Audio457804_cache.dat"));
    }

    @Test
    public void aDownloadTaggedWithAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        AudioCacheService service = newCacheService();
        // Switching files starts a load of that file; the next line takes it off the started
        // queue.
        service.setCurrentFile("other_cache.dat", false);
        shadowOf(app).getNextStartedService(); // its load, which finds no file
        String uri = base + "slow.wav";
        download(service, uri);
        String path = service.getPath(uri);
        await(() -> new File(path).length() > 0);

        // The screen's switch to the shared file while the download runs.
        service.closeCache("other_cache.dat");
        service.setCurrentFile("audio_cache.dat", false);
        shadowOf(app).getNextStartedService();
        release.countDown();
        // The download was tagged with other_cache.dat, and it finishes after the switch, so the
        // service starts AudioCacheUpdater rather than recording it in its current map.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        runStarted(AudioCacheUpdater.class);
        await(() -> received(CACHE + "broadcast.DOWNLOADED") != null);

        // Read back from disk: the entry went into the file the download was tagged with.
        CacheItem item = AudioCacheMap.read(app.getFileStreamPath("other_cache.dat")).getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(path, item.path);
        assertTrue(new File(path).exists());
        // The current map, for audio_cache.dat, never received it.
        assertFalse(service.contains(uri));
    }
}
