/*
 * Subclasses do the fetch in doInBackground and return the stats, and this class only delivers
 * them.
 */
package com.evdenix.mamamooallsong;

import android.os.AsyncTask;

/**
 * Background fetch of track or stream info. The callback gets the result on the main thread,
 * ListenerStats.empty() when there are no stats; a cancelled task does not call back.
 */
public abstract class InfoTask<P> extends AsyncTask<P, Void, ListenerStats> {
    private final InfoCallback callback;

    protected InfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    /**
     * There is no null check, so the callback passed to the constructor must not be null.
     */
    @Override
    protected void onPostExecute(ListenerStats listenerStats) {
        callback.onInfoReady(listenerStats);
    }
}
