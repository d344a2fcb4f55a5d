/*
 * Reads single attributes from a context's theme and derives control colours from a theme's text
 * colour. getThemeColor resolves textColorPrimary under an overlay theme, getActiveColor puts the
 * fixed active alpha on that colour, and getInactiveColor uses half the alpha of an active colour.
 */
package com.evdenix.mamamooallsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Colours and styles read from the current theme, and the control colours derived from them. */
public final class ThemeUtils {
    /** Alpha of an active control, as Audio522841's default active colour 0xdfffffff. */
    private static final int ACTIVE_ALPHA = 0xdf;

    private ThemeUtils() {
    }

    /** The colour the context's theme gives attr (0 when the theme does not set it). */
    public static int getAttributeColor(Context context, int attr) {
        // The one-entry array is recycled in finally, so it goes back to the pool even when the
        // lookup throws.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The style resource attr refers to in the context's theme, or 0 when it is not set. */
    public static int getThemeResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The primary text colour (android:textColorPrimary) of the theme themeResId laid over the
     * context's theme, for example white for a dark toolbar theme.
     */
    public static int getThemeColor(Context context, int themeResId) {
        return getAttributeColor(new ContextThemeWrapper(context, themeResId), android.R.attr.textColorPrimary);
    }

    /** themeColor with the opacity of an active control. */
    public static int getActiveColor(int themeColor) {
        // Keeps the RGB bits and replaces the alpha, so 0xff202020 becomes 0xdf202020.
        return (ACTIVE_ALPHA << 24) | (themeColor & 0x00ffffff);
    }

    /**
     * themeColor at half the opacity of activeColor, so an inactive indicator is visibly dimmer
     * than the active controls beside it.
     */
    public static int getInactiveColor(int themeColor, int activeColor) {
        // Integer halving: an active alpha of 0xdf (223) gives 0x6f (111), so theme colour
        // 0xff202020 becomes 0x6f202020.
        return ((Color.alpha(activeColor) / 2) << 24) | (themeColor & 0x00ffffff);
    }
}
