package com.ZaldaVel.insurance.Pearl99dev;

import android.content.Context;

/**
 * The podcast settings, kept in the "PodcastPreferences" shared preferences file.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PodcastMode getPodcastMode(Context context) {
        String mode = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("podcast_mode", PodcastMode.STREAM.name());
        return PodcastMode.valueOf(mode);
    }
}
