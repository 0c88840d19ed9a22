/*
 * Binds a station's Playlist to RecyclerView rows. onBindViewHolder fills title and description by
 * position and bolds the row at the playlist's current index. Each RowHolder registers itself as
 * click and context-menu listener and passes the adapter position it has when the event occurs.
 * The adapter does not watch the playlist; changes show only after setPlaylist or another notify
 * call.
 */
package com.dorvavia.Disco.Radio;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a station's list: one per entry of its playlist, built from the station's row
 * layout (R.id.row_title and R.id.row_description). The current entry's title is shown in bold.
 * A click on a row goes to the ItemClickListener, a long press opens a context menu that the
 * ContextMenuListener fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /**
     * Told which row was clicked. The position is negative for a row that is no longer bound.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the context menu of the row at position (negative for a row that is no longer bound).
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * The only field that changes; every bind and count reads it, so it is replaced through
     * setPlaylist.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Shows playlist (null shows no rows).
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the old and new playlists aren't compared.
        notifyDataSetChanged();
    }

    /**
     * The entry at position, or null without one.
     */
    public AudioItem getItem(int position) {
        // The bounds check lets bind and callers pass any position, including the -1 of an unbound
        // row, without throwing.
        if (playlist == null || position < 0 || position >= playlist.size()) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against parent for its layout params but not attached; RecyclerView adds the
        // row itself.
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (holder.title != null) {
            // A missing item clears the texts, so a reused row never shows an old entry.
            holder.title.setText(item != null ? item.title : null);
            // The bold row follows getCurrentIndex only when rows are rebound; changing the
            // current entry needs a notify call on the adapter.
            boolean current = playlist != null && playlist.getCurrentIndex() == position;
            // A null typeface with a style keeps the default family and only switches bold on or
            // off.
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.description != null) {
            holder.description.setText(item != null ? item.description : null);
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            // Either view may be missing from the row layout; binding skips the one that is null.
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            // The listeners are set once per holder, and position is read when the event fires, so
            // a recycled row reports its current entry.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while a row is pending
                // removal or before its layout is done.
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
