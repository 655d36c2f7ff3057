/*
 * Start commands arrive on the main thread, are recorded in downloads under their FROM_URI and run
 * in arrival order on one worker thread. When a Download finishes, it posts its removal from the
 * map back to the main thread, and the service stops itself once the map is empty. Cancelling sets
 * a volatile flag and disconnects the current connection from a separate thread, so a blocked read
 * fails; the worker then broadcasts CANCELLED. Only the cancelled flag and the connection field
 * are shared between threads; the map and lastStartId stay on the main thread.
 */
package cloud.torviria.younessouilas;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time on a worker thread. The body goes to
 * TO_PATH + ".part" and is renamed to TO_PATH once complete. Request extras: OVERWRITE (when
 * false an existing TO_PATH is kept and reported DOWNLOADED at once), ACCEPT_HEADER (sent as
 * Accept), UNACCEPTABLE_MIME_TYPES (a matching Content-Type is an ERROR; "type/*" matches a whole
 * type). An HTTP status of 400 or more is an ERROR. The CANCEL action with FROM_URI stops that
 * download (queued or running) and deletes its partial file.
 * Broadcasts (local, category DEFAULT) "cloud.torviria.younessouilas.FileDownloader.broadcast."
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES: longs, 0 total when unknown), DOWNLOADED,
 * CANCELLED and ERROR (ERROR_MESSAGE), each with FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
 * AUTOPLAY and AUTOPLAY_INTENT of the request.
 */
public class FileDownloader extends Service
{
    private static final String CANCEL_ACTION = "cloud.torviria.younessouilas.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "cloud.torviria.younessouilas.FileDownloader.broadcast.";
    private static final String EXTRA = "cloud.torviria.younessouilas.extra.";
    /**
     * Once five redirects have been followed, a further 3xx response is not followed, and connect
     * returns it as is.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * PROGRESS broadcasts come at most once per 250 ms while reading, plus one final broadcast
     * after a complete download.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    private ExecutorService worker;
    private Handler mainHandler;
    /**
     * Queued and running downloads by FROM_URI; used on the main thread only.
     */
    private final Map<String, Download> downloads = new HashMap<>();
    /**
     * stopSelf(startId) stops the service only when startId is the latest one, so a command that
     * arrives after this one keeps it running.
     */
    private int lastStartId;
    /**
     * Set in onDestroy, so completion runnables posted after that never call stopSelf on a
     * destroyed service.
     */
    private boolean destroyed;

    @Override
    public void onCreate()
    {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        lastStartId = startId;
        if(intent != null)
        {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            // A missing FROM_URI maps to the key "", so the map never holds a null key and such a
            // request still runs far enough to broadcast its ERROR.
            String key = fromUri != null ? fromUri : "";
            Download download = downloads.get(key);
            if(CANCEL_ACTION.equals(intent.getAction()))
            {
                if(download != null)
                {
                    // The worker broadcasts CANCELLED once the download has stopped.
                    download.cancel();
                }
                else
                {
                    // Nothing runs for this uri (a stale state): confirm the cancellation.
                    broadcast(intent, "CANCELLED", null);
                }
            }
            else if(download == null)
            {
                download = new Download(intent, key);
                downloads.put(key, download);
                worker.execute(download);
            }
            // A request for a uri already queued or running is dropped.
        }
        // Runs after every command, so a cancel for an unknown uri or a dropped request ends the
        // service when nothing else is queued.
        stopIfIdle();
        // After the process is killed, the service is not restarted with a null intent, so queued
        // downloads are not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        for(Download download : downloads.values())
        {
            download.cancel();
        }
        destroyed = true;
        // shutdown, not shutdownNow: queued Downloads still run, see their cancelled flag and
        // broadcast CANCELLED without connecting.
        worker.shutdown();
        super.onDestroy();
    }

    private void stopIfIdle()
    {
        if(downloads.isEmpty() && !destroyed)
        {
            stopSelf(lastStartId);
        }
    }

