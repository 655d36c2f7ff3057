package cloud.torviria.younessouilas;

/**
 * Read access to the cache state of episodes, keyed by their uri. AudioCacheService implements it
 * and the episode list reads it.
 */
public interface AudioCacheManager
{
    /**
     * The stored playback position in milliseconds; 0 when none is stored.
     */
    int getProgress(String key);

    /**
     * The cache state of the key; NONE when the cache knows nothing of it.
     */
    CacheItem.CacheState getStatus(String key);

    /**
     * Receives the state changes of a cache map.
     */
    interface StatusListener
    {
        void onStatusChanged(String name, CacheItem.CacheState state);
    }
}
