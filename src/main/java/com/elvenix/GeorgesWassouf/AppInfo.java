/*
 * Static helpers: getAppNameRes reads the application's label resource id from its
 * ApplicationInfo, and getAppName turns such an id into text.
 */
package com.elvenix.GeorgesWassouf;

import android.content.Context;

/**
 * The app's name, as the manifest labels the application.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the application's label. */
    public static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameRes) {
        return context.getString(nameRes);
    }
}
