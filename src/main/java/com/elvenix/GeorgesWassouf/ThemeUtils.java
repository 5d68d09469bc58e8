/*
 * Resolves single theme attributes of a Context. Each lookup obtains a one-entry TypedArray from
 * the context's theme and reads entry 0 with a fallback. It then recycles the array in a finally,
 * even when the read throws. getThemedContext wraps a context so that lookups through it see an
 * overlaid theme.
 */
package com.elvenix.GeorgesWassouf;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and theme references from the current theme, e.g. the colours of the toolbar
 * theme that the player bar takes on.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the theme refers to (such as a theme), or 0 when it has none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            // Index 0 because only one attribute was requested; an unset attribute or one holding
            // a plain value gives 0.
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** A context whose theme is the given one laid over the context's own. */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getTextColorPrimary(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    public static int getTextColorSecondary(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour of a colour attribute of the theme, such as colorPrimary; 0 when it has none. */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            // A reference to a colour resource resolves to its colour; an unset attribute gives
            // the fallback.
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
