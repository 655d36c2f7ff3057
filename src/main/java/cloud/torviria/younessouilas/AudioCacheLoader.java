package cloud.torviria.younessouilas;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;

/**
 * Reads the cache file FILENAME from the app's files directory into a new AudioCacheMap,
 * registers it with AudioCacheService.registerMap under that name, and broadcasts LOADED,
 * FILE_NOT_FOUND, CANCELLED (the read was interrupted) or ERROR (unreadable or not a cache file)
 * with FILENAME and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String BROADCAST = "cloud.torviria.younessouilas.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "cloud.torviria.younessouilas.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE =
            "cloud.torviria.younessouilas.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
        {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try
        {
            AudioCacheService.registerMap(filename, readMap(this, filename));
            result = "LOADED";
        }
        catch(FileNotFoundException exception)
        {
            result = "FILE_NOT_FOUND";
        }
        catch(InterruptedIOException | ClosedByInterruptException exception)
        {
            result = "CANCELLED";
        }
        catch(IOException | IllegalArgumentException exception)
        {
            result = "ERROR";
        }
        Intent outIntent = new Intent(BROADCAST + result);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_FILENAME, filename);
        outIntent.putExtra(EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(outIntent);
    }

    /**
     * Reads the map saved in filename in the files directory; FileNotFoundException when there
     * is no such file (or no name).
     */
    static AudioCacheMap readMap(Context context, String filename) throws IOException
    {
        if(filename == null || filename.length() == 0 || !context.getFileStreamPath(filename).isFile())
        {
            throw new FileNotFoundException(filename);
        }
        try(DataInputStream in = new DataInputStream(
                new BufferedInputStream(context.openFileInput(filename))))
        {
            return AudioCacheMap.readFrom(in);
        }
    }
}
