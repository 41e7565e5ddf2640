/*
 * Gives the screens a theme id and a title for sharing. The theme comes from the activity's
 * manifest entry when the context is an activity that declares one, and otherwise from the
 * application. Every title method returns the application label from the package manager, so all
 * of them give the same text.
 */
package com.mivorio.dev661033.app727779;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks up what the screens name and show when they share or set themselves up.
 */
public class ShareUtils {

    /** The theme resource of the screen (its own theme, else the app's). */
    public static int getThemeId(Context context) {
        if (context instanceof Activity) {
            try {
                // getThemeResource returns 0 when the activity entry sets no theme of its own,
                // which falls through to the application theme below.
                int theme = context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
                if (theme != 0) {
                    return theme;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // not declared: fall back to the app's theme
            }
        }
        // This is reached for non-activity contexts, for activities without a theme of their own,
        // and for components the package manager can't find.
        return context.getApplicationInfo().theme;
    }

    /** Same as getThemeId. */
    public static int getConfigId(Context context) {
        return getThemeId(context);
    }

    /**
     * The name shared when there is nothing more to say ("listening to ..."): the app's name,
     * which is the station's. index is the caller's current track, -1 for none.
     */
    public static String getAppTitle(Context context, int index) {
        // loadLabel reads the label from the manifest entry through the package manager, so the
        // result follows the device's current language.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** Same as getAppTitle. */
    public static String getStationName(Context context, int index) {
        return getAppTitle(context, index);
    }

    /** Same as getAppTitle. */
    public static String getShareName(Context context, int index) {
        return getAppTitle(context, index);
    }

    /** Same as getAppTitle. */
    public static String getSourceName(Context context, int index) {
        return getAppTitle(context, index);
    }

    /** Same as getAppTitle. */
    public static String getDefaultTitle(Context context, int index) {
        return getAppTitle(context, index);
    }

    /** Same as getAppTitle. */
    public static String getShareLabel(Context context, int index) {
        return getAppTitle(context, index);
    }
}
