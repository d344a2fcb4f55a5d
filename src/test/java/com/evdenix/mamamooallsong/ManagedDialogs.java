/*
 * Shadows Activity so that showDialog and removeDialog run the real Activity code instead of
 * ShadowActivity's own versions. Each implementation forwards through the Platform reflector on
 * realActivity, so the platform's own dialog bookkeeping decides what is shown, prepared, removed
 * and saved.
 */
package com.evdenix.mamamooallsong;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Managed dialogs as the platform runs them (registered in robolectric.properties). Robolectric's
 * ShadowActivity keeps them in a map of its own: removeDialog leaves the dialog on screen, a shown
 * again dialog is not prepared again, and none is saved with the instance state.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Platform.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Platform.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Platform {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
