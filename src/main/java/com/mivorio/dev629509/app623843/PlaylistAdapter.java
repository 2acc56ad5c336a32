/*
 * Binds each track of a Playlist to a row view and marks the current row by the playlist's
 * playbackState. TrackHolder hands taps and context-menu creation back through the two listener
 * interfaces, passing the holder's adapter position. setPlaylist swaps the playlist and redraws
 * every row. getItemCount counts a null playlist as zero tracks, so the list is then empty.
 */
package com.mivorio.dev629509.app623843;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in rows of the given layout, marking the current track as playing or
 * paused; a tap and a long press go to the screen's listeners with the row position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /**
     * Receives the tapped row's adapter position. This can be RecyclerView.NO_POSITION if the row
     * left the adapter before the tap was delivered.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Not final, because setPlaylist replaces it. It may be null, in which case the adapter
     * reports zero items.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this call the RecyclerView keeps showing the old playlist's rows and count.
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // When there is no item, setText(null) shows an empty title instead of the text a recycled
        // row still holds.
        holder.title.setText(item != null ? item.title : null);
        // Zero means no icon. When it stays zero, the state image is hidden below.
        int state = 0;
        // playlist is not null here, because binding only happens after getItemCount returned a
        // positive count. Only the current track gets an icon. Preparing shows the play icon like
        // Playing does. Any other state, or a null state, leaves state at 0.
        if (playlist.isCurrentIndex(position) && playlist.playbackState != null) {
            switch (playlist.playbackState) {
                case Playing:
                case Preparing:
                    state = android.R.drawable.ic_media_play;
                    break;
                case Paused:
                    state = android.R.drawable.ic_media_pause;
                    break;
                default:
                    break;
            }
        }
        holder.state.setImageResource(state);
        // Unlike GONE, INVISIBLE keeps the icon's space in the row's layout.
        holder.state.setVisibility(state != 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The holder is an inner class, so its callbacks reach the adapter's listeners. Both listeners
     * are called without a null check, so the constructor must be given both.
     */
    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView state;

        TrackHolder(View row) {
            super(row);
            // The rowLayout given to the constructor must contain a TextView with id row_title and
            // an ImageView with id row_state.
            title = (TextView) row.findViewById(R.id.row_title);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the click happens, not when the row was bound, so inserts
            // or moves since binding still yield the row's current position.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The framework calls this when a context menu is built for the long-pressed row. The
            // listener fills the menu for this position.
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
