/*
 * Static helpers over Resources.Theme. obtainTheme builds a separate theme, so an overlay can be
 * read without changing the context's own. The colour getters all go through getThemeColor with a
 * fallback colour.
 */
package com.dj.hotdisco;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads theme attributes: the toolbar's theme overlay and the colours the player controls take
 * from it.
 */
public final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /** The resource id an attribute of the context's theme refers to, 0 when it has none. */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument follows references, so an attribute that points at another attribute
        // yields the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context's theme with the given style applied over it. */
    public static Resources.Theme obtainTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying first keeps the context's values for every attribute the style does not set, and
        // leaves the context's theme unchanged.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Resources.Theme theme) {
        return getThemeColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary text colour, or the given colour when it has none. */
    public static int getSecondaryTextColor(Resources.Theme theme, int defaultColor) {
        return getThemeColor(theme, android.R.attr.textColorSecondary, defaultColor);
    }

    /** A colour attribute of the context's theme. */
    public static int getColor(Context context, int attr) {
        return getThemeColor(context.getTheme(), attr, Color.BLACK);
    }

    private static int getThemeColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        try {
            // Returns defaultColor when the theme does not define the attribute; a colour state
            // list gives its default colour.
            return array.getColor(0, defaultColor);
        } finally {
            // Recycled in finally so the pooled array is returned even when getColor throws.
            array.recycle();
        }
    }
}
