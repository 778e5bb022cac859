/*
 * AsyncTask base like CustomAsyncTask but with no Activity check. It registers with GlanceApp
 * while work runs and always passes the result to post.
 */
package com.ralvinor.glance.util;

import android.os.AsyncTask;

import com.ralvinor.glance.GlanceApp;

public abstract class CustomAsyncTaskWithoutActivity<T, U, V> extends AsyncTask<T, U, V> {

    protected abstract V work(T... params);

    protected abstract void post(V result);

    @Override
    protected V doInBackground(T... params) {
        GlanceApp.insertAsyncTask(this);
        V result = work(params);
        GlanceApp.removeAsyncTask(this);
        // A cancelled task returns null in place of whatever work produced.
        if (isCancelled()) { // cancelled, so setting to null
            AppLog.d("AsyncTask Cancelled");
            result = null;
        }
        return result;
    }

    @Override
    protected void onPostExecute(V v) {
        super.onPostExecute(v);
        post(v);
    }
}
