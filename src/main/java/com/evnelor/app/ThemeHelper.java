package com.evnelor.app;

import android.content.Context;
import android.util.TypedValue;

import com.evnelor.mochat.R;

public final class ThemeHelper {
    /** Whether the application's theme is light (its isLightTheme attribute is non-zero). */
    public static boolean lightTheme;

    private ThemeHelper() {
    }

    static void update(Context context) {
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.isLightTheme, outValue, true);
        lightTheme = outValue.data != 0;
    }
}
