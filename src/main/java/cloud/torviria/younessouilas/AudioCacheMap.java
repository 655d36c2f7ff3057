package cloud.torviria.younessouilas;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache state of episodes, keyed by their uri: downloaded flag, local file path, cache state
 * and stored playback position. All access is synchronized, so the services' worker threads and
 * the main thread can share a map. Beyond maxSize the oldest entries that are neither downloaded
 * nor in a download are dropped; a file left behind by a dropped entry is deleted and reported to
 * removalListener. Listeners are called outside the map's lock.
 */
public class AudioCacheMap
{
    /**
     * A shared placeholder that holds nothing and ignores every change.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null, true);

    private static final int MAGIC = 0x41434D31; // "ACM1"
    private static final int VERSION = 1;

    /**
     * Told about every state change of an entry.
     */
    public volatile AudioCacheManager.StatusListener statusListener;
    /**
     * Told when the map deletes the file of an entry it drops.
     */
    public volatile FileRemovalListener removalListener;

    private final int maxSize;
    private final boolean frozen;
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();

    public interface FileRemovalListener
    {
        void onFileRemoved(String fromUri, String toPath, boolean successful);
    }

    private static final class Entry
    {
        boolean downloaded;
        String path = "";
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        int progress;
        long updated;

        Entry copy()
        {
            Entry e = new Entry();
            e.downloaded = downloaded;
            e.path = path;
            e.state = state;
            e.progress = progress;
            e.updated = updated;
            return e;
        }
    }

    public AudioCacheMap(int maxSize, FileRemovalListener removalListener)
    {
        this(maxSize, removalListener, false);
    }

    private AudioCacheMap(int maxSize, FileRemovalListener removalListener, boolean frozen)
    {
        this.maxSize = maxSize;
        this.removalListener = removalListener;
        this.frozen = frozen;
    }

    //
    // Queries
    //
    public synchronized boolean contains(String key)
    {
        return key != null && entries.containsKey(key);
    }

    /**
     * A copy of the entry, or CacheItem.empty() when the key is unknown.
     */
    public synchronized CacheItem getItem(String key)
    {
        Entry e = key != null ? entries.get(key) : null;
        return e == null ? CacheItem.empty() : new CacheItem(e.downloaded, e.path, e.state, e.progress);
    }

    public synchronized boolean isDownloaded(String key)
    {
        Entry e = key != null ? entries.get(key) : null;
        return e != null && e.downloaded;
    }

    /**
     * "" when the key has no local path.
     */
    public synchronized String getLocalPath(String key)
    {
        Entry e = key != null ? entries.get(key) : null;
        return e == null ? "" : e.path;
    }

    public synchronized CacheItem.CacheState getStatus(String key)
    {
        Entry e = key != null ? entries.get(key) : null;
        return e == null ? CacheItem.CacheState.NONE : e.state;
    }

    /**
     * The stored playback position in milliseconds; 0 when none.
     */
    public synchronized int getProgress(String key)
    {
        Entry e = key != null ? entries.get(key) : null;
        return e == null ? 0 : e.progress;
    }

    /**
     * The name of the key's file inside the cache directory: the last segment of its local path,
     * or the name createLocalPath starts from when it has none.
     */
    public synchronized String getFileKey(String key)
    {
        if(key == null || key.length() == 0)
        {
            return "";
        }
        Entry e = entries.get(key);
        if(e != null && e.path.length() > 0)
        {
            return new File(e.path).getName();
        }
        return fileNameFor(key);
    }

