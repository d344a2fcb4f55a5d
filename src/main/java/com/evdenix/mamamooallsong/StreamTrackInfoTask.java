/*
 * doInBackground ignores the URLs it receives and returns ListenerStats.empty() at once, so the
 * task never makes a network request.
 */
package com.evdenix.mamamooallsong;

/**
 * Track info of an on-demand URL. Such a track has no listener statistics, so the result is
 * ListenerStats.empty() and the dialog shows the track's own title and description.
 */
public class StreamTrackInfoTask extends InfoTask<String> {
    public StreamTrackInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        return ListenerStats.empty();
    }
}
