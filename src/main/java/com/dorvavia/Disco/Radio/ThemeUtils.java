/*
 * All methods are static and keep no state. A caller resolves a theme attribute to a style, wraps
 * its context in that style, and reads colors from the wrapped context, so the colors follow the
 * overlay and not the base theme.
 */
package com.dorvavia.Disco.Radio;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colors from a theme. The stations use it to color their player controls from the toolbar
 * theme (attribute toolbar_theme): resolveThemeAttribute gives the theme, getThemedContext wraps
 * a context in it, and getTextColor and getAccentColor read that context's colors.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource the theme attribute attr of context's theme refers to, for example the style
     * of R.attr.toolbar_theme, or 0 when the theme does not set it.
     */
    public static int resolveThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId is the final style and not another
        // attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * context with the theme themeResId laid over its own.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        // A new wrapper is made on every call; nothing is cached.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text color (android:textColorPrimary) of context's theme, or 0xdfffffff (white,
     * about 87% opaque) when the theme has none.
     */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    /**
     * The accent color (colorAccent) of context's theme, or fallback when the theme has none.
     */
    public static int getAccentColor(Context context, int fallback) {
        return getColor(context, R.attr.colorAccent, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // The array holds the one requested attribute, so its value is at index 0.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            // recycle() runs even if getColor throws, so the array is always returned for reuse.
            values.recycle();
        }
    }
}
