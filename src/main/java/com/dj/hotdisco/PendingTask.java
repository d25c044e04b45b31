/*
 * Narrows AsyncTask to one input and one main-thread result. Subclasses implement run and deliver,
 * and the final overrides route AsyncTask's callbacks to them.
 */
package com.dj.hotdisco;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups (MetadataTask, AssetMetadataTask, CacheCheckTask): one input is
 * looked up off the main thread and the result is delivered on the main thread. The screens keep
 * the running lookup as a PendingTask and cancel(true) it when the progress dialog is cancelled or
 * the screen is destroyed; a cancelled task delivers nothing.
 */
public abstract class PendingTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Runs on a worker thread with the first argument given to execute. */
    protected abstract Result run(Params param);

    /** Runs on the main thread unless the task was cancelled. */
    protected abstract void deliver(Result result);

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... params) {
        // Only the first execute argument is used. Further ones are ignored, and executing with
        // none throws ArrayIndexOutOfBoundsException.
        return run(params[0]);
    }

    @Override
    protected final void onPostExecute(Result result) {
        deliver(result);
    }
}
