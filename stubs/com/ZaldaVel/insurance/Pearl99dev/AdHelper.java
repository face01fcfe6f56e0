package com.ZaldaVel.insurance.Pearl99dev;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which this build does not have: it loads no ads and leaves the
 * content-ad layout empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    public static void reset() {
    }
}
