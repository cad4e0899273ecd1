/*
 * Base for AsyncTasks that fetch track info off the main thread: a subclass supplies the work, and
 * onPostExecute passes its result or error message to the listener given at construction.
 */
package com.valleno.ftr;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's info in the background and hands the result or error to the listener on the
 * main thread. A cancelled task tells the listener nothing: the screen clears its state itself.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, TrackInfoTaskMessage, TrackInfoTaskMessage> {
    final TrackInfoTaskListener listener;

    TrackInfoTask(TrackInfoTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfoTaskMessage message) {
        // Runs on the main thread and calls the listener with no null check, so the listener must
        // be non-null.
        listener.onComplete(message);
    }

    /** release() declares IOException since API 29; there is nothing to do about it here. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // The retriever is done with either way.
        }
    }
}
