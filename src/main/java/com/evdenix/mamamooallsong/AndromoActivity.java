/*
 * Abstract activity base that fixes the order of setup. onCreate calls super and then
 * loadContentView before the subclass's own onCreate body goes on. onPostCreate then reads
 * colorPrimary and colorAccent from the theme, hands them to onThemeChanged, and calls onAdsLoaded
 * only when isAdEnabled says so. Subclasses supply the layout, title, prefix, activity list and ad
 * flag; the base class holds no fields of its own.
 */
package com.evdenix.mamamooallsong;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate loads the content view, so a subclass can use its views
 * right after super.onCreate; once the screen is built, onThemeChanged receives the theme's
 * colours and, when ads are enabled, onAdsLoaded runs.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Whether ads are enabled, worked out once (checked) and shared by all instances of a screen. */
    static class AdState {
        boolean checked;
        boolean enabled;
    }

    /** Applies the theme's primary and accent colours to the screen's own views. */
    protected abstract void onThemeChanged(int primaryColor, int accentColor);

    /** Class names, relative to the package, of the app's activities. */
    public abstract String[] getActivityClasses();

    protected abstract String getActivityPrefix();

    protected abstract String getActivityTitle();

    protected abstract boolean isAdEnabled();

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void loadContentView();

    /** Called once the screen is built when ads are enabled; the base class has no ads to show. */
    public void onAdsLoaded() {
    }

    /** Finishes the options menu a subclass inflated; true shows it. */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, so the window exists and the views are in place by the
        // time a subclass's onCreate returns from super.
        loadContentView();
    }

    /** Runs after the subclass's onCreate, when its views (inflated ViewStubs included) exist. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Colours are read from the current theme on every create, so a recreated activity picks
        // up a changed theme here.
        onThemeChanged(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary),
                ThemeUtils.getAttributeColor(this, R.attr.colorAccent));
        // isAdEnabled is asked on every create; when it returns false, onAdsLoaded is never
        // called.
        if (isAdEnabled())
            onAdsLoaded();
    }
}
