package cloud.torviria.younessouilas;

import android.content.Context;

/**
 * A snapshot of one cache entry: whether its file is downloaded (cached), the local path of the
 * file, the cache state and the stored playback position in milliseconds (progress).
 */
public class CacheItem
{
    public boolean cached;
    public String path;
    public CacheState state;
    public int progress;

    CacheItem(boolean cached, String path, CacheState state, int progress)
    {
        this.cached = cached;
        this.path = path;
        this.state = state;
        this.progress = progress;
    }

    /**
     * An entry the cache knows nothing of: not cached, no path, state NONE, no position.
     */
    public static CacheItem empty()
    {
        return new CacheItem(false, "", CacheState.NONE, 0);
    }

    public enum CacheState
    {
        NONE(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        READY(R.string.status_ready),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int textId;

        CacheState(int textId)
        {
            this.textId = textId;
        }

        /**
         * The status line text for this state; NONE shows nothing.
         */
        public String getDisplayText(Context context)
        {
            return textId == 0 ? "" : context.getString(textId);
        }
    }
}
