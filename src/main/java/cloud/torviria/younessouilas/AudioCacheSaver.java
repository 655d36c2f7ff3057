package cloud.torviria.younessouilas;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getMap) to that file in the
 * app's files directory, then broadcasts SAVED, CANCELLED (the write was interrupted) or ERROR
 * with FILENAME. The file is written under a temporary name and renamed, so readers never see a
 * half-written file. AudioCacheService starts it with startForegroundService, so it runs in the
 * foreground until its queue is done.
 */
public class AudioCacheSaver extends IntentService
{
    static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 0x5a7e;
    private static final String BROADCAST = "cloud.torviria.younessouilas.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "cloud.torviria.younessouilas.extra.FILENAME";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(NOTIFICATION_ID, buildForegroundNotification(this));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every startForegroundService call expects its own startForeground call.
        startForeground(NOTIFICATION_ID, buildForegroundNotification(this));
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
        String filename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        if(map != null)
        {
            try
            {
                writeMap(this, filename, map, ".saving");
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
        outIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(outIntent);
    }

    /**
     * Writes map to filename in the files directory through a temporary file (filename +
     * tempSuffix) that replaces it once complete.
     */
    static void writeMap(Context context, String filename, AudioCacheMap map, String tempSuffix)
            throws IOException
    {
        String tempName = filename + tempSuffix;
        File temp = context.getFileStreamPath(tempName);
        try(FileOutputStream file = context.openFileOutput(tempName, Context.MODE_PRIVATE))
        {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(file));
            map.writeTo(out);
            out.flush();
            file.getFD().sync();
        }
        catch(IOException exception)
        {
            temp.delete();
            throw exception;
        }
        if(!temp.renameTo(context.getFileStreamPath(filename)))
        {
            temp.delete();
            throw new IOException("Unable to replace " + filename);
        }
    }

    /**
     * The small ongoing notification the cache services show while they run in the foreground,
     * on the "audio_cache" channel (created here if AudioCacheService has not yet).
     */
    static Notification buildForegroundNotification(Service service)
    {
        String title = service.getString(R.string.audio_manager_notification_channel);
        Notification.Builder builder;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = (NotificationManager) service.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if(manager != null && manager.getNotificationChannel(CHANNEL_ID) == null)
            {
                manager.createNotificationChannel(new NotificationChannel(
                        CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW));
            }
            builder = new Notification.Builder(service, CHANNEL_ID);
        }
        else
        {
            builder = new Notification.Builder(service);
        }
        return builder.setContentTitle(title)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
