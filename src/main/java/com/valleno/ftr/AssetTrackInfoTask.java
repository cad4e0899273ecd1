/*
 * Background task that reads a track's metadata tags from an asset file descriptor with
 * MediaMetadataRetriever, and returns either a PlainTrackInfoTaskResult or an error message that
 * carries a string resource.
 */
package com.valleno.ftr;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track; closes the descriptor the screen opened for it. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfoTaskMessage doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used; any others are neither read nor closed.
        final AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's slice of the file behind the
            // descriptor; a RuntimeException from here becomes the tags error.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new PlainTrackInfoTaskResult(retriever);
        } catch (RuntimeException e) {
            return new TrackInfoTaskErrorMessage(R.string.track_info_error_tags);
        } finally {
            // The retriever is released only after PlainTrackInfoTaskResult's constructor has run
            // with it, because the return value is built before finally runs.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // The tags are read or the error is reported either way.
            }
        }
    }
}
