/*
 * Binds a Playlist to RecyclerView rows. Row count and contents are read from the playlist at bind
 * time, so a replaced playlist shows only after setPlaylist notifies the view. Each ViewHolder
 * registers itself as its row's click and context-menu listener. It forwards the row's current
 * adapter position, not the position it was bound at, to the two listeners given to the
 * constructor. Either listener may be null, and then that gesture does nothing.
 */
package com.dj.hotdisco;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, one row each (title and description), and marks the current track.
 * A tap is handed to the ItemClickListener, a long press builds the row's context menu through the
 * ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the tapped row's adapter position, which is also its index in the playlist.
     */
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null, and then the adapter reports zero rows. It is not final because setPlaylist
     * swaps it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Bounds-checked access for callers outside binding. Returns null both when there is no
     * playlist and when the playlist rejects the index, for example -1 or size().
     */
    public Object getItem(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return null;
        }
        return playlist.getItem(index);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in length, items and current index.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Needs no null check: with a null playlist getItemCount returns 0, so no row is ever
        // bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(hasDescription ? item.description : "");
        // GONE rather than INVISIBLE lets the title take the freed space when a track has no
        // description.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        boolean current = position == playlist.getCurrentIndex();
        // INVISIBLE keeps the marker's space, so rows line up whether or not they are current.
        holder.nowPlaying.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setSelected(current);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View nowPlaying;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            nowPlaying = row.findViewById(R.id.now_playing);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Read at click time so a row moved since binding reports its present index.
            // NO_POSITION means a layout change is still pending, and the tap is dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && clickListener != null) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && menuListener != null) {
                menuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}
