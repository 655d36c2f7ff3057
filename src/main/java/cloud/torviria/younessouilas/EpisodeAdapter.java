/*
 * Rows come from the current playlist, and each status is read from the cache manager again on
 * every bind, so a status change shows only after one of the setters or another notify call
 * redraws. Either source may be null: a null playlist gives an empty list and a null manager hides
 * every status. The tap and long-press listeners are set once per created row and look up the
 * holder's adapter position when the event fires, because a recycled holder shows different
 * positions over time.
 */
package cloud.torviria.younessouilas;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The episode list: a row per playlist item with its title and its cache status (queued,
 * downloading, downloaded...; nothing when the cache knows nothing of it or it is ready). A tap
 * opens the episode, a long press shows its context menu.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {
    private final Context context;
    private final OnEpisodeClickListener clickListener;
    private final EpisodeContextMenuListener contextMenuListener;
    /**
     * Neither the playlist nor the cache manager is final, because the setters swap them; both may
     * be null.
     */
    private Playlist playlist;
    private AudioCacheManager cacheManager;

    public EpisodeAdapter(Context context, OnEpisodeClickListener clickListener,
                          EpisodeContextMenuListener contextMenuListener, Playlist playlist,
                          AudioCacheManager cacheManager) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheManager = cacheManager;
    }

    /**
     * Shows another playlist (or none) and redraws.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn, since the new playlist may differ in every position and in
        // its size.
        notifyDataSetChanged();
    }

    /**
     * Reads the cache status from another manager (null: no status shown) and redraws.
     */
    public void setCacheManager(AudioCacheManager cacheManager) {
        this.cacheManager = cacheManager;
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, or null.
     */
    @Override
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder is not called for it.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(R.layout.podcast_episode_row, parent, false);
        final ViewHolder holder = new ViewHolder(row);

        // The position is read at click time rather than captured here, because this holder is
        // reused for other positions as the list scrolls.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // NO_POSITION comes while the row is being removed or before a pending data change
                // is laid out; such taps are ignored.
                if (clickListener != null && position != RecyclerView.NO_POSITION) {
                    clickListener.openEpisode(position);
                }
            }
        });

        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The same lookup at event time as for taps, so the menu is built for the row that
                // is shown now.
                int position = holder.getAdapterPosition();
                if (contextMenuListener != null && position != RecyclerView.NO_POSITION) {
                    contextMenuListener.populateContextMenu(menu, position);
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A missing playlist or item still binds the row with an empty title and no status, so a
        // recycled row keeps no old text.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;

        holder.titleView.setText(item != null && item.title != null ? item.title : "");

        String status = "";
        if (item != null && cacheManager != null) {
            CacheItem.CacheState state = cacheManager.getStatus(item.uri);
            // A null state from the manager is treated like NONE, and READY is hidden as well, so
            // only states with something to report are shown.
            if (state != null && state != CacheItem.CacheState.NONE && state != CacheItem.CacheState.READY) {
                status = state.getDisplayText(context);
            }
        }
        holder.statusView.setText(status);
        // GONE rather than INVISIBLE, so a row without a status takes no space for it.
        holder.statusView.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView statusView;

        public ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.episode_title);
            statusView = (TextView) itemView.findViewById(R.id.episode_status);
        }
    }

    /**
     * Told when a row is tapped.
     */
    public interface OnEpisodeClickListener {
        void openEpisode(int trackIndex);
    }

    /**
     * Fills the context menu of a long-pressed row.
     */
    public interface EpisodeContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }
}
