/*
 * Copies five tags out of an opened MediaMetadataRetriever at construction, so the result stays
 * usable after the retriever is released; each getter returns its copy.
 */
package com.valleno.ftr;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file. */
public class PlainTrackInfoTaskResult extends TrackInfoTaskResultMessage {
    /**
     * extractMetadata gives null for a tag the file lacks, so any of these fields may be null.
     */
    private final String title;
    private final String artist;
    private final String album;
    private final String year;
    private final String description;

    /**
     * Package-private: built by the task while the retriever is still open.
     */
    PlainTrackInfoTaskResult(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // MediaMetadataRetriever reads no comment tag; the genre is the free text it does give.
        description = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public String getDescription() {
        return description;
    }
}
