package com.ixlerel.dev14189.app877130;

import android.content.Context;

/**
 * The app's label, as shared text names the app when there is no track to name.
 */
public final class AppLabel {

    private AppLabel() {
    }

    /** The string resource id of the app's label, or 0 when the label is not a resource. */
    public static int getResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of `resId`, or the app's label when `resId` is not a string resource. */
    public static String getText(Context context, int resId) {
        if (resId > 0) {
            return context.getString(resId);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