    /**
     * Sends a broadcast carrying the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY
     * and AUTOPLAY_INTENT; extras adds the broadcast's own values.
     */
    private void broadcast(Intent request, String name, Intent extras)
    {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME",
                request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // AUTOPLAY_INTENT is copied only when the request has one, so the broadcast carries no
        // null extra.
        Parcelable autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if(autoplayIntent != null)
        {
            intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
        if(extras != null)
        {
            // The broadcast's own values are added after the request's fields and would replace
            // any extra with the same key.
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message)
    {
        broadcast(request, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    /**
     * One requested download, run on the worker thread.
     */
    private final class Download implements Runnable
    {
        private final Intent request;
        private final String key;
        /**
         * Volatile because cancel writes it on the main thread while the worker reads it between
         * reads.
         */
        private volatile boolean cancelled;
        /**
         * Written by the worker in connect for each opened connection and read by cancel on the
         * main thread.
         */
        private volatile URLConnection connection;

        Download(Intent request, String key)
        {
            this.request = request;
            this.key = key;
        }

        /**
         * Called on the main thread; the connection is closed on its own thread to unblock a
         * waiting read without doing network work on the main thread.
         */
        void cancel()
        {
            cancelled = true;
            // A local copy, because redirects may replace the field; while it is still null, the
            // flag alone stops the download at the next check.
            final URLConnection open = connection;
            if(open instanceof HttpURLConnection)
            {
                new Thread(new Runnable() {
                    @Override
                    public void run()
                    {
                        ((HttpURLConnection) open).disconnect();
                    }
                }).start();
            }
        }

        @Override
        public void run()
        {
            try
            {
                download();
            }
            finally
            {
                // The map is used only on the main thread, and the identity check removes the
                // entry only while it still belongs to this Download.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        if(downloads.get(key) == Download.this)
                        {
                            downloads.remove(key);
                        }
                        stopIfIdle();
                    }
                });
            }
        }

        private void download()
        {
            String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
            String toPath = request.getStringExtra(EXTRA + "TO_PATH");
            // The download was cancelled while queued: CANCELLED is sent and no connection is
            // opened.
            if(cancelled)
            {
                broadcast(request, "CANCELLED", null);
                return;
            }
            if(fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0)
            {
                broadcastError(request, "Nothing to download: FROM_URI and TO_PATH are required");
                return;
            }
            File target = new File(toPath);
            // OVERWRITE defaults to false, so an existing file counts as done unless the request
            // asks otherwise.
            if(!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists())
            {
                broadcast(request, "DOWNLOADED", null);
                return;
            }
            broadcast(request, "DOWNLOADING", null);
            // Writing to a .part file keeps a partial body out of TO_PATH, which only ever
            // receives a finished file by rename.
            File temp = new File(toPath + ".part");
            try
            {
                URLConnection open = connect(fromUri);
                InputStream in = open.getInputStream();
                // getContentLengthLong gives -1 when the length is unknown; clamped to 0, which
                // then skips the completeness check below.
                long total = Math.max(open.getContentLengthLong(), 0);
                File dir = target.getAbsoluteFile().getParentFile();
                if(dir != null)
                {
                    dir.mkdirs();
                }
                long received = 0;
                // Starting at 0, the first chunk always triggers a progress broadcast.
                long lastProgress = 0;
                try(OutputStream out = new FileOutputStream(temp))
                {
                    byte[] buffer = new byte[16384];
                    int count;
                    // The flag is checked before each read; a read blocked when cancel disconnects
                    // throws instead and ends up in the catch below.
                    while(!cancelled && (count = in.read(buffer)) != -1)
                    {
                        out.write(buffer, 0, count);
                        received += count;
                        long now = System.currentTimeMillis();
                        if(now - lastProgress >= PROGRESS_INTERVAL_MILLIS)
                        {
                            lastProgress = now;
                            broadcastProgress(received, total);
                        }
                    }
                }
                finally
                {
                    in.close();
                }
                if(cancelled)
                {
                    broadcast(request, "CANCELLED", null);
                    return;
                }
                // For example, with a total of 1000 and 600 bytes received, this throws "Download
                // incomplete: 600 of 1000 bytes", which is broadcast as ERROR.
                if(total > 0 && received < total)
                {
                    throw new IOException("Download incomplete: " + received + " of " + total + " bytes");
                }
                // An existing target, for example one kept for OVERWRITE, is deleted first; a
                // failure of that delete or of the rename is reported as an error.
                if((target.exists() && !target.delete()) || !temp.renameTo(target))
                {
                    throw new IOException("Unable to write " + toPath);
                }
                // The throttle may have skipped the last chunks, so the full count is broadcast
                // once before DOWNLOADED.
                broadcastProgress(received, total);
                broadcast(request, "DOWNLOADED", null);
            }
            catch(IOException | RuntimeException exception)
            {
                // A read that fails because cancel disconnected it is reported as CANCELLED, not
                // as an ERROR.
                if(cancelled)
                {
                    broadcast(request, "CANCELLED", null);
                }
                else
                {
                    // An exception without a message is reported by the simple name of its class.
                    String message = exception.getMessage();
                    broadcastError(request, message != null && message.length() > 0
                            ? message : exception.getClass().getSimpleName());
                }
            }
            finally
            {
                // Runs in every outcome; after a successful rename the .part file no longer exists
                // and nothing is deleted.
                temp.delete();
                // The field holds the last connection opened during redirects, the one the body
                // was read from.
                URLConnection open = connection;
                if(open instanceof HttpURLConnection)
                {
                    ((HttpURLConnection) open).disconnect();
                }
            }
        }

        /**
         * Opens the uri with the Accept header, following up to MAX_REDIRECTS redirects (also
         * between http and https), and checks the status and the content type.
         */
        private URLConnection connect(String fromUri) throws IOException
        {
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            URL url = new URL(fromUri);
            for(int redirects = 0; ; redirects++)
            {
                URLConnection open = url.openConnection();
                // Stored before any request is sent, so cancel can also disconnect while
                // getResponseCode is waiting.
                connection = open;
                open.setConnectTimeout(15000);
                open.setReadTimeout(30000);
                if(accept != null && accept.length() > 0)
                {
                    open.setRequestProperty("Accept", accept);
                }
                if(open instanceof HttpURLConnection)
                {
                    HttpURLConnection http = (HttpURLConnection) open;
                    // Redirects are followed here instead, so each one is counted and the next hop
                    // may switch between http and https.
                    http.setInstanceFollowRedirects(false);
                    int code = http.getResponseCode();
                    String location = http.getHeaderField("Location");
                    if(code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS)
                    {
                        http.disconnect();
                        // The Location value is resolved against the current URL, so a relative
                        // path keeps the current scheme and host.
                        url = new URL(url, location);
                        continue;
                    }
                    // Informational codes below 200 are rejected as well, together with every
                    // client and server error.
                    if(code >= 400 || code < 200)
                    {
                        String reason = http.getResponseMessage();
                        throw new IOException("HTTP " + code + (reason != null ? " " + reason : ""));
                    }
                }
                // Connections that are not HTTP skip the status checks but still get the content
                // type check.
                checkContentType(open.getContentType());
                return open;
            }
        }

        private void checkContentType(String contentType) throws IOException
        {
            ArrayList<String> unacceptable =
                    request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if(contentType == null || unacceptable == null)
            {
                return;
            }
            // Parameters and case are dropped: "Audio/MPEG; charset=x" becomes "audio/mpeg".
            String type = contentType.split(";", 2)[0].trim().toLowerCase(Locale.US);
            for(String mimeType : unacceptable)
            {
                // A null entry in the list becomes "" and then matches only an empty type.
                String rejected = mimeType != null ? mimeType.trim().toLowerCase(Locale.US) : "";
                if(type.equals(rejected) || (rejected.endsWith("/*")
                        && type.startsWith(rejected.substring(0, rejected.length() - 1))))
                {
                    throw new IOException("Unacceptable content type " + type);
                }
            }
        }

        private void broadcastProgress(long received, long total)
        {
            // PROGRESS_BYTES and TOTAL_BYTES are put as longs; TOTAL_BYTES is 0 when the length is
            // unknown.
            broadcast(request, "PROGRESS", new Intent()
                    .putExtra(EXTRA + "PROGRESS_BYTES", received)
                    .putExtra(EXTRA + "TOTAL_BYTES", total));
        }
    }
}
