/*
 * Callbacks a track info task reports to; onComplete receives its final message.
 */
package com.valleno.ftr;

public interface TrackInfoTaskListener {
    void onStart(String message);

    void onUpdate(TrackInfoTaskMessage message);

    void onComplete(TrackInfoTaskMessage message);
}
