/*
 * Builds themes from the manifest and reads attribute values from them. It resolves resource ids
 * and colours, and derives a dimmed colour from the theme's disabled alpha. The extra public
 * methods all delegate to getAttributeResourceId, getAttributeColor, getThemedContext or
 * getDimmedControlColor, and add no behaviour of their own.
 */
package com.mivorio.dev661033.app727779;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads the app's themes and their attributes. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The theme that the manifest gives the named activity (or the app's theme). */
    public static Resources.Theme getActivityTheme(Context context, String activityClassName) {
        // The new theme starts empty, so only the manifest style is applied to it; the context's
        // own theme is neither changed nor merged in.
        Resources.Theme theme = context.getResources().newTheme();
        try {
            int themeId = context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, activityClassName), 0).getThemeResource();
            // The last argument is force, so the style's attributes override whatever the new
            // theme already holds.
            theme.applyStyle(themeId, true);
        } catch (PackageManager.NameNotFoundException ex) {
            // setTo copies the context's theme into the new one, so a caller that changes the
            // result doesn't change the context's theme.
            theme.setTo(context.getTheme());
        }
        return theme;
    }

    /** The resource id that the attribute points at in the theme, or 0. */
    public static int resolveAttribute(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, resourceId is non-zero only when the attribute pointed at a
        // resource. An inline value gives 0 here, the same as a missing attribute.
        return theme.resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The resource id that the attribute points at in the context's theme, or 0. */
    public static int getAttributeResourceId(Context context, int attr) {
        return resolveAttribute(context.getTheme(), attr);
    }

    public static int resolveResourceId(Context context, int attr) {
        return getAttributeResourceId(context, attr);
    }

    public static int resolveThemeAttr(Context context, int attr) {
        return getAttributeResourceId(context, attr);
    }

    /** The colour that the attribute gives in the context's theme (0 when it has none). */
    public static int getAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A colour given as a resource is loaded through ContextCompat. An inline colour is
        // already in value.data as ARGB.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    public static int getAttrColor(Context context, int attr) {
        return getAttributeColor(context, attr);
    }

    public static int getThemeColor(Context context, int attr) {
        return getAttributeColor(context, attr);
    }

    /** The context seen through a theme overlay (a toolbar's theme). */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static Context getThemeStyle(Context context, int themeResId) {
        return getThemedContext(context, themeResId);
    }

    /** The colour of controls (icons, text) in the context's theme. */
    public static int getControlColor(Context context) {
        return getAttributeColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colour of an "off" control: the given colour at the theme's disabled alpha.
     */
    public static int getDimmedControlColor(Context context, int color) {
        TypedValue value = new TypedValue();
        // A theme without disabledAlpha uses half opacity. A theme that defines it with a
        // non-float value may give a wrong alpha here, because getFloat is read regardless of the
        // value's type.
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        // Only alpha is scaled. 0xFF112233 at 0.5 becomes alpha round(127.5) = 128, giving
        // 0x80112233; a colour that is already transparent stays transparent.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int getAccentColor(Context context, int color) {
        return getDimmedControlColor(context, color);
    }
}
