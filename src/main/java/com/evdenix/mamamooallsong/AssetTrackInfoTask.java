/*
 * Info task for tracks played from the app's assets: the background step only closes the first
 * descriptor it is given and always returns empty listener stats.
 */
package com.evdenix.mamamooallsong;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Track info of a bundled asset. An asset has no listener statistics, so the result is
 * ListenerStats.empty() and the dialog shows the track's own title and description. The task
 * closes the descriptor it was handed.
 */
public class AssetTrackInfoTask extends InfoTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected ListenerStats doInBackground(AssetFileDescriptor... descriptors) {
        try {
            // Only the first descriptor is closed; a close failure is printed and does not change
            // the result.
            descriptors[0].close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ListenerStats.empty();
    }
}
