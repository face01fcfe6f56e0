package com.ZaldaVel.insurance.Pearl99dev;

import android.content.Context;

/**
 * The app's label, as the manifest names it.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource id of the application label, 0 when the label is not a resource.
     */
    public static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelId) {
        if (labelId != 0) {
            return context.getString(labelId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
