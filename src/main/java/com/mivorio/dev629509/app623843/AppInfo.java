package com.mivorio.dev629509.app623843;

import android.content.Context;

/**
 * The app's name, as the manifest labels the application.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the app's name. */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from its resource id (getAppNameId). */
    public static String getAppName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
