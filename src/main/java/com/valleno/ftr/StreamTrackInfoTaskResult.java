/*
 * Wraps the StreamMetadata that StreamTrackInfoTask parsed, so it travels as a track info result
 * message.
 */
package com.valleno.ftr;

/** The status page values of a stream's server. */
public class StreamTrackInfoTaskResult extends TrackInfoTaskResultMessage {
    private final StreamMetadata metadata;

    StreamTrackInfoTaskResult(StreamMetadata metadata) {
        this.metadata = metadata;
    }

    public StreamMetadata getMetadata() {
        return metadata;
    }
}
