package com.ZaldaVel.insurance.Pearl99dev;

import android.os.AsyncTask;

/**
 * Reads a track's metadata off the main thread and hands it to the callback on the main thread.
 * A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    public interface Callback {
        void onTrackInfo(TrackMetadata info);
    }

    private final Callback callback;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata info) {
        if (callback != null) {
            callback.onTrackInfo(info);
        }
    }
}
