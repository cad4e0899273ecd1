/*
 * Reads the label resource id from the context's ApplicationInfo; the second method resolves any
 * string id through the given context.
 */
package com.valleno.ftr;

import android.content.Context;

/** The app's name, as the manifest labels the application. */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
