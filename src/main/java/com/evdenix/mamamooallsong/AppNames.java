/*
 * Static helper that returns the application's label as loaded through the package manager.
 */
package com.evdenix.mamamooallsong;

import android.content.Context;

public final class AppNames {
    /**
     * Private constructor, because the class holds only static methods.
     */
    private AppNames() {
    }

    /**
     * The app's label. The app has one name for all its activities, so activityIndex (-1 when the
     * activity is not in activity_000_classes) does not change the result.
     */
    public static String getAppName(Context context, int activityIndex) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
