/*
 * A history background task whose work step returns null at once and whose post step does nothing
 * with the result.
 */
package com.ralvinor.glance.async;

import android.app.Activity;

import com.ralvinor.glance.util.CustomAsyncTask;

public class AsyncHistory extends CustomAsyncTask<Void, Void, Void> {

    public AsyncHistory(Activity activity) {
        super(activity);
    }

    @Override
    protected Void work(Void... params) {
        return null;
    }

    @Override
    protected void post(Void result) {

    }
}