    /**
     * The cache directory: "younessouilas" in the shared Podcasts folder on external storage.
     */
    public String getDirectory()
    {
        return new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS),
                "younessouilas"
        ).getAbsolutePath();
    }

    /**
     * A path in the cache directory named after the uri's last segment, made unique with a "-n"
     * suffix: no other entry uses it and no file exists there, unless it is the key's own path.
     */
    public synchronized String createLocalPath(String uri)
    {
        String name = fileNameFor(uri);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        Entry own = uri != null ? entries.get(uri) : null;
        String dir = getDirectory();
        for(int n = 0; ; n++)
        {
            String path = new File(dir, n == 0 ? name : base + "-" + n + ext).getAbsolutePath();
            if(own != null && path.equals(own.path))
            {
                return path;
            }
            if(!new File(path).exists() && !isPathUsed(path))
            {
                return path;
            }
        }
    }

    //
    // Changes
    //
    public void setDownloaded(String key, boolean downloaded)
    {
        Trimmed trimmed;
        synchronized(this)
        {
            Entry e = entryFor(key, downloaded);
            if(e == null)
            {
                return;
            }
            e.downloaded = downloaded;
            trimmed = trim(key);
        }
        report(trimmed);
    }

    public void setLocalPath(String key, String path)
    {
        Trimmed trimmed;
        synchronized(this)
        {
            Entry e = entryFor(key, true);
            if(e == null)
            {
                return;
            }
            e.path = path != null ? path : "";
            trimmed = trim(key);
        }
        report(trimmed);
    }

    /**
     * Notifies statusListener when the state changes. NONE never creates an entry.
     */
    public void setStatus(String key, CacheItem.CacheState state)
    {
        update(key, null, state);
    }

    public void setProgress(String key, int progress)
    {
        update(key, progress, null);
    }

    public void setProgress(String key, int progress, CacheItem.CacheState state)
    {
        update(key, progress, state);
    }

    /**
     * Adds the entries of other that this map lacks. For keys in both, a downloaded entry wins
     * over one that is not; otherwise the more recently changed one wins (other on a tie).
     */
    public void merge(AudioCacheMap other)
    {
        if(other == null || other == this)
        {
            return;
        }
        LinkedHashMap<String, Entry> theirs = other.snapshot();
        List<String> changed = new ArrayList<>();
        Trimmed trimmed;
        synchronized(this)
        {
            if(frozen)
            {
                return;
            }
            for(Map.Entry<String, Entry> m : theirs.entrySet())
            {
                Entry mine = entries.get(m.getKey());
                Entry their = m.getValue();
                boolean take = mine == null || (mine.downloaded != their.downloaded
                        ? their.downloaded : their.updated >= mine.updated);
                if(take)
                {
                    CacheItem.CacheState before = mine != null ? mine.state : CacheItem.CacheState.NONE;
                    entries.put(m.getKey(), their);
                    if(before != their.state)
                    {
                        changed.add(m.getKey());
                    }
                }
            }
            trimmed = trim(null);
        }
        AudioCacheManager.StatusListener listener = statusListener;
        if(listener != null)
        {
            for(String key : changed)
            {
                listener.onStatusChanged(key, getStatus(key));
            }
        }
        report(trimmed);
    }

    //
    // Stream form, used by the saver, loader and updater
    //
    public void writeTo(DataOutputStream out) throws IOException
    {
        LinkedHashMap<String, Entry> copy = snapshot();
        out.writeInt(MAGIC);
        out.writeInt(VERSION);
        out.writeInt(maxSize);
        out.writeInt(copy.size());
        for(Map.Entry<String, Entry> m : copy.entrySet())
        {
            Entry e = m.getValue();
            out.writeUTF(m.getKey());
            out.writeUTF(e.path);
            out.writeBoolean(e.downloaded);
            out.writeUTF(e.state.name());
            out.writeInt(e.progress);
            out.writeLong(e.updated);
        }
        out.flush();
    }

    /**
     * Reads a map written by writeTo. A download that was running when the map was written comes
     * back QUEUED, so it can be started again.
     */
    public static AudioCacheMap readFrom(DataInputStream in) throws IOException
    {
        if(in.readInt() != MAGIC || in.readInt() != VERSION)
        {
            throw new IOException("Not an audio cache file");
        }
        AudioCacheMap map = new AudioCacheMap(in.readInt(), null);
        int count = in.readInt();
        for(int i = 0; i < count; i++)
        {
            String key = in.readUTF();
            Entry e = new Entry();
            e.path = in.readUTF();
            e.downloaded = in.readBoolean();
            e.state = parseState(in.readUTF());
            e.progress = in.readInt();
            e.updated = in.readLong();
            map.entries.put(key, e);
        }
        return map;
    }

    //
    // Helpers
    //
    private static CacheItem.CacheState parseState(String name)
    {
        try
        {
            CacheItem.CacheState state = CacheItem.CacheState.valueOf(name);
            return state == CacheItem.CacheState.DOWNLOADING ? CacheItem.CacheState.QUEUED : state;
        }
        catch(IllegalArgumentException exception)
        {
            return CacheItem.CacheState.NONE;
        }
    }

    /**
     * The uri's last path segment with anything but letters, digits, '.', '-' and '_' made '_'.
     */
    private static String fileNameFor(String uri)
    {
        String segment = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
        String name = segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        name = name.replaceAll("^\\.+", "");
        if(name.length() > 100)
        {
            name = name.substring(name.length() - 100);
        }
        return name.length() > 0 ? name : "episode";
    }

    private boolean isPathUsed(String path)
    {
        for(Entry e : entries.values())
        {
            if(path.equals(e.path))
            {
                return true;
            }
        }
        return false;
    }

    private synchronized LinkedHashMap<String, Entry> snapshot()
    {
        LinkedHashMap<String, Entry> copy = new LinkedHashMap<>();
        for(Map.Entry<String, Entry> m : entries.entrySet())
        {
            copy.put(m.getKey(), m.getValue().copy());
        }
        return copy;
    }

    /**
     * The key's entry stamped as changed now; created when missing and create is set. Null for
     * an empty key, the frozen EMPTY map, or a missing key without create.
     */
    private Entry entryFor(String key, boolean create)
    {
        if(frozen || key == null || key.length() == 0)
        {
            return null;
        }
        Entry e = entries.get(key);
        if(e == null && create)
        {
            e = new Entry();
            entries.put(key, e);
        }
        if(e != null)
        {
            e.updated = System.currentTimeMillis();
        }
        return e;
    }

    private void update(String key, Integer progress, CacheItem.CacheState state)
    {
        boolean changed;
        Trimmed trimmed;
        synchronized(this)
        {
            boolean create = progress != null || (state != null && state != CacheItem.CacheState.NONE);
            Entry e = entryFor(key, create);
            if(e == null)
            {
                return;
            }
            if(progress != null)
            {
                e.progress = progress;
            }
            changed = state != null && state != e.state;
            if(changed)
            {
                e.state = state;
            }
            trimmed = trim(key);
        }
        AudioCacheManager.StatusListener listener = statusListener;
        if(changed && listener != null)
        {
            listener.onStatusChanged(key, state);
        }
        report(trimmed);
    }

    /**
     * Files of the entries dropped by trim, to delete and report once the lock is released.
     */
    private static final class Trimmed
    {
        final List<String> keys = new ArrayList<>();
        final List<String> paths = new ArrayList<>();
    }

    /**
     * Drops the oldest entries that are neither downloaded nor queued or downloading, and not
     * keep, until the map is within maxSize.
     */
    private Trimmed trim(String keep)
    {
        Trimmed trimmed = null;
        while(entries.size() > maxSize)
        {
            String oldestKey = null;
            Entry oldest = null;
            for(Map.Entry<String, Entry> m : entries.entrySet())
            {
                Entry e = m.getValue();
                if(e.downloaded || e.state == CacheItem.CacheState.QUEUED
                        || e.state == CacheItem.CacheState.DOWNLOADING || m.getKey().equals(keep))
                {
                    continue;
                }
                if(oldest == null || e.updated < oldest.updated)
                {
                    oldestKey = m.getKey();
                    oldest = e;
                }
            }
            if(oldest == null)
            {
                break;
            }
            entries.remove(oldestKey);
            if(oldest.path.length() > 0 && new File(oldest.path).exists())
            {
                if(trimmed == null)
                {
                    trimmed = new Trimmed();
                }
                trimmed.keys.add(oldestKey);
                trimmed.paths.add(oldest.path);
            }
        }
        return trimmed;
    }

    private void report(Trimmed trimmed)
    {
        if(trimmed == null)
        {
            return;
        }
        for(int i = 0; i < trimmed.keys.size(); i++)
        {
            String path = trimmed.paths.get(i);
            File file = new File(path);
            boolean deleted = file.delete() || !file.exists();
            FileRemovalListener listener = removalListener;
            if(listener != null)
            {
                listener.onFileRemoved(trimmed.keys.get(i), path, deleted);
            }
        }
    }
}
