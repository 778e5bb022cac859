/*
 * AsyncTask base that runs work off the main thread and passes its result to post only while the
 * given Activity is still alive. While work runs, the task is registered with GlanceApp.
 */
package com.ralvinor.glance.util;

import android.app.Activity;
import android.os.AsyncTask;

import com.ralvinor.glance.GlanceApp;

public abstract class CustomAsyncTask<T, U, V> extends AsyncTask<T, U, V> {

    private Activity activity;

    public CustomAsyncTask(Activity activity) {
        this.activity = activity;
    }

    protected abstract V work(T... params);

    protected abstract void post(V result);

    @Override
    protected V doInBackground(T... params) {
        // The task stays registered in GlanceApp only for the span of work.
        GlanceApp.insertAsyncTask(this);
        V result = work(params);
        GlanceApp.removeAsyncTask(this);
        if (isCancelled()) { // cancelled, so setting to null
            AppLog.d("AsyncTask Cancelled");
            result = null;
        }

        return result;
    }

    @Override
    protected void onPostExecute(V v) {
        super.onPostExecute(v);
        // If the activity is gone, finishing or destroyed, or the task was cancelled, post is
        // skipped, so subclasses never touch a dead UI.
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || isCancelled()) {
            return; // Activity must be killed. Gracefully fail.
        }
        post(v);
    }
}
