/*
 * Reads a track's tags off the UI thread: the retriever opens the uri, a result object copies the
 * tags out, and the retriever is released on every path.
 */
package com.valleno.ftr;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track given by its uri (a web address or a file path). */
public class PlainTrackInfoTask extends TrackInfoTask<String> {

    public PlainTrackInfoTask(TrackInfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfoTaskMessage doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers takes web addresses as well as paths.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            // The result reads every tag in its constructor, so the release in finally comes only
            // after the retriever is no longer needed.
            return new PlainTrackInfoTaskResult(retriever);
        } catch (RuntimeException e) {
            return new TrackInfoTaskErrorMessage(R.string.track_info_error_tags);
        } finally {
            release(retriever);
        }
    }
}
