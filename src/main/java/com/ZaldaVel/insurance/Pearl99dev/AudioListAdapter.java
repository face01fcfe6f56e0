/*
 * Binds a Playlist to RecyclerView rows and sends row taps and long presses back to the owner by
 * adapter position. Each bind reads the playlist's current index and playerState, and looks up the
 * shared download cache map by the track's URL. Rows therefore show changes to either only after
 * the adapter is notified; setPlaylist does this for a new playlist. The listeners get positions,
 * which the owner can turn into tracks through getItem.
 */
package com.ZaldaVel.insurance.Pearl99dev;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

/**
 * The playlist's rows: each shows the track's title, its play state (on the current track) and its
 * download cache state. A tap asks the click listener to play the row; a long press opens the
 * context menu that the menu listener fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    /**
     * Receives getAdapterPosition(), which is RecyclerView.NO_POSITION (-1) if the row left the
     * adapter before the tap was handled.
     */
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * Not final because setPlaylist swaps it; null gives an empty list.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackContextMenuListener contextMenuListener, Playlist playlist,
                            int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in size and order.
        notifyDataSetChanged();
    }

    /**
     * The row's track, null for a position outside the playlist.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist there are zero rows, so onBindViewHolder never runs with a null
        // playlist, and the bind code relies on that.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        String playState = "";
        // Only the current row shows a play state, and only while not Stopped. For example, with
        // the current index at 3 and state Paused, row 3 shows "Paused" and every other row is
        // blank.
        if (playlist.isCurrentIndex(position) && playlist.playerState != AudioService.State.Stopped) {
            playState = playlist.playerState.name();
        }
        holder.playState.setText(playState);
        String cacheState = "";
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AudioService.CACHE_FILENAME);
        // A missing map or an unknown URL leaves the cache text empty.
        if (item != null && cacheMap != null && cacheMap.hasItem(item.url)) {
            CacheItem cacheItem = cacheMap.getItem(item.url);
            // A finished download wins over any status; of the rest, only QUEUED, DOWNLOADING and
            // ERROR are shown, so a PLAYING entry that isn't downloaded shows nothing.
            if (cacheItem.downloaded) {
                cacheState = CacheItem.CacheStatus.DOWNLOADED.name();
            } else if (cacheItem.status == CacheItem.CacheStatus.QUEUED
                    || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING
                    || cacheItem.status == CacheItem.CacheStatus.ERROR) {
                cacheState = cacheItem.status.name();
            }
        }
        // Locale.US keeps "DOWNLOADING" as "downloading" under locales with different casing rules
        // for I.
        holder.cacheState.setText(cacheState.toLowerCase(Locale.US));
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView playState;
        final TextView cacheState;

        TrackViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            playState = row.findViewById(R.id.row_play_state);
            cacheState = row.findViewById(R.id.row_cache_state);
            // Listening on the whole row makes a tap or long press anywhere on it count.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the event happens, not when the row was bound, so it stays
            // right after rows move.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
