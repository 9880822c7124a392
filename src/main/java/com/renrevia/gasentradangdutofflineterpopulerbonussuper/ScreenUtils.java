package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * The display's width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The auto-columns setting, on unless set off.
     */
    static boolean isAutoColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_columns", true);
    }
}
