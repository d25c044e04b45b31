/*
 * Runs File.delete on AsyncTask's worker thread and passes its result to the callback from
 * onPostExecute.
 */
package com.dj.hotdisco;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the UI thread: execute(path). The callback runs on the UI thread with
 * true when the file was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean deleted);
    }

    private final Callback callback;

    public DeleteFileTask(final Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used; the result is false also when the file did not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        callback.onResult(deleted);
    }
}
