/*
 * Adapts a Playlist to a RecyclerView, where each row position is the playlist's item index. The
 * same number is used by getItem, by the activated mark and by the context menu item ids. The
 * adapter holds only a reference to the playlist, and setPlaylist swaps that reference and rebinds
 * every row. A null playlist shows no rows.
 */
package com.ixlerel.dev14189.app877130;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the row layout the screen names (title and description views) and
 * marks the current track as activated. A tap calls onPlaylistItemClick; a long press opens the
 * row's context menu, which the screen fills in onCreatePlaylistContextMenu and which, for a
 * remote track that is not live, also offers the cache actions (groups 11 to 19, item id = the
 * position) that the screen's onContextItemSelected handles.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface PlaylistItemClickListener {
        void onPlaylistItemClick(int position);
    }

    public interface PlaylistContextListener {
        void onCreatePlaylistContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final PlaylistItemClickListener clickListener;
    private final PlaylistContextListener contextListener;
    private final int rowLayoutId;
    /**
     * Read on every count, bind and menu build; may be null, which gives zero rows and null items.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener, PlaylistContextListener contextListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, so the titles and the activated mark follow the new playlist.
        notifyDataSetChanged();
    }

    /** The AudioItem at `position`, or null when there is none. */
    public Object getItem(int position) {
        // Playlist.getItem returns null for an index outside the list, so a stale position gives
        // null instead of throwing.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // item may be null; the text views are then cleared, so a recycled row does not keep its
        // old text.
        final AudioItem item = (AudioItem) getItem(position);
        // Either view is null when the row layout has no R.id.title or R.id.description, so each
        // is checked before use.
        if (holder.titleView != null) {
            holder.titleView.setText(item != null ? item.title : null);
        }
        if (holder.descriptionView != null) {
            final String description = item != null ? item.description : null;
            holder.descriptionView.setText(description);
            // A null or empty description hides its view, and the row collapses to the title
            // alone.
            holder.descriptionView.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        // isCurrentIndex is false for -1, so no row is activated while there is no current track.
        holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            descriptionView = (TextView) itemView.findViewById(R.id.description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition is -1 (RecyclerView.NO_POSITION) while an adapter change is
                // pending, and the listener receives it as it is.
                clickListener.onPlaylistItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The screen adds its own items first, and the cache actions are then appended for the
            // same position.
            final int position = getAdapterPosition();
            if (contextListener != null) {
                contextListener.onCreatePlaylistContextMenu(menu, position);
            }
            final AudioItem item = (AudioItem) getItem(position);
            // The group id names the action and the item id carries the row. For example, Download
            // on row 3 gives group 12 and item id 3.
            if (item != null && item.isRemote() && !item.source.isLive()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_start_over);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_cache);
            }
        }
    }
}
