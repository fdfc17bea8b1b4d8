/*
 * Binds each track of a Playlist to a row inflated from the layout passed in, and reports taps and
 * context-menu requests on a row to the two listeners by adapter position. getItemCount and
 * getItem treat a missing playlist as empty, so binding runs only while a playlist is set, and
 * setPlaylist swaps it and redraws all rows. Each TrackViewHolder finds its views once and
 * registers itself on its row, so a callback reads the row's position at the moment of the event,
 * not at bind time. The bold title, activated state and icon follow the playlist's current index
 * and playbackState as they were at the last bind.
 */
package com.mivorio.dev628627.app651385;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each from the given row layout. A row layout holds
 * android.R.id.text1 (the title) and android.R.id.text2 (the description), and may hold an
 * ImageView android.R.id.icon for the playback state. The current track's row is activated, its
 * title bold, and its icon shows whether the playlist plays or is paused.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Gets the adapter position of the tapped row; may be null, and then taps are ignored.
     */
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    /**
     * Lets the owner fill the row's context menu for the given position; may be null, and then no
     * items are added.
     */
    public interface OnItemContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * Replaced only through setPlaylist; null means an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because the old and new playlists are not compared.
        notifyDataSetChanged();
    }

    /** The AudioItem at position, or null for an invalid position or no playlist. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new TrackViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Safe without a null check: with no playlist getItemCount is 0, so no row is bound.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // A null family with an explicit style resets recycled rows, so a row that was the current
        // track returns to normal weight.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.itemView.setActivated(current);
        if (holder.state != null) {
            AudioService.PlaybackState state = playlist.playbackState;
            // For example, the current row while Stopped hides its icon, while Paused shows
            // ic_media_pause, and in any other state shows ic_media_play.
            if (!current || state == AudioService.PlaybackState.Stopped) {
                // INVISIBLE rather than GONE keeps the title and description in the same place on
                // every row.
                holder.state.setVisibility(View.INVISIBLE);
            } else {
                holder.state.setImageResource(state == AudioService.PlaybackState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
                holder.state.setVisibility(View.VISIBLE);
            }
        }
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        /**
         * Null when the row layout has no android.R.id.icon.
         */
        final ImageView state;

        TrackViewHolder(View row) {
            super(row);
            title = row.findViewById(android.R.id.text1);
            description = row.findViewById(android.R.id.text2);
            state = row.findViewById(android.R.id.icon);
            // The holder stays the listener for the row's whole life, so listeners are set once
            // here and not on each bind.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                clickListener.onTrackClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
