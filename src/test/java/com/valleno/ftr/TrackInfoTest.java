/*
 * Tests the three TrackInfoTask kinds by running each as an AsyncTask and capturing the message it
 * hands to its listener's onComplete. The stream task is pointed at a local ShoutcastStatusServer
 * started with chosen status values. The asset and plain tasks read tags that are registered
 * beforehand with Robolectric's ShadowMediaMetadataRetriever. Successful results are checked field
 * by field, and failures by the string resource id in the error message.
 */
package com.valleno.ftr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import com.valleno.ftr.standin.ShoutcastStatusServer;
import java.net.ServerSocket;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** Runs the task as the screen does and returns what it completed with. */
    @SafeVarargs
    private static <P> TrackInfoTaskMessage complete(TrackInfoTask<P> task, P... params) throws Exception {
        // get() waits for the background work. The completion callback is posted to the main
        // looper, so the idle must run it before completed is read. The cast assumes the task was
        // built with a Recorder, and completed stays null if onComplete never ran.
        task.execute(params).get();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Recorder) task.listener).completed;
    }

    /**
     * Keeps only the last onComplete message; start and update events are ignored.
     */
    private static final class Recorder implements TrackInfoTaskListener {
        TrackInfoTaskMessage completed;

        @Override
        public void onStart(String message) {
        }

        @Override
        public void onUpdate(TrackInfoTaskMessage message) {
        }

        @Override
        public void onComplete(TrackInfoTaskMessage message) {
            completed = message;
        }
    }

    private static TrackInfoTaskMessage fetchStatus(String... values) throws Exception {
        // Port 0 lets the system pick a free port. The server answers only under /7.html, while
        // the task is given a /stream URL. stop(0) in finally ends the server even when the task
        // throws.
        HttpServer server = ShoutcastStatusServer.start(0, values);
        try {
            return complete(new StreamTrackInfoTask(new Recorder()),
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void streamTaskParsesTheServersStatusPage() throws Exception {
        // Values go in the order current, status, peak, max, unique, bitrate, title. The title
        // keeps its comma and its &amp; comes back as &, so the page is split into at most seven
        // fields and the title is entity-decoded.
        StreamMetadata metadata = ((StreamTrackInfoTaskResult) fetchStatus(
                "3", "1", "10", "100", "2", "128", "Band - Song, Live &amp; Loud")).getMetadata();
        assertEquals(3, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(10, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        // listenerCount is filled from the fifth value, 2.
        assertEquals(2, metadata.listenerCount);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band - Song, Live & Loud", metadata.getTitle());
    }

    @Test
    public void streamTaskCompletesWithAnErrorForAClosedPortOrAMalformedPage() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a port that is expected to have no
        // listener, so the connection is refused and the task reports a server error.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        TrackInfoTaskMessage refused = complete(new StreamTrackInfoTask(new Recorder()),
                "http://127.0.0.1:" + closedPort + "/");
        assertEquals(R.string.track_info_error_server, ((TrackInfoTaskErrorMessage) refused).getError());

        // Too few values, and a number that is not one.
        assertEquals(R.string.track_info_error_status_page,
                ((TrackInfoTaskErrorMessage) fetchStatus("3", "1", "Song")).getError());
        // Here the page was fetched, but bitrate "high" fails to parse, so the error is the
        // status-page one rather than the server one.
        assertEquals(R.string.track_info_error_status_page,
                ((TrackInfoTaskErrorMessage) fetchStatus("3", "1", "10", "100", "2", "high", "Song")).getError());
    }

    @Test
    public void assetAndPlainTasksCompleteWithTheRetrieversTags() throws Exception {
        // The transform keys a file descriptor by its offset. For the tags to match, the task must
        // set the retriever's source from this asset's descriptor with the same start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio457804/playlist_884979_686881_457804/chime.wav");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bells");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sounds");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Effects");
        PlainTrackInfoTaskResult tags = (PlainTrackInfoTaskResult) complete(new AssetTrackInfoTask(new Recorder()), afd);
        assertEquals("Chime", tags.getTitle());
        assertEquals("Bells", tags.getArtist());
        assertEquals("Sounds", tags.getAlbum());
        assertEquals("2020", tags.getYear());
        // The genre tag is what getDescription returns.
        assertEquals("Effects", tags.getDescription());

        String uri = "http://127.0.0.1/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Web Band");
        tags = (PlainTrackInfoTaskResult) complete(new PlainTrackInfoTask(new Recorder()), uri);
        assertEquals("Web Band", tags.getArtist());
        // Only the artist was registered for this URI, so the title comes back null.
        assertEquals(null, tags.getTitle());
    }
}
