package cloud.torviria.younessouilas;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;

/**
 * Records a finished download in a cache file other than the current one. SET_DOWNLOADED takes
 * AUDIO_CACHE_FILENAME, KEY and PATH: the map registered under that name (or else the one saved in
 * the file, or a new one when there is no file) gets KEY marked downloaded at PATH with state
 * DOWNLOADED, and is written back to the file. It then broadcasts SAVED, CANCELLED (interrupted)
 * or ERROR with KEY, PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT from the request.
 * Started with startForegroundService, so it runs in the foreground until its queue is done.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final int NOTIFICATION_ID = 0x5a7f;
    private static final String SET_DOWNLOADED_ACTION =
            "cloud.torviria.younessouilas.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "cloud.torviria.younessouilas.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "cloud.torviria.younessouilas.extra.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildForegroundNotification(this));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every startForegroundService call expects its own startForeground call.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildForegroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null || !SET_DOWNLOADED_ACTION.equals(intent.getAction()))
        {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        if(filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0)
        {
            try
            {
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if(map == null)
                {
                    try
                    {
                        map = AudioCacheLoader.readMap(this, filename);
                    }
                    catch(FileNotFoundException exception)
                    {
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                map.setLocalPath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.writeMap(this, filename, map, ".updating");
                result = "SAVED";
            }
            catch(InterruptedIOException | ClosedByInterruptException exception)
            {
                result = "CANCELLED";
            }
            catch(IOException | IllegalArgumentException exception)
            {
                result = "ERROR";
            }
        }
        Intent outIntent = new Intent(BROADCAST + result);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", filename);
        outIntent.putExtra(EXTRA + "KEY", key);
        outIntent.putExtra(EXTRA + "PATH", path);
        outIntent.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if(autoplayIntent != null)
        {
            outIntent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(outIntent);
    }
}
