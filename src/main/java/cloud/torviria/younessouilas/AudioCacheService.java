/*
 * Runs an Android service that owns the active audio cache map and drives helper services for
 * loading, saving, downloading and updating cache files, all through intents. Results come back as
 * local broadcasts to four inner receivers, which onCreate registers and onDestroy unregisters;
 * the receivers update currentMap and re-broadcast the outcome under AudioCache actions. A
 * download raises foregroundCount when it is queued, and its DOWNLOADED, CANCELLED or ERROR result
 * lowers it; at zero the service saves if anything changed and leaves the foreground. Saving
 * depends on lastChangeTime being later than lastSaveTime, and a static registry maps cache file
 * names to AudioCacheMap instances.
 */
package cloud.torviria.younessouilas;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheManager by handing each query to currentMap. Each accessor falls back to
 * -1, NONE, "", false or CacheItem.empty() when currentMap is null, which is its state after
 * onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheManager
{
    /**
     * Assigned in onCreate; every broadcaster and receiver registration goes through it, so none
     * of them can run before onCreate.
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * static map of the cache maps by their cache file name
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Each receiver field is null until onCreate registers it and is set back to null in
     * onDestroy, so that each receiver is registered at most once.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file a saver is running for, or "" when none is running. startSaver drops
     * a request for the same name, and the saver receiver only reacts to results whose FILENAME
     * equals it.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file a loader is running for, or "" when idle. startLoader skips a name
     * equal to it, and the CANCELLED, FILE_NOT_FOUND and ERROR loader results only count when they
     * carry this name.
     */
    private String loaderFilename;
    /**
     * Receives the outcome of AudioCacheUpdater runs, which handle finished downloads tagged with
     * a cache file other than the current one.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Turns FileDownloader progress and outcome broadcasts into map state, notifications and
     * AudioCache broadcasts.
     */
    private FileDownloaderReceiver downloaderReceiver;
    // Notification
    private NotificationManager notificationManager;
    /**
     * Created once by getNotificationBuilder and then reused, so each progress update rewrites the
     * same notification instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    // foreground propagation
    private int foregroundCount;

    /**
     * Wall-clock millis of the latest status change or load. With lastSaveTime it decides
     * hasPendingChanges: a change at 1000 and a save at 1500 means nothing is pending, and a later
     * change at 2000 makes a save due again.
     */
    @SuppressWarnings("WeakerAccess")
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the current savingFilename. A cancelled or failed
     * save leaves it unchanged, so the changes stay pending.
     */
    @SuppressWarnings("WeakerAccess")
    private long lastSaveTime;
    /**
     * Keys whose download was queued by downloadFile or reported DOWNLOADING and has not yet
     * ended. It is null when empty: each removal sets it back to null once the last key is gone,
     * and isPending treats null as empty.
     */
    private Set<String> pendingDownloads;

    /**
     * "" means no cache file is selected; switchCache sets it. Downloads are tagged with it so
     * that the receivers can tell results for the current file from the others.
     */
    private String currentFilename = "";
    /**
     * Cache file name to load once the running save ends; startLoader and the saver receiver clear
     * it after they start that load.
     */
    private String queuedFilename = "";
    // deleteCallback is called by a map when it deletes a cached file.
    private AudioCacheMap.FileRemovalListener deleteCallback = new AudioCacheMap.FileRemovalListener() {
        // if a cached file gets deleted, this callback will broadcast the same message a single
        // file delete would have. If it couldn't be deleted, an error message will be broadcast.
        @Override
        public void onFileRemoved(String fromUri, String toPath, boolean successful)
        {
            // Decides between the DELETED broadcast a direct delete would send and an ERROR
            // broadcast with a message.
            if(successful)
            {
                broadcastDeleted(fromUri, toPath);
            }
            else
            {
                // The message is the unable_to_delete_file string resource with the local path
                // filled in.
                broadcastErrorFor(
                        fromUri, getString(R.string.unable_to_delete_file, toPath)
                );
            }
        }
    };
    // currentMap holds the state of the current cache file.
    private AudioCacheMap currentMap = new AudioCacheMap(
            AudioCacheService.getDefaultCacheSize(), deleteCallback
    );
    // statusListener receives status changes delivered from currentMap
    private AudioCacheManager.StatusListener listener;
    /**
     * Attached to currentMap in onCreate, switchCache and mergeSavedFile, so the map in use always
     * reports here.
     */
    private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String name, CacheItem.CacheState state)
        {
            // Moving lastChangeTime forward makes hasPendingChanges true, so the next
            // saveIfChanged starts a saver.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(
                    "cloud.torviria.younessouilas.AudioCache.broadcast.STATUS_CHANGE"
            );
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent by its enum name; a receiver can turn it back into the enum with
            // CacheState.valueOf.
            intent.putExtra("cloud.torviria.younessouilas.extra.STATUS", state.name());
            intent.putExtra("cloud.torviria.younessouilas.extra.FILE", name);
            broadcastManager.sendBroadcast(intent);
            // The broadcast goes out first; the direct listener, when one is set, is told
            // afterwards with the same name and state.
            if(listener != null)
            {
                listener.onStatusChanged(name, state);
            }
        }
    };

    /**
     * Capacity argument given to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Returns the text after the last '/', and only when there is no '/' looks for the last
     * backslash. For example "/a/b/ep.mp3" gives "ep.mp3", "C:\\x\\ep.mp3" gives "ep.mp3",
     * "ep.mp3" is returned unchanged and null gives "".
     */
    private static String getFileName(String path)
    {
        if(path == null)
        {
            return "";
        }
        int slash = path.lastIndexOf('/');
        if(slash < 0)
        {
            slash = path.lastIndexOf('\\');
        }
        if(slash >= 0)
        {
            path = path.substring(slash + 1);
        }
        return path;
    }

    /**
     * Registers a map in a global collection of maps, or removes it if map is null.
     */
    public static void registerMap(String filename, AudioCacheMap map)
    {
        // A null or empty name is ignored. A null map removes the entry, so registerMap(name,
        // null) unregisters that name.
        if(filename != null && filename.length() > 0)
        {
            // Created lazily on first registration. It is a ConcurrentHashMap because the field is
            // static and any thread that calls these static methods can reach it.
            if(cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if(cacheMaps != null)
            {
                if(map != null)
                {
                    cacheMaps.put(filename, map);
                }
                else
                {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Stores the flag "notfound_<filename>" in the private preferences file "AudioCacheService";
     * preload reads that flag and skips loading such a file. apply writes the change in the
     * background.
     */
    private static void setNotFound(Context context, String filename)
    {
        if(filename != null && filename.length() > 0)
        {
            SharedPreferences pref = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if(pref != null)
            {
                SharedPreferences.Editor editor = pref.edit();
                if(editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Every call adds one reference, and the same notification id is used each time, so repeated
     * calls replace one foreground notification. The receivers take references away and call
     * stopForeground when the count reaches zero.
     */
    private void startForegroundNotification(Notification notification)
    {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Notifies the service of a cache state change that needs to be saved. If the service isn't
     * available, the call is forwarded to the AudioCacheService.
     */
    static void requestSave(Context context, AudioCacheService service)
    {
        // With a live instance the check happens right away. Otherwise the service is started with
        // SAVE_CACHE and ONLY_IF_CHANGED but no FILENAME, so onStartCommand falls back to
        // currentFilename and saves only when hasPendingChanges is true.
        if(service != null)
        {
            service.saveIfChanged();
        }
        else
        {
            Intent intent = new Intent(
                    "cloud.torviria.younessouilas.AudioCache.action.SAVE_CACHE", null,
                    context.getApplicationContext(), AudioCacheService.class
            );
            intent.putExtra("cloud.torviria.younessouilas.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Skips a null or empty name, a null map and a name already being saved; such a duplicate
     * request is dropped, not queued.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if(
                filename != null && filename.length() > 0 && map != null &&
                        !filename.equals(savingFilename)
        )
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name before the saver starts, so the map can be
            // looked up with getMap(filename) while the saver runs.
            registerMap(filename, map);
            intent.putExtra("cloud.torviria.younessouilas.extra.FILENAME", filename);
            savingFilename = filename;
            // ContextCompat.startForegroundService uses startForegroundService from Android O on;
            // a service started that way must call startForeground soon after it starts.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    // Called when the service is created
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must come first: every receiver registration below and every broadcaster uses
        // broadcastManager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The id "audio_cache" must match the
        // channel id that getNotificationBuilder passes to its builder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, no badge, lights or vibration, and hidden on the lockscreen, which
            // suits an ongoing download status.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // currentMap is already built where the field is declared, so this only runs when it is
        // null or the EMPTY sentinel. Either way the status listener is attached afterwards.
        if(currentMap == null || currentMap == AudioCacheMap.EMPTY)
        {
            currentMap = new AudioCacheMap(
                    AudioCacheService.getDefaultCacheSize(), deleteCallback
            );
        }
        currentMap.statusListener = statusListener;

        if(downloaderReceiver == null)
        {
            // Listens for all five FileDownloader outcomes; FileDownloaderReceiver tells them
            // apart by action.
            IntentFilter filter = new IntentFilter(
                    "cloud.torviria.younessouilas.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction(
                    "cloud.torviria.younessouilas.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction(
                    "cloud.torviria.younessouilas.FileDownloader.broadcast.PROGRESS");
            filter.addAction(
                    "cloud.torviria.younessouilas.FileDownloader.broadcast.CANCELLED");
            filter.addAction(
                    "cloud.torviria.younessouilas.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "cloud.torviria.younessouilas.AudioCacheSaver.broadcast.SAVED");
            filter.addAction(
                    "cloud.torviria.younessouilas.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction(
                    "cloud.torviria.younessouilas.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in progress, so the first startSaver is not taken for a
                // duplicate.
                savingFilename = "";
            }
        }

        if(loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "cloud.torviria.younessouilas.AudioCacheLoader.broadcast.LOADED");
            filter.addAction(
                    "cloud.torviria.younessouilas.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction(
                    "cloud.torviria.younessouilas.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction(
                    "cloud.torviria.younessouilas.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in progress, so the first startLoader for any name is
                // allowed.
                loaderFilename = "";
            }
        }

        if(updaterReceiver == null)
        {
            // Listens for the SAVED, CANCELLED and ERROR results that AudioCacheUpdater sends for
            // downloads of other cache files.
            IntentFilter filter = new IntentFilter(
                    "cloud.torviria.younessouilas.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction(
                    "cloud.torviria.younessouilas.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction(
                    "cloud.torviria.younessouilas.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    // Handles the requests sent to the service
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action. START and SET_ITEM do nothing more here, so START only makes
        // sure the service is created and running.
        String action = intent.getAction();
        if(action.equals(
                "cloud.torviria.younessouilas.AudioCache.action.START"))
        {
            // do nothing
        }
        else if(action.equals(
                "cloud.torviria.younessouilas.AudioCache.action.SAVE_CACHE"))
        {
            // A missing or empty FILENAME falls back to currentFilename. If both are empty,
            // startSaver ignores the request.
            String filename = intent.getStringExtra("cloud.torviria.younessouilas.extra.FILENAME");
            if(
                    (filename == null || filename.length() == 0) && currentFilename != null &&
                            currentFilename.length() > 0
            )
            {
                filename = currentFilename;
            }
            // Saves unconditionally unless ONLY_IF_CHANGED is true. For example, with
            // ONLY_IF_CHANGED set, lastChangeTime 1000 and lastSaveTime 1500, nothing is saved.
            if(
                    !intent.getBooleanExtra(
                            "cloud.torviria.younessouilas.extra.ONLY_IF_CHANGED", false
                    ) || hasPendingChanges()
            )
            {
                saveCache(filename);
            }
        }
        else if(action.equals(
                "cloud.torviria.younessouilas.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("cloud.torviria.younessouilas.extra.FILENAME");
            if(
                    (filename == null || filename.length() == 0) && currentFilename != null &&
                            currentFilename.length() > 0
            )
            {
                filename = currentFilename;
            }
            // startLoader ignores an empty name and a name whose load is already running.
            startLoader(filename);
        }
        else if(action.equals(
                "cloud.torviria.younessouilas.AudioCache.action.SET_ITEM"))
        {
            // do nothing
        }
        else if(action.equals(
                "cloud.torviria.younessouilas.AudioCache.action.DOWNLOAD"))
        {
            // Missing boolean extras default to false, and a missing autoplay intent arrives as
            // null, which downloadFile accepts.
            downloadFile(
                    intent.getStringExtra("cloud.torviria.younessouilas.extra.FROM_URI"),
                    intent.getBooleanExtra(
                            "cloud.torviria.younessouilas.extra.OVERWRITE", false
                    ),
                    intent.getBooleanExtra(
                            "cloud.torviria.younessouilas.extra.AUTOPLAY", false
                    ),
                    intent.getParcelableExtra(
                            "cloud.torviria.younessouilas.extra.AUTOPLAY_INTENT"
                    )
            );
        }
        else if(action.equals(
                "cloud.torviria.younessouilas.AudioCache.action.DELETE"))
        {
            // The return value is dropped here; callers of the intent learn the outcome from the
            // DELETED or ERROR broadcast.
            delete(
                    intent.getStringExtra("cloud.torviria.younessouilas.extra.FROM_URI")
            );
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until a new start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    // Called by the system when the service is no longer used and is being removed
    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no helper result can reach a map that is about to
        // be released.
        if(downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }
        if(updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // May start a saver for currentFilename with currentMap; startSaver registers that map
        // first, so it outlives the service in the static registry.
        saveIfChanged();
        if(currentMap != null)
        {
            // The map can stay in the static registry, so its listeners are removed to stop it
            // from calling back into this destroyed service.
            currentMap.statusListener = null;
            currentMap.removalListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    /**
     * A strict comparison: equal timestamps mean nothing is pending.
     */
    private boolean hasPendingChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    private void saveCache(String filename)
    {
        startSaver(filename, currentMap);
    }

    /**
     * Sets loaderFilename before the start so a second request for the same name is ignored.
     * Clearing queuedFilename when it names this file keeps the saver receiver from loading the
     * same file again.
     */
    final void startLoader(String filename)
    {
        if(filename == null || filename.length() == 0 || filename.equals(loaderFilename))
        {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("cloud.torviria.younessouilas.extra.FILENAME", filename);
        loaderFilename = filename;
        startService(intent);
        if(filename.equals(queuedFilename))
        {
            queuedFilename = "";
        }
    }

    //
    // Broadcasters
    //
    final void broadcastCancelled(String filename)
    {
        // Sent with FILENAME for a cancelled save or load. All broadcasters go through
        // LocalBroadcastManager, so only receivers in this process get them.
        Intent intent = new Intent();
        intent.setAction(
                "cloud.torviria.younessouilas.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.younessouilas.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(
                "cloud.torviria.younessouilas.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE marks an error that belongs to no particular file.
        intent.putExtra("cloud.torviria.younessouilas.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries ERROR_MESSAGE and FROM_URI but no FILE, so receivers can tie the error to one
     * episode.
     */
    final void broadcastErrorFor(String fromUri, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction(
                "cloud.torviria.younessouilas.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "cloud.torviria.younessouilas.extra.ERROR_MESSAGE", errorMessage
        );
        intent.putExtra("cloud.torviria.younessouilas.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(
                "cloud.torviria.younessouilas.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.younessouilas.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when downloadFile finds the file already on disk and so starts no download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(
                "cloud.torviria.younessouilas.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.younessouilas.extra.FROM_URI", fromUri);
        intent.putExtra("cloud.torviria.younessouilas.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(
                "cloud.torviria.younessouilas.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.younessouilas.extra.FROM_URI", fromUri);
        intent.putExtra("cloud.torviria.younessouilas.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(
                "cloud.torviria.younessouilas.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.younessouilas.extra.FROM_URI", fromUri);
        intent.putExtra("cloud.torviria.younessouilas.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    //
    // Notification methods
    //
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built on first use on the "audio_cache" channel as an ongoing, low-key service
        // notification that alerts only once; later calls change only its text and progress.
        if(notificationBuilder == null)
        {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                            .setOnlyAlertOnce(true).setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns false if the download could not be queued.
     */
    public final boolean downloadFile(
            final String fromUri, boolean overwrite, boolean autoplay,
            PendingIntent autoplayIntent
    )
    {
        // A key already pending returns true without a new start, so a duplicate request neither
        // raises foregroundCount again nor starts a second download.
        if(isPending(fromUri))
        {
            return true;
        }

        // With no map or no URI there is nothing to queue, and false is returned before any state
        // changes.
        if(currentMap == null || fromUri == null || fromUri.length() <= 0)
        {
            return false;
        }

        // Unless overwrite is set, a file marked downloaded that still exists on disk only gets
        // READY and an ALREADY_IN_CACHE broadcast. If it is marked downloaded but missing, the
        // code falls through and downloads it again.
        if(!overwrite && currentMap.isDownloaded(fromUri))
        {
            String toPath = currentMap.getLocalPath(fromUri);
            if(new File(toPath).exists())
            {
                currentMap.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }

        // Returns false while no connection is available; this check runs before foregroundCount
        // is raised, so a refused request leaves the count as it was.
        if(!ConnectivityUtil.isAvailable())
        {
            return false;
        }
        // Raised only for a download that is queued, since only its end broadcast lowers it.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        // QUEUED goes through the status listener, so it also updates lastChangeTime and sends a
        // STATUS_CHANGE broadcast.
        currentMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        // The mkdirs result is ignored; it is false when the directory already exists as well as
        // when creating it fails.
        new File(currentMap.getDirectory()).mkdirs();

        // The new local path is stored in the map first, and TO_PATH is then read back from the
        // map, so the downloader writes where the map expects the file.
        String toPath = currentMap.createLocalPath(fromUri);
        currentMap.setLocalPath(fromUri, toPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("cloud.torviria.younessouilas.extra.FROM_URI", fromUri);
        intent.putExtra("cloud.torviria.younessouilas.extra.TO_PATH",
                currentMap.getLocalPath(fromUri));
        intent.putExtra("cloud.torviria.younessouilas.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("cloud.torviria.younessouilas.extra.AUTOPLAY", autoplay);
        // Tagging the request with currentFilename lets FileDownloaderReceiver compute fileMatches
        // and send results for another cache file to AudioCacheUpdater.
        intent.putExtra("cloud.torviria.younessouilas.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("cloud.torviria.younessouilas.extra.TIMESTAMP", System.currentTimeMillis());

        if(autoplayIntent != null)
        {
            intent.putExtra("cloud.torviria.younessouilas.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        // The downloader always receives OVERWRITE false; the caller's overwrite flag only decides
        // whether the already-in-cache shortcut above is skipped.
        intent.putExtra("cloud.torviria.younessouilas.extra.OVERWRITE", false);
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        intent.putStringArrayListExtra(
                "cloud.torviria.younessouilas.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes
        );
        startService(intent);
        // Marked pending only after the start, and removed by the receivers when the download
        // ends.
        markPending(fromUri);
        return true;
    }

    /**
     * this method switches the active cache and starts the loader if necessary
     */
    private void switchCache(String filename, boolean start)
    {
        // With no registered map, a fresh empty map is registered under the name and the loader is
        // started. The LOADED result later calls switchCache(filename, true) again, which finds
        // whatever map is then registered under the name.
        AudioCacheMap map = getMap(filename);
        if(map == null)
        {
            currentMap = new AudioCacheMap(
                    AudioCacheService.getDefaultCacheSize(), deleteCallback
            );
            currentMap.statusListener = statusListener;
            registerMap(filename, currentMap);
            startLoader(filename);
        }
        else
        {
            map.removalListener = deleteCallback;
            map.statusListener = statusListener;
            // Merging happens only when start is true and the registered map differs from
            // currentMap. currentMap's items are then merged into the registered map, which
            // becomes current.
            if(start && currentMap != null && map != currentMap)
            {
                // merge the previous map into the registered one
                map.merge(currentMap);
            }
            currentMap = map;
        }
        currentFilename = filename;
    }

    /**
     * returns if the proposed file was merged
     */
    private boolean mergeSavedFile(String filename)
    {
        // Returns false for an empty name, for the current name (no self-merge) and when no map is
        // registered under the name.
        if(
                filename == null || filename.length() == 0 ||
                        filename.equals(currentFilename)
        )
        {
            return false;
        }

        // Expects the map the preload loader registered under filename.
        AudioCacheMap map = getMap(filename);
        if(map == null)
        {
            return false;
        }

        if(map != null)
        {
            map.removalListener = deleteCallback;
            map.statusListener = statusListener;
            if(map != currentMap && currentMap != null)
            {
                map.merge(currentMap);
            }
            // The merged map is re-registered under currentFilename. For example, with current
            // file "a" and preloaded "b", the registry ends with a pointing to the merged map and
            // b removed.
            currentMap = map;
            registerMap(currentFilename, currentMap);
        }

        // getFileStreamPath resolves the name inside the app's private files directory, where the
        // old cache file sits.
        File file = getFileStreamPath(filename);
        final String path = file.getAbsolutePath();
        if(file.exists())
        {
            // Asynchronously delete the old file; the result is ignored
            FileDeleteTask task = new FileDeleteTask(
                    new FileDeleteTask.ResultCallback() {
                        @Override
                        public void onResult(boolean success)
                        {
                        }
                    }
            );

            task.execute(path);
        }
        // Flagging the name as not found keeps a later preload of the same name from loading the
        // deleted file.
        setNotFound(this, filename);
        if(
                filename != null && filename.length() > 0 && cacheMaps != null
        )
        {
            // Drops the old name from the registry, so getMap(filename) now returns null.
            cacheMaps.remove(filename);
        }
        return true;
    }

    /**
     * Whether a download for the key was requested and has not finished yet.
     */
    final boolean isPending(String key)
    {
        // Null-safe for both the set and the key; a null key is never pending.
        return pendingDownloads != null && key != null &&
                pendingDownloads.contains(key);
    }

    private void markPending(String key)
    {
        if(pendingDownloads == null)
        {
            // ArraySet is created lazily; it is a compact set suited to the few downloads that run
            // at once.
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    //
    // Cache access methods
    //
    @Override
    public final int getProgress(String key)
    {
        if(currentMap != null)
        {
            // Returns -1 when no map exists; otherwise the value comes from currentMap.
            return currentMap.getProgress(key);
        }
        return -1;
    }

    public final void setProgress(String key, int bytes)
    {
        if(currentMap != null)
        {
            currentMap.setProgress(key, bytes);
        }
    }

    public final void setProgressWithStatus(
            String key, int bytes, CacheItem.CacheState status
    )
    {
        if(currentMap != null)
        {
            // Sets progress and status in one call on the map.
            currentMap.setProgress(key, bytes, status);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState status)
    {
        if(currentMap != null)
        {
            currentMap.setStatus(key, status);
        }
    }

    public final boolean download(String key, boolean autoplay)
    {
        // A plain download request: never overwrites and sends no autoplay intent.
        return downloadFile(key, false, autoplay, null);
    }

    @Override
    public final CacheItem.CacheState getStatus(String key)
    {
        if(currentMap != null)
        {
            return currentMap.getStatus(key);
        }
        // NONE stands for an unknown state when no map exists.
        return CacheItem.CacheState.NONE;
    }

    public final String getCurrentPath()
    {
        if(currentMap != null)
        {
            // The directory of the current map; "" when no map exists.
            return currentMap.getDirectory();
        }
        return "";
    }

    /** A path relative to the cache directory made absolute; an absolute path is returned as is. */
    public final String getFullPath(String path)
    {
        // For example, "ep.mp3" with cache directory "/data/cache" gives "/data/cache/ep.mp3",
        // while "/sdcard/ep.mp3" comes back unchanged.
        return new File(path).isAbsolute() ? path : new File(currentMap.getDirectory(), path).getPath();
    }

    public final void setKeep(String key, boolean keep)
    {
        if(currentMap != null)
        {
            // keep is stored as the map's downloaded flag, so isDownloaded reports it afterwards.
            currentMap.setDownloaded(key, keep);
        }
    }

    public final void preload(String filename)
    {
        // The flag written by setNotFound skips names already known to be missing. The current
        // file is never preloaded, because mergeSavedFile would refuse it anyway.
        if(filename.length() > 0)
        {
            boolean notFound = false;
            SharedPreferences pref = getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if(pref != null)
            {
                notFound = pref.getBoolean("notfound_" + filename, false);
            }
            if(!notFound && !filename.equals(currentFilename))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("cloud.torviria.younessouilas.extra.FILENAME", filename);
                // Started directly, not through startLoader, so loaderFilename is not set.
                // MERGE_AND_DELETE sends the result to mergeSavedFile instead of switching files.
                intent.putExtra("cloud.torviria.younessouilas.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Makes the given cache file the current one, saving the previous one first.
     */
    public final void setCurrentFile(String filename)
    {
        // There are three cases. The same name returns at once. With a named current file, that
        // map is registered and saved under its old name, then switchCache(filename, false) runs
        // without merging. With no current name, switchCache(filename, true) merges the unnamed
        // map into the new file's map.
        if(filename.length() > 0)
        {
            if(currentMap != null)
            {
                if(filename.equals(currentFilename))
                {
                    return;
                }
                if(currentFilename != null && currentFilename.length() > 0)
                {
                    registerMap(currentFilename, currentMap);
                    saveCache(currentFilename);
                }
                else
                {
                    switchCache(filename, true);
                    return;
                }
            }

            // Also reached when currentMap is null, in which case no save happens.
            switchCache(filename, false);
        }
    }

    public final void cancelDownload(String key)
    {
        // Only QUEUED or DOWNLOADING keys are cancelled. The status is not changed here; the
        // downloader's CANCELLED broadcast later sets it and releases the foreground reference.
        if(currentMap != null && key != null && key.length() > 0)
        {
            CacheItem.CacheState status = currentMap.getStatus(key);
            if(
                    status == CacheItem.CacheState.QUEUED ||
                            status == CacheItem.CacheState.DOWNLOADING
            )
            {
                Intent intent = new Intent(
                        "cloud.torviria.younessouilas.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class
                );
                intent.putExtra("cloud.torviria.younessouilas.extra.FROM_URI", key);
                intent.putExtra(
                        "cloud.torviria.younessouilas.extra.TIMESTAMP",
                        System.currentTimeMillis()
                );
                // Tagged like the original download so the downloader can match the cancel to it.
                intent.putExtra("cloud.torviria.younessouilas.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    public final boolean delete(final String key)
    {
        // Returns false when there is nothing downloaded for the key; otherwise true, even though
        // the actual deletion may happen later and fail.
        if(currentMap == null || key == null || key.length() <= 0 ||
                !currentMap.isDownloaded(key))
        {
            return false;
        }
        final String path = currentMap.getLocalPath(key);
        // Avoid asynchronous deletion for empty paths (null or zero length)
        if(path != null && path.length() > 0)
        {
            // If the file still exists, the flags are reset and DELETED is broadcast only once the
            // background delete succeeds. A file already gone resets the flags at once, with no
            // broadcast.
            if(new File(path).exists())
            {
                // Asynchronously delete the old file
                FileDeleteTask task = new FileDeleteTask(
                        new FileDeleteTask.ResultCallback() {
                            @Override
                            public void onResult(boolean success)
                            {
                                // Runs after task.execute returns. On failure the map is left
                                // unchanged, so the key still counts as downloaded.
                                if(success)
                                {
                                    currentMap.setDownloaded(key, false);
                                    currentMap.setStatus(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                }
                                else
                                {
                                    broadcastErrorFor(key,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }
                );

                task.execute(path);
            }
            else
            {
                currentMap.setDownloaded(key, false);
                currentMap.setStatus(key, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    public final CacheItem getItem(String key)
    {
        if(currentMap != null)
        {
            return currentMap.getItem(key);
        }
        // An empty item, not null, so callers need no null check.
        return CacheItem.empty();
    }

    public final boolean isCached(String key)
    {
        if(currentMap != null)
        {
            // Reports whether the key is in the map at all, downloaded or not.
            return currentMap.contains(key);
        }
        return false;
    }

    public final boolean isDownloaded(String key)
    {
        if(currentMap != null)
        {
            return currentMap.isDownloaded(key);
        }
        return false;
    }

    public final String getLocalPath(String key)
    {
        if(currentMap != null)
        {
            return currentMap.getLocalPath(key);
        }
        return "";
    }

    public final String getFileKey(String key)
    {
        if(currentMap != null)
        {
            return currentMap.getFileKey(key);
        }
        return "";
    }

    /**
     * Returns null for an empty name or before the first registration has created the registry.
     */
    public static AudioCacheMap getMap(String filename)
    {
        if(
                filename != null && filename.length() > 0 &&
                        cacheMaps != null
        )
        {
            return cacheMaps.get(filename);
        }
        else
        {
            return null;
        }
    }

    private void saveIfChanged()
    {
        // Saves under currentFilename; when that is empty, startSaver ignores the request.
        if(hasPendingChanges())
        {
            this.startSaver(currentFilename, currentMap);
        }
    }

    //
    // BroadcastReceivers
    //
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Results for any name other than savingFilename are ignored, so a stale result cannot
         * clear a newer save.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(
                    "cloud.torviria.younessouilas.AudioCacheSaver.broadcast.SAVED"
                            .equals(action)
            )
            {
                String filename = intent.getStringExtra(
                        "cloud.torviria.younessouilas.extra.FILENAME"
                );
                if(filename != null && filename.equals(savingFilename))
                {
                    // Only a successful save moves lastSaveTime forward; from here
                    // hasPendingChanges is false until the next status change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent outIntent = new Intent();
                    outIntent.setAction(
                            "cloud.torviria.younessouilas.AudioCache.broadcast.SAVED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("cloud.torviria.younessouilas.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(outIntent);
                    // savingFilename is cleared before any queued load starts, so a new save
                    // request is accepted again.
                    savingFilename = "";
                    // loads next
                    if(queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if(
                    "cloud.torviria.younessouilas.AudioCacheSaver.broadcast.CANCELLED"
                            .equals(action)
            )
            {
                String filename = intent.getStringExtra(
                        "cloud.torviria.younessouilas.extra.FILENAME"
                );
                if(filename != null && filename.equals(savingFilename))
                {
                    // A cancelled save leaves the changes pending but still frees the saver and
                    // starts any queued load.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // loads next
                    if(queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if(
                    "cloud.torviria.younessouilas.AudioCacheSaver.broadcast.ERROR"
                            .equals(action)
            )
            {
                String filename = intent.getStringExtra(
                        "cloud.torviria.younessouilas.extra.FILENAME"
                );
                if(filename != null && filename.equals(savingFilename))
                {
                    // An error leaves the changes pending, broadcasts an error with an empty FILE,
                    // and frees the saver for the queued load.
                    broadcastError();
                    savingFilename = "";
                    // loads next
                    if(queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * A LOADED result either completes a preload merge or completes a normal load of the
         * current file.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(
                    "cloud.torviria.younessouilas.AudioCacheLoader.broadcast.LOADED"
                            .equals(action)
            )
            {
                String filename = intent.getStringExtra(
                        "cloud.torviria.younessouilas.extra.FILENAME"
                );
                if(filename == null || filename.length() <= 0)
                {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "cloud.torviria.younessouilas.extra.MERGE_AND_DELETE", false
                );
                if(mergeAndDelete)
                {
                    // Only a merge that happened marks a change, so the merged state is saved
                    // later; a refused merge sends no LOADED.
                    if(mergeSavedFile(filename))
                    {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else
                {
                    // A load for a file that is no longer current is ignored.
                    if(filename.equals(currentFilename))
                    {
                        // With start true, items gathered in the current map are merged into the
                        // loaded map before it becomes current.
                        switchCache(filename, true);
                        if(filename.equals(queuedFilename))
                        {
                            queuedFilename = "";
                        }
                        // Marking a change makes the next saveIfChanged write the loaded and
                        // merged state back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loaderFilename = "";
                    }
                }
            }
            else if(
                    "cloud.torviria.younessouilas.AudioCacheLoader.broadcast.CANCELLED"
                            .equals(action)
            )
            {
                String filename = intent.getStringExtra(
                        "cloud.torviria.younessouilas.extra.FILENAME"
                );
                // A cancelled load only counts when it is the load running for loaderFilename; a
                // cancelled preload matches only if the same name is also being loaded.
                if(filename != null && filename.equals(loaderFilename))
                {
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
            }
            else if(
                    "cloud.torviria.younessouilas.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                            .equals(action)
            )
            {
                String filename = intent.getStringExtra(
                        "cloud.torviria.younessouilas.extra.FILENAME"
                );
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "cloud.torviria.younessouilas.extra.MERGE_AND_DELETE", false
                );
                // A preload that finds no file is only flagged in the preferences, with no error
                // broadcast, so preload skips that name from then on.
                if(mergeAndDelete)
                {
                    setNotFound(AudioCacheService.this, filename);
                    return;
                }
                if(filename != null && filename.equals(loaderFilename))
                {
                    broadcastError();
                    loaderFilename = "";
                }
            }
            else if(
                    "cloud.torviria.younessouilas.AudioCacheLoader.broadcast.ERROR"
                            .equals(action)
            )
            {
                String filename = intent.getStringExtra(
                        "cloud.torviria.younessouilas.extra.FILENAME"
                );
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "cloud.torviria.younessouilas.extra.MERGE_AND_DELETE", false
                );
                // A failed preload is dropped without a broadcast, and the name is not flagged, so
                // a later preload tries again.
                if(mergeAndDelete)
                {
                    return;
                }
                if(
                        filename != null && filename.equals(loaderFilename)
                )
                {
                    broadcastError();
                    loaderFilename = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Handles the results of AudioCacheUpdater, which receives finished downloads tagged with
         * another cache file.
         */
        @Override
        public void onReceive(Context context, Intent inIntent)
        {
            String action = inIntent.getAction();
            if(
                    "cloud.torviria.younessouilas.AudioCacheUpdater.broadcast.SAVED"
                            .equals(action)
            )
            {
                String key = inIntent.getStringExtra(
                        "cloud.torviria.younessouilas.extra.KEY"
                );
                if(key != null && key.length() > 0)
                {
                    String path = inIntent.getStringExtra(
                            "cloud.torviria.younessouilas.extra.PATH");
                    boolean autoplay = inIntent.getBooleanExtra(
                            "cloud.torviria.younessouilas.extra.AUTOPLAY", false);
                    // An autoplay PendingIntent that was cancelled throws CanceledException, which
                    // is ignored here because its target no longer exists.
                    if(autoplay)
                    {
                        PendingIntent pendingIntent = inIntent.getParcelableExtra(
                                "cloud.torviria.younessouilas.extra.AUTOPLAY_INTENT");
                        if(pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch(PendingIntent.CanceledException exception)
                            {
                            }
                        }
                    }

                    // Only a pending key releases a foreground reference. A key that is not
                    // pending still gets the DOWNLOADED broadcast but leaves the count untouched.
                    if(isPending(key))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        // At zero the count is clamped, unsaved changes are saved and the
                        // notification is removed along with the foreground state.
                        --foregroundCount;
                        if(foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if(
                    "cloud.torviria.younessouilas.AudioCacheUpdater.broadcast.CANCELLED"
                            .equals(action)
            )
            {
                String key = inIntent.getStringExtra(
                        "cloud.torviria.younessouilas.extra.KEY"
                );
                // Cancelled or failed updater runs only release the pending entry and the
                // foreground reference; no AudioCache broadcast is sent.
                if(key != null && key.length() > 0 && isPending(key))
                {
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    --foregroundCount;
                    if(foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if(
                    "cloud.torviria.younessouilas.AudioCacheUpdater.broadcast.ERROR"
                            .equals(action)
            )
            {
                String key = inIntent.getStringExtra(
                        "cloud.torviria.younessouilas.extra.KEY"
                );
                if(key != null && key.length() > 0 && isPending(key))
                {
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    --foregroundCount;
                    if(foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Updates the cache state from the FileDownloader broadcasts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Each branch first checks that the key is non-empty and belongs here. A result belongs
         * when fileMatches is true or the key is already in currentMap; anything else is ignored.
         */
        @Override
        public void onReceive(Context context, Intent inIntent)
        {
            String action = inIntent.getAction();
            String filename = inIntent.getStringExtra(
                    "cloud.torviria.younessouilas.extra.AUDIO_CACHE_FILENAME"
            );
            // True only when the download was tagged with the cache file that is current now; a
            // download tagged before a file switch no longer matches.
            boolean fileMatches = filename != null && filename.equals(AudioCacheService.this.currentFilename);
            if(
                    "cloud.torviria.younessouilas.FileDownloader.broadcast.DOWNLOADING"
                            .equals(action)
            )
            {
                String key = inIntent.getStringExtra(
                        "cloud.torviria.younessouilas.extra.FROM_URI"
                );
                if(key == null || key.length() <= 0)
                {
                    // ignore
                }
                else if(!fileMatches && !currentMap.contains(key))
                {
                    // ignore files out of range
                }
                else
                {
                    String path = inIntent.getStringExtra(
                            "cloud.torviria.younessouilas.extra.TO_PATH"
                    );
                    // Marking the key pending here also covers downloads that were not queued
                    // through downloadFile. Those did not raise foregroundCount, so the clamp to
                    // zero below keeps their release from driving it negative.
                    currentMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    markPending(key);
                    Intent outIntent = new Intent();
                    outIntent.setAction(
                            "cloud.torviria.younessouilas.AudioCache.broadcast.DOWNLOADING");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("cloud.torviria.younessouilas.extra.FROM_URI", key);
                    outIntent.putExtra("cloud.torviria.younessouilas.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(outIntent);
                }
            }

            if(
                    "cloud.torviria.younessouilas.FileDownloader.broadcast.DOWNLOADED"
                            .equals(action)
            )
            {
                String key = inIntent.getStringExtra(
                        "cloud.torviria.younessouilas.extra.FROM_URI"
                );
                if(key == null || key.length() <= 0)
                {
                    // ignore
                }
                else
                {
                    if(!fileMatches && !currentMap.contains(key))
                    {
                        // ignore files out of range
                    }
                    else
                    {
                        String path = inIntent.getStringExtra(
                                "cloud.torviria.younessouilas.extra.TO_PATH"
                        );
                        // The downloaded flag is set before the status, so listeners that see
                        // DOWNLOADED find the flag already true.
                        currentMap.setDownloaded(key, true);
                        currentMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = inIntent.getBooleanExtra(
                                "cloud.torviria.younessouilas.extra.AUTOPLAY", false
                        );
                        if(autoplay)
                        {
                            PendingIntent pendingIntent = inIntent.getParcelableExtra(
                                    "cloud.torviria.younessouilas.extra.AUTOPLAY_INTENT");
                            if(pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch(PendingIntent.CanceledException exception)
                                {
                                }
                            }
                        }

                        // releasesForeground must be computed before the key is removed from
                        // pendingDownloads, because isPending returns false once it is gone and
                        // the foreground count would then never be decremented for this download.
                        boolean releasesForeground = fileMatches || isPending(key);
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        // Sent after the pending entry is removed, so a receiver that reacts to
                        // this broadcast with isPending sees the download as finished.
                        broadcastDownloaded(key, path);
                        // decrement foreground count
                        if(releasesForeground)
                        {
                            --foregroundCount;
                            if(foregroundCount <= 0)
                            {
                                // Clamping to zero covers releases for keys that never raised the
                                // count, such as those only marked by a DOWNLOADING broadcast.
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // add to updater
                    if(!fileMatches)
                    {
                        String path = inIntent.getStringExtra(
                                "cloud.torviria.younessouilas.extra.TO_PATH"
                        );
                        if(
                                filename == null || filename.isEmpty() || key == null ||
                                        key.isEmpty() || path == null || path.isEmpty()
                        )
                        {
                            // does not have required data, ignore
                        }
                        else
                        {
                            Intent outIntent = new Intent(
                                    "cloud.torviria.younessouilas.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            if(inIntent != null)
                            {
                                // The downloader's extras are copied, including AUTOPLAY and
                                // AUTOPLAY_INTENT, so the updater's SAVED broadcast can still
                                // trigger playback; the name, key and path are then set
                                // explicitly.
                                outIntent.putExtras(inIntent.getExtras());
                            }
                            outIntent.putExtra(
                                    "cloud.torviria.younessouilas.extra.AUDIO_CACHE_FILENAME",
                                    filename
                            );
                            outIntent.putExtra(
                                    "cloud.torviria.younessouilas.extra.KEY",
                                    key
                            );
                            outIntent.putExtra(
                                    "cloud.torviria.younessouilas.extra.PATH",
                                    path
                            );
                            // Started as a foreground service, so it must call startForeground
                            // soon after it starts on Android O and later.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, outIntent);
                        }
                    }
                }
            }
            else if(
                    "cloud.torviria.younessouilas.FileDownloader.broadcast.PROGRESS"
                            .equals(action)
            )
            {
                String key = inIntent.getStringExtra(
                        "cloud.torviria.younessouilas.extra.FROM_URI"
                );
                if(key == null || key.length() <= 0)
                {
                    // ignore
                }
                else if(!fileMatches && !currentMap.contains(key))
                {
                    // ignore files out of range
                }
                else
                {
                    // Missing byte counts default to 0. For example, 1250000 of 5000000 bytes
                    // shows the bar a quarter full.
                    long bytesSoFar = inIntent.getLongExtra(
                            "cloud.torviria.younessouilas.extra.PROGRESS_BYTES", 0
                    );
                    long bytesTotal = inIntent.getLongExtra(
                            "cloud.torviria.younessouilas.extra.TOTAL_BYTES", 0
                    );
                    String path = inIntent.getStringExtra(
                            "cloud.torviria.younessouilas.extra.TO_PATH"
                    );
                    String fileName = path != null ? getFileName(path) : "";
                    Notification notification =
                            getNotificationBuilder().setContentText(fileName)
                                    .setProgress(
                                            (int) bytesTotal, (int) bytesSoFar, false
                                    ).build();
                    // Uses the same id as startForeground, so the progress replaces the content of
                    // the foreground notification in place.
                    notificationManager.notify(
                            R.id.audio_download_notification, notification);
                }
            }

            if(
                    "cloud.torviria.younessouilas.FileDownloader.broadcast.CANCELLED"
                            .equals(action)
            )
            {
                String key = inIntent.getStringExtra(
                        "cloud.torviria.younessouilas.extra.FROM_URI"
                );
                if(key == null || key.length() <= 0)
                {
                    // ignore
                }
                else if(!fileMatches && !currentMap.contains(key))
                {
                    // ignore files out of range
                }
                else
                {
                    // The CANCELLED status reaches listeners through the status listener; no
                    // separate AudioCache broadcast is sent for a cancel.
                    currentMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                    // As in the DOWNLOADED branch, this is decided before the key leaves
                    // pendingDownloads.
                    boolean releasesForeground = fileMatches || isPending(key);
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    if(releasesForeground)
                    {
                        --foregroundCount;
                        if(foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if(
                    "cloud.torviria.younessouilas.FileDownloader.broadcast.ERROR"
                            .equals(action)
            )
            {
                String key = inIntent.getStringExtra(
                        "cloud.torviria.younessouilas.extra.FROM_URI"
                );
                if(key == null || key.length() <= 0)
                {
                    return;
                }
                // Unlike the branches above, the error branch leaves with return, so nothing below
                // runs for ignored keys.
                if(!fileMatches && !currentMap.contains(key))
                {
                    // ignore files from foreign cache collections
                    return;
                }
                // The ERROR status is set before the broadcast, so receivers that query getStatus
                // already see it.
                currentMap.setStatus(key, CacheItem.CacheState.ERROR);
                String errorMessage = inIntent.getStringExtra(
                        "cloud.torviria.younessouilas.extra.ERROR_MESSAGE"
                );
                // A non-empty message is sent in the ERROR_MESSAGE extra with the episode's
                // FROM_URI; otherwise broadcastError sends an empty FILE.
                if(errorMessage != null && errorMessage.length() > 0)
                {
                    Intent outIntent = new Intent();
                    outIntent.setAction(
                            "cloud.torviria.younessouilas.AudioCache.broadcast.ERROR");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra(
                            "cloud.torviria.younessouilas.extra.ERROR_MESSAGE", errorMessage
                    );
                    outIntent.putExtra("cloud.torviria.younessouilas.extra.FROM_URI", key);
                    broadcastManager.sendBroadcast(outIntent);
                }
                else
                {
                    broadcastError();
                }

                // Decided before removal, as in the other outcome branches, so the download's
                // foreground reference is released exactly once here.
                boolean releasesForeground = fileMatches || isPending(key);
                if(pendingDownloads != null)
                {
                    pendingDownloads.remove(key);
                    if(pendingDownloads.isEmpty())
                    {
                        pendingDownloads = null;
                    }
                }
                // decrement foreground count
                if(releasesForeground)
                {
                    --foregroundCount;
                    if(foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
