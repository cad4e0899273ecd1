/*
 * Runs File.delete in the background for the first path given and hands its result to the callback
 * on the main thread.
 */
package com.valleno.ftr;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at a path off the main thread and reports on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is read; false means nothing was deleted, as with a missing file.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
