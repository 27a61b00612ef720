package com.obratix.pikatansikatanlondo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a {@link Playlist} in a RecyclerView, one row per track, with the current track
 * highlighted and its playback state shown. Rows report clicks, and on long press add the
 * playback and download entries that apply to the row (groups 11-19, item id = position)
 * before handing the context menu to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemContextMenuListener menuListener;
    private final OnItemClickListener clickListener;
    private final int rowLayout;
    private Playlist playlist;

    /**
     * @param playlist  the playlist to show, or null for no rows
     * @param rowLayout the row layout, holding row_title, row_description and row_state
     */
    public PlaylistAdapter(Context context, OnItemContextMenuListener menuListener,
                           OnItemClickListener clickListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.menuListener = menuListener;
        this.clickListener = clickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Shows another playlist, or none.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * @return the item at position, or null if there is none
     */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        holder.description.setText(item.description);
        holder.state.setText(current ? playlist.playerState.name() : "");
        holder.itemView.setActivated(current);
    }

    /**
     * Adds the context menu entries of groups 11-19 that apply to the row at position.
     */
    private void addRowEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        if (item.isRemote() && !item.type.isLiveStream()) {
            menu.add(11, position, 11, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 12, R.string.audio_context_menu_queue_download);
            menu.add(13, position, 13, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 19, R.string.audio_context_menu_delete_download);
        }
        AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playerState : null;
        if (state == AudioService.PlaybackState.Playing) {
            menu.add(16, position, 16, R.string.audio_context_menu_pause);
        } else if (state == AudioService.PlaybackState.Paused) {
            menu.add(15, position, 15, R.string.audio_context_menu_resume);
        } else {
            menu.add(14, position, 14, R.string.audio_context_menu_play);
            return;
        }
        menu.add(17, position, 17, R.string.audio_context_menu_stop);
        menu.add(18, position, 18, R.string.audio_context_menu_play_from_start);
    }

    /**
     * One list row.
     */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (TextView) itemView.findViewById(R.id.row_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            addRowEntries(menu, position);
            menuListener.onCreateItemContextMenu(menu, position);
        }
    }
}
