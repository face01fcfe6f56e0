package com.ZaldaVel.insurance.Pearl99dev;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Colours read from the activity's theme and from the toolbar theme it names.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id an attribute of the context's theme refers to, 0 when it is not set.
     */
    public static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The background colour (colorPrimary) that the theme or style themeResId sets, -1 when none.
     */
    public static int resolveTheme(Context context, int themeResId) {
        TypedArray array = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        int color = array.getColor(0, -1);
        array.recycle();
        return color;
    }

    /**
     * Black or white, whichever reads better on the background colour.
     */
    public static int getTextColor(int backgroundColor) {
        return ColorUtils.calculateLuminance(backgroundColor) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The colour pulled halfway towards the background, for controls that are off.
     */
    public static int getMutedColor(int backgroundColor, int color) {
        return ColorUtils.blendARGB(color, backgroundColor, 0.5f);
    }

    /**
     * The colour an attribute of the context's theme sets, 0 when it is not set.
     */
    public static int getAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.data;
        }
        return 0;
    }
}
