package com.mivorio.dev661033.app727779;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;

/** Reads the app's themes and their attributes. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The theme that the manifest gives the named activity (or the app's theme). */
    public static Resources.Theme getActivityTheme(Context context, String activityClassName) {
        Resources.Theme theme = context.getResources().newTheme();
        try {
            int themeId = context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, activityClassName), 0).getThemeResource();
            theme.applyStyle(themeId, true);
        } catch (PackageManager.NameNotFoundException ex) {
            theme.setTo(context.getTheme());
        }
        return theme;
    }

    /** The resource id that the attribute points at in the theme, or 0. */
    public static int resolveAttribute(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        return theme.resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }
}
