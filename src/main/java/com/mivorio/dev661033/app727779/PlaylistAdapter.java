/*
 * Binds a Playlist to RecyclerView rows inflated from a layout that the caller chooses. Each bind
 * reads the track, the current index and the playback state straight from the playlist. Taps and
 * context-menu requests go back to the two listeners as adapter positions, which are indices into
 * the playlist. After the playlist's current index or state changes, the owner must notify the
 * adapter for the rows to update; setPlaylist rebinds every row.
 */
package com.mivorio.dev661033.app727779;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a player screen's track list: title, description and the play state of the current
 * track. A tap selects the track, a long press opens the screen's context menu for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface ItemClickListener {
        void onItemSelected(int index);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * The inflated layout must contain the views row_title, row_description and row_status.
     */
    private final int rowLayoutId;
    /**
     * May be null; getItemCount then reports no rows, so onBindViewHolder is never reached with a
     * null playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // An empty or null description is hidden with GONE, so the row closes up around the title.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // Only the current row of a playing or paused list shows an icon: pause when the state is
        // Paused, a play arrow otherwise. INVISIBLE keeps the icon's space so the rows stay
        // aligned.
        if (playlist.isCurrentIndex(position) && playlist.state != AudioService.PlaybackState.Stopped) {
            holder.status.setImageResource(playlist.state == AudioService.PlaybackState.Paused
                    ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            holder.status.setVisibility(View.INVISIBLE);
        }
        // The current row is marked activated even when playback is stopped.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView status;

        TrackViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            status = (ImageView) view.findViewById(R.id.row_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the list is
            // changing; the listener receives that value unchanged.
            clickListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Receives the same adapter position as a tap, so the menu acts on the index that the
            // listener is given.
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
