/*
 * Wraps an AsyncTask so subclasses only override doInBackground, onSuccess and onCancelled:
 * executeParallel starts the work on the shared pool, and the inner task forwards each stage to
 * these methods.
 */
package com.zendeza.common.content;

import android.os.AsyncTask;

/**
 * Background work with its result delivered on the UI thread: {@link #doInBackground} runs on a
 * pool thread, then {@link #onSuccess} (or {@link #onCancelled} after {@link #cancel}) runs on
 * the UI thread.
 */
public abstract class TrackAsyncTask<Params, Progress, Result> {

    /**
     * Created with the object, so each TrackAsyncTask can be executed only once, as AsyncTask
     * allows a single execute.
     */
    private final AsyncTask<Params, Progress, Result> mTask = new AsyncTask<Params, Progress, Result>() {
        @SafeVarargs
        @Override
        protected final Result doInBackground(Params... params) {
            return TrackAsyncTask.this.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            // AsyncTask skips onPostExecute for a cancelled task, so onSuccess and onCancelled
            // never both run.
            onSuccess(result);
        }

        @Override
        protected void onCancelled() {
            TrackAsyncTask.this.onCancelled();
        }
    };

    protected abstract Result doInBackground(Params... params);

    protected void onSuccess(Result result) {
    }

    protected void onCancelled() {
    }

    /**
     * Starts the task on the shared thread pool, so it runs beside other tasks instead of after
     * them.
     */
    @SafeVarargs
    public final void executeParallel(Params... params) {
        // THREAD_POOL_EXECUTOR instead of the default serial executor, which runs tasks one after
        // another.
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public void cancel(boolean mayInterruptIfRunning) {
        mTask.cancel(mayInterruptIfRunning);
    }
}
