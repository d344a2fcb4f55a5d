/*
 * A RecyclerView adapter over a Playlist: the row count and row content come from the playlist,
 * and each row's highlight comes from its current index. Taps and long presses are passed on as
 * item positions to the two listener interfaces, which the owner implements. The adapter keeps a
 * reference to the playlist, not a copy, and only redraws when told. So the owner calls
 * setPlaylist after any change of tracks or of the current track.
 */
package com.evdenix.mamamooallsong;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with title and description, and marks the current
 * track. A tap selects the track; a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    public interface TrackSelectListener {
        void onTrackSelected(int index);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int itemIndex);
    }

    private final LayoutInflater inflater;
    private final TrackSelectListener trackSelectListener;
    private final ContextMenuListener contextMenuListener;
    /** Background of the current track's row: the theme's translucent highlight, so text stays readable. */
    private final int currentTrackColor;
    Playlist playlist;

    public PlaylistAdapter(Context context, TrackSelectListener trackSelectListener,
                           ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.trackSelectListener = trackSelectListener;
        this.contextMenuListener = contextMenuListener;
        this.currentTrackColor = ThemeUtils.getAttributeColor(context, R.attr.colorControlHighlight);
        this.playlist = playlist;
    }

    /** Shows another playlist (or the same one changed) and redraws all rows. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the adapter cannot know which ones changed; this also moves the
        // current-track highlight.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows no rows, which also keeps onBindViewHolder from being called on
        // it.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        // Both the selected state and the background are set on every bind, because a recycled row
        // may still carry the highlight of the track it showed before.
        holder.itemView.setSelected(current);
        holder.itemView.setBackgroundColor(current ? currentTrackColor : Color.TRANSPARENT);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_title);
            description = itemView.findViewById(R.id.item_description);
            itemView.setOnClickListener(this);
            // Registers the row for a context menu (and makes it long-clickable).
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is read at tap time, so the index is right even if rows have
            // moved since this holder was bound.
            trackSelectListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener fills the menu for the item index of the pressed row.
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
