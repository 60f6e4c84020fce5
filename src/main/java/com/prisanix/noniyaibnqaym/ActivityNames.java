package com.prisanix.noniyaibnqaym;

import android.content.Context;

/**
 * Looks up activity class names in R.array.activity_000_classes.
 */
public final class ActivityNames {

    private ActivityNames() {
    }

    /** The name at index, or "" when the index is out of range. */
    public static String get(Context context, int index) {
        final String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        return index >= 0 && index < names.length ? names[index] : "";
    }
}
