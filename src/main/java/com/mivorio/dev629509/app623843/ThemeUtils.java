package com.mivorio.dev629509.app623843;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme: the screens colour their control bar with
 * the toolbar theme (R.attr.toolbar_theme) through these.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour attr refers to in the context's theme (a colour or a colour list's default); 0 if unset. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId == 0) {
            return 0;
        }
        ColorStateList colors = ContextCompat.getColorStateList(context, value.resourceId);
        return colors != null ? colors.getDefaultColor() : 0;
    }

    /** The resource (a theme, say) that attr refers to in the context's theme; 0 if unset. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The context with the theme themeRes laid over its own. */
    public static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour of an icon that is off: color faded by the theme's disabled alpha. */
    public static int getIconColor(Context context, int color) {
        TypedValue value = new TypedValue();
        float alpha = 0.5f;
        if (context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                && value.type == TypedValue.TYPE_FLOAT) {
            alpha = value.getFloat();
        }
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
