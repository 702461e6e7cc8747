/*
 * Binds each track of the current Playlist to a row inflated from audio_list_entry, reading the
 * playlist's currentIndex() and playbackState on every bind. Row taps and long presses go straight
 * to the two listener interfaces with the row's adapter position, so the owning screen decides
 * what they do. setPlaylist swaps the list and rebinds every row. Changes made in place to the
 * list's state show only after the adapter is notified, because rows read it only while binding.
 */
package com.dalridex.doraemon.ringtones.offline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each track's title and description. The current track's title is bold,
 * and its state line tells whether it plays or is paused.
 */
final class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    interface OnTrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    Playlist playlist;

    PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                    OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows no rows, which also keeps onBindViewHolder from being called
        // without a list.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_list_entry, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.itemAt(position);
        // currentIndex() is -1 when no valid track is current, so in that case no row is bold or
        // shows a state line.
        boolean current = position == playlist.currentIndex();
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        AudioService.PlaybackState state = playlist.playbackState;
        // Paused shows the paused text; any other state except Stopped counts as playing.
        if (current && state == AudioService.PlaybackState.Paused) {
            holder.state.setText(R.string.track_paused);
            holder.state.setVisibility(View.VISIBLE);
        } else if (current && state != AudioService.PlaybackState.Stopped) {
            holder.state.setText(R.string.track_playing);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // Hidden here so that a recycled row which was once current does not keep its old
            // state line.
            holder.state.setVisibility(View.GONE);
        }
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final TextView state;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            state = (TextView) itemView.findViewById(R.id.state);
            // The holder listens to its own row, so a recycled holder keeps working for whichever
            // position it is bound to.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row's data is
            // changing, and the listener receives that value as it is.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
