/*
 * Looks up values in a context's theme: style ids through resolveAttribute, colours through a
 * one-attribute TypedArray that is recycled after the read.
 */
package com.valleno.ftr;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads the toolbar theme and its colours from the current theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The style the theme names in attr, or 0 when it names none. */
    public static int resolveToolbarThemeId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a reference is followed to its final resource, whose id is in
        // resourceId.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** A context whose theme is the given style laid over the context's own theme. */
    public static Context getThemeContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    public static int getPrimaryColorFromTheme(Context context) {
        // colorPrimary here is the app's own attribute, while getAccentColor uses the platform's
        // android:colorAccent.
        return getThemeColor(context, R.attr.colorPrimary);
    }

    public static int getAccentColor(Context context, int fallback) {
        return getColor(context, android.R.attr.colorAccent, fallback);
    }

    /** The colour the theme gives attr, 0 (transparent) when it gives none. */
    public static int getThemeColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // The colour must be read before recycle, which hands the array back for reuse.
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
