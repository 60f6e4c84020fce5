package com.prisanix.noniyaibnqaym;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the current theme and from theme overlay styles.
 */
public final class ThemeResolver {

    private ThemeResolver() {
    }

    /** The resource id that the theme attribute points to, 0 when it is unset. */
    public static int getAttributeResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        return value.resourceId;
    }

    /** The context with the style applied as a theme overlay. */
    public static Context resolveStyle(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The theme's primary text colour (default colour of a state list), -1 when unset. */
    public static int getTextColor(Context context) {
        final TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            return a.getColor(0, -1);
        } finally {
            a.recycle();
        }
    }
}
