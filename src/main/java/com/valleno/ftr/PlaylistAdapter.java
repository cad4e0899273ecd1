/*
 * Binds a Playlist to a RecyclerView: getItemCount and onBindViewHolder read the playlist on each
 * call, so setPlaylist only swaps the reference and asks for a full rebind. Each RowHolder listens
 * on its own row and forwards taps and context menu requests to the screen's listeners with the
 * row's current adapter position.
 */
package com.valleno.ftr;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one title per row; the current track's row is activated, which its
 * background shows. A tap reports the row to the ItemClickListener, and a long press opens the
 * row's context menu, which the ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Package-visible and assigned here without notifying; code that sets it directly has to call
     * notifyDataSetChanged for the rows to change.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since nothing tells which rows differ between the old and new
        // playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Zero rows when no playlist is set, so onBindViewHolder never runs with a null playlist.
        return (playlist == null ? 0 : playlist.size());
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout's root must be a TextView, because the inflated row is cast to one.
        return new RowHolder((TextView) inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item == null ? null : item.title);
        // Rebinding a row resets its activation, so a recycled row never keeps the highlight of
        // the track it showed before; after the current index changes, rows show it only once they
        // are bound again.
        holder.title.setActivated(position == playlist.getCurrentIndex());
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        RowHolder(TextView view) {
            super(view);
            title = view;
            view.setOnClickListener(this);
            // Having a context menu listener also makes the row answer a long press.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is NO_POSITION (-1) while the list is being rebuilt; the screen
            // ignores negative positions.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // As with a tap, the position may be NO_POSITION (-1) while the list is being rebuilt.
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
