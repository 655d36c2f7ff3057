/*
 * An Android activity that lists podcast episodes in a RecyclerView, plays them through a bound
 * AudioService, and downloads or caches them through a bound AudioCacheService. onCreate either
 * builds the playlist directly from four string-array resources or asks
 * Podcast26035_PlaylistManager to load or expand a saved JSON copy. Those results come back as
 * local broadcasts to PlaylistManagerReceiver, which installs the playlist, reconciles it with the
 * service's list and refreshes the adapter. onStart binds both services and registers four
 * receivers, and onStop saves, unbinds and unregisters them, so the service fields are meant to be
 * non-null only between those calls. Row context menus, toolbar buttons and options items become
 * intents or direct calls to the two services. CacheRefreshTask reconciles cache entries with
 * storage and player state on a background thread.
 */
package cloud.torviria.younessouilas;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Serves as the click listener for the player control buttons, and as the adapter's listener for
 * opening an episode and filling a row's context menu. The adapter is built with this activity as
 * context and as both listeners in refreshAdapter.
 */
public class Podcast26035 extends AndromoActivity implements View.OnClickListener, EpisodeAdapter.OnEpisodeClickListener, EpisodeAdapter.EpisodeContextMenuListener {

    /**
     * Context-menu group ids: onContextItemSelected dispatches on the group id and reads the item
     * id as the playlist position of the row that was long-pressed.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog. DIALOG_PROGRESS spins while metadata loads and is then replaced by
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * 1000 ms × 60 × 60 × 24 = 86,400,000 ms, one day; this is the maximum age passed with the
     * manager's LOAD request from onCreate and onRestart.
     */
    private static final long MAXIMUM_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    /**
     * Aliases of the RingtoneManager types. Request codes 1, 2 and 3 in
     * requestStorageAndSetRingtone and onRequestPermissionsResult map onto these three in that
     * order.
     */
    private static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private static final int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private static final int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheRefreshTask cacheRefreshTask;
    /**
     * -1 means no ringtone request is outstanding; otherwise holds request code 1, 2 or 3 across
     * the asynchronous settings screen and permission prompt. pendingPermissionTrack holds the row
     * position that goes with it.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * The inflated track-info layout; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * The track-info texts and scroll offset are written to the saved state and read back in
     * onCreate, so an open dialog is refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose metadata is being loaded while DIALOG_PROGRESS shows; it is saved as a
     * Parcelable, so recreation restarts the load.
     */
    AudioItem pendingItem;
    MetadataLoadTask metadataTask;
    /**
     * Compared with a live stream's uri in isNewHtml to decide whether stream statistics must be
     * fetched; volatile because metadata callbacks may run off the main thread.
     */
    volatile String lastHtml;

    /**
     * Filled from PodcastPreferences on every onStart.
     */
    private PlayMode playbackSource = PlayMode.STREAM;
    private Playlist playlist;
    private AudioCacheManager cacheSource;
    private boolean playlistExpandable;
    /**
     * Auto-play requests waiting until both the playlist and the audio service exist. Whichever of
     * refreshAdapter or onServiceConnected sees both first consumes them; a track index of -1
     * means none was requested.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrack = -1;
    private int toolbarSwatch;
    private boolean configChanging;
    private int defaultMaskA = 0xDFFFFFFF;
    private int defaultMaskB = 0xDFFFFFFF;
    private MenuItem refreshMenuItem;
    /**
     * serviceBinding becomes true when bindService is called and is cleared only in onStop.
     * Together with serviceBound it keeps onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false, serviceBinding = false;
    private boolean cacheBound, cacheBinding;
    int accentColor = -1;
    /**
     * canSetRingtone, canSetNotification and canSetAlarm gate the three ringtone menu groups in
     * onContextItemSelected; shareEnabled gates the row share entry and its action.
     */
    private boolean canSetRingtone = false, canSetNotification = false, canSetAlarm = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean blinkOn = false;
    /**
     * Static, so it applies to every instance; it gates the download entries in
     * populateContextMenu.
     */
    static private boolean downloadEnabled = true;
    /**
     * Shared across instances; isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    /**
     * refreshing asks for the refresh spinner to start once the refresh menu item exists.
     * needRefresh decides whether that menu item is shown at all. Both survive recreation through
     * the saved state.
     */
    private boolean refreshing, needRefresh;
    boolean showingTrackInfo;
    /**
     * Last status or error text, kept so that it can be restored into the title view after
     * recreation.
     */
    private String statusText;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * One toast reused by setRepeatMode and setShuffleMode, so quick taps replace its text instead
     * of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Created while the activity is constructed on the main thread; the metadata callbacks post
     * their dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Receives the AudioService once bound and merges this screen's playlist with whatever the
     * service is already playing.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service in its serviceReference; get() may yield null, which
            // the check below handles.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist audioServiceList = audioService.getPlaylist();
                // If the service already has a non-empty list that is the same playlist, this
                // activity adopts the service's object so that both share the current index and
                // player state. If the service has some other list, it is left playing and this
                // screen keeps its own.
                if (audioServiceList != null && audioServiceList.size() != 0) {
                    if (playlist.isSamePlaylist(audioServiceList)) {
                        playlist = audioServiceList;
                        // Player type 2 is set on every path where this activity hands the service
                        // a playlist or a play intent.
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(isCacheEnabled());
                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServiceList);
                        }
                    }
                } else {
                    // With no list, or an empty list, in the service, this screen's playlist
                    // becomes the service's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(isCacheEnabled());
                }

                // Rerun now, because the task's playing and paused reconciliation needs the audio
                // service.
                refreshCacheStatus();

                // An explicit track from the launching intent wins over pendingAutoPlay, which
                // plays row 0. Both are cleared so that refreshAdapter does not start the same
                // track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Rebuilds the options menu so that goto_current_track can become visible now that the
            // service state is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; onStop still unbinds because serviceBinding stays
            // true.
            serviceBound = false;
        }
    };

    private AudioService audioService;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Receives the AudioCacheService, selects its cache files and hands it to the adapter
            // so the rows can show download states.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected first and the per-screen file is preloaded;
            // onStart repeats both calls when the service is already bound.
            // AudioCacheServiceReceiver refreshes on a LOADED broadcast for either name.
            cacheService.setCurrentFile("audio_cache.dat");

            cacheService.preload("Podcast26035_cache.dat");

            // Caching is switched on in the audio service only when the service is playing this
            // screen's list.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }

            // The adapter may already exist from onCreate, with a null cache manager, so the
            // manager is attached here.
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(cacheService);
            }

            refreshCacheStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Binding has dropped: the cache flag is cleared and the adapter below stops using the
            // cache manager.
            cacheBound = false;
            cacheSource = null;

            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(null);
            }
        }
    };

    // Toggles the current time label so it blinks
    private BlinkController blinkTicker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each run shows the label if blinkOn is set and hides it otherwise, then flips
                // the flag, so successive ticks alternate visible and invisible.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the service's playback position into the seek bar and time label. While the service
     * is playing it reschedules itself one second later on the seek bar's queue, so the updates
     * stop on their own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 from the service is still set on the bar, but the label
                    // reads "0:00" instead of a formatted time.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Nothing is done unless both the service and the seek bar exist, and the
                    // repost happens only while playing.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
            }
        }
    };

    /**
     * Wraps the play intent for the audio service. With flags 0, Android hands back an existing
     * PendingIntent when the request code and intent match, without its new extras, so callers
     * pass a fresh code from UniqueIds.next().
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                                 String trackTitle, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds an explicit PLAY intent for AudioService that carries the track index, player type,
     * playlist id, the playlist manager's prefix and an optional title.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent intent = new Intent("cloud.torviria.younessouilas.audio.action.PLAY", null, context, AudioService.class);

        intent.putExtra("cloud.torviria.younessouilas.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("cloud.torviria.younessouilas.extra.PLAYER_TYPE", 2);

        // The playlist id is added only when a playlist is given; the service then receives the
        // index without a list id.
        if (playlist != null) {
            intent.putExtra("cloud.torviria.younessouilas.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("cloud.torviria.younessouilas.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast26035_PlaylistManager.getPrefix());

        // An empty or null title is left out rather than sent as an empty extra.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("cloud.torviria.younessouilas.extra.TITLE", trackTitle);
        }

        // A second PendingIntent, for the manager's load of Podcast26035_playlist.json, travels
        // inside the play intent under PLAYLIST_LOAD_INTENT, each with its own request code.
        Intent loadPlaylistIntent = Podcast26035_PlaylistManager.createLoadIntent(context, "Podcast26035_playlist.json");
        intent.putExtra("cloud.torviria.younessouilas.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, UniqueIds.next(), loadPlaylistIntent, 0));

        return intent;
    }

    /**
     * Builds the share text "title (artist, album, date) uri", wrapped in the listening_to string.
     * For example, title "Ep 1" with artist "A", no album and a year gives "Ep 1 (A, <short date>)
     * <uri>"; with none of the three it is "Ep 1 <uri>".
     */
    private String describeItem(AudioItem item) {
        String result = "";

        // A null item, or one with neither a title nor a uri, leaves result empty, and the
        // listening_to text is then formatted with "".
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String author = item.artist, album = item.album, year = item.year;
                boolean hasAuthor = author != null && author.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only if at least one of artist, album or year is
                // non-empty, and the commas go only between parts that exist.
                if (hasAuthor || hasAlbum || hasYear) {
                    text += " (";

                    if (hasAuthor) {
                        text += author;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            // The year text is parsed by DateParser and shown as an abbreviated
                            // date in the device's date format rather than as raw text.
                            Date date = DateParser.parse(year);
                            text += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            text += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        text += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    text += ")";
                }

                if (text.length() > 0) {
                    text += " ";
                }

                // The uri is always appended after the titled part, separated by one space.
                result = text + item.uri;
            } else {
                // Without a title only the uri is used, and only when it is non-empty.
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, result);
    }

    /**
     * Second step of setting a ringtone, once write-settings access exists: it makes sure of
     * external-storage write permission and then calls setRingtone. The request code and track are
     * recorded first, because the permission result arrives later in onRequestPermissionsResult.
     */
    private void requestStorageAndSetRingtone(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;

        // When the permission is missing, either a rationale dialog or the system prompt is shown,
        // and the pending fields stay set for the callback.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // The rationale is shown when Android reports that the user declined before; OK then
            // asks for the permission, and Cancel, back or outside touch clear the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case Dialog.BUTTON_POSITIVE:
                                // Uses the stored field, which still equals requestCode unless
                                // another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Podcast26035.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };

                showPermissionRationale(getString(R.string.file_save_permission_request), listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // The request code 1, 2 or 3 is passed through, so onRequestPermissionsResult
                // knows which ringtone type to set.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted: the type is applied at once; any code other than 1, 2 or
            // 3 sets nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RINGTONE_TYPE_ALARM);
                    break;
            }
            // Cleared after running, so a later onActivityResult finds no pending request.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks Podcast26035_PlaylistManager to load the saved playlist JSON with the given maximum
     * age. The answer arrives as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED,
     * which triggers expandPlaylist.
     */
    private void loadPlaylistFromCache(long millisecs) {
        Intent intent = new Intent("cloud.torviria.younessouilas.Podcast26035.PlaylistManager.action.LOAD", null, this,
                Podcast26035_PlaylistManager.class);

        intent.putExtra("cloud.torviria.younessouilas.PlaylistManager.extra.FILENAME", "Podcast26035_playlist.json");
        intent.putExtra("cloud.torviria.younessouilas.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
        this.startService(intent);
    }

    /**
     * Called from metadata callbacks, which may run off the main thread, so the dialog swap is
     * posted to the handler. The task and pending item are cleared first, so that
     * onSaveInstanceState stops saving the item and the progress dialog's cancel listener does
     * nothing.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info is filled, and the scroll
                    // offset is reset so the new dialog opens at the top.
                    removeDialog(DIALOG_PROGRESS);

                    fillTrackInfo(item, stats);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Fills the fields that onPrepareDialog shows; artist, album and year are set to empty, so
     * those rows are hidden for every item.
     */
    private void fillTrackInfo(AudioItem item, StreamStats stats) {
        String shoutcast;
        // Stream statistics are used only when they are non-null and not the same reference as
        // StreamStats.empty().
        if (stats != null && stats != StreamStats.empty()) {
            String sep = System.getProperty("line.separator");
            // With a current song, the title becomes the item title, a blank line, then the song:
            // "Show", line break, line break, "Song".
            trackInfoTitle = stats.getSongTitle().length() > 0 ? (item.title + sep + sep + stats.getSongTitle()) : item.title;

            // Five lines: online or offline from status, current and unique listeners, peak,
            // maximum and bitrate, with no separator after the last line.
            shoutcast = getString(stats.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + sep;
            shoutcast += getString(R.string.metadata_current_listeners,
                    stats.currentListeners, stats.uniqueListeners) + sep;
            shoutcast += getString(R.string.metadata_peak_listeners, stats.peakListeners) + sep;
            shoutcast += getString(R.string.metadata_max_listeners, stats.maxListeners) + sep;
            shoutcast += getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;

        // Resetting these rows stops values from a previously viewed item from reappearing in the
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies a repeat mode to the service and to the local list, stores its name, and optionally
     * toasts a message. A null or empty message shows no toast, which is how the options menu
     * calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Stored under REPEAT_MODE in the app's "SoundBoardActivity" preferences file, not in the
        // activity-private preferences that savePlaybackState uses.
        SharedPreferences prefs = getSharedPreferences("cloud.torviria.younessouilas.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the calling thread and returns once the write is
                // done.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons get the same listener, which tells them apart by whichButton. The cancel
     * listener covers dismissal by back or an outside touch, which fires neither button.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    // Build-time switches
    private static boolean isCacheEnabled() {
        return true;
    }

    /**
     * PlaylistManagerReceiver applies this to every loaded or expanded list, so a list always
     * arrives with repeat OFF whatever it was saved with.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the resolved full path
     * exists as a file; the field is read at call time, even from the background task.
     */
    private boolean isFileCached(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFullPath(path)).exists();
    }

    /**
     * A null uri is never "new"; any other value differs unless it equals the stored lastHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Formats a millisecond position through TimeFormatter for the current-time label.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * The view is looked up lazily and cached; playTrack and onStop clear the cache so that the
     * next call finds the view again.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setStatusText, for the elapsed-time label; nothing happens when the
     * layout has no such view.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * First step of setting a ringtone on Android 6.0 and later, where WRITE_SETTINGS needs the
     * user's approval in system settings. OK opens that screen for this package with request code
     * 50, and onActivityResult continues from there.
     */
    private void requestWriteSettings(final int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:cloud.torviria.younessouilas"));
                                // Request code 50 is the case that onActivityResult checks before
                                // it resumes the storage step.
                                startActivityForResult(intent, 50);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Installs a freshly loaded or expanded playlist in the audio service without losing the
     * service's place. When the service is playing an earlier version of this list, the track it
     * is on is looked up in the new list and made current there.
     */
    private void setPlaylistAfterLoad(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // With no playlist in the service, none of the reconciliation runs and the new list is
            // simply installed below.
            Playlist activePl = audioService.getPlaylist();
            if (activePl != null) {
                Playlist.ensureInitialized();
                Playlist current = playlist;
                // Compared field by field with ObjectUtils.equal, because the local playlist and
                // the service's may be distinct objects that hold the same content.
                boolean playlistsEqual = true;
                // Identity short-circuits the ten-field comparison. A null current playlist counts
                // as different.
                if (current != activePl) {
                    if (current != null) {
                        if (!ObjectUtils.equal(activePl.origin, current.origin) || !ObjectUtils.equal(activePl.id, current.id)
                                || !ObjectUtils.equal(activePl.location, current.location)
                                || !ObjectUtils.equal(activePl.folder, current.folder)
                                || !ObjectUtils.equal(activePl.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(activePl.updated, current.updated)
                                || !ObjectUtils.equal(activePl.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(activePl.description, current.description)
                                || !ObjectUtils.equal(activePl.items, current.items)
                                || !ObjectUtils.equal(activePl.name, current.name)) {
                            playlistsEqual = false;
                        }
                    } else {
                        playlistsEqual = false;
                    }
                }

                // The current-index work runs only when this screen's list differs from the
                // service's; if they are equal, only the player state is copied.
                if (!playlistsEqual) {
                    // The service is playing an unrelated playlist: it is left untouched and the
                    // new list is not installed.
                    if (!activePl.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its row still matches the item the service
                    // reports as current; otherwise the item is searched for.
                    int currentTrack = activePl.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areEqual(activePl.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem targetItem = audioService.getCurrentItem();
                        if (targetItem != null) {
                            // Labelled block: a match breaks out past the reset to -1. For
                            // example, if the playing item moved from row 3 to row 5 in the new
                            // list, i = 5 becomes the current track.
                            matching:
                            {
                                if (newPlaylist.items != null && targetItem != null) {
                                    // Matching uses AudioItem.equals first; if that finds nothing,
                                    // the uri lookup below is tried.
                                    for (int i = 0, j = newPlaylist.items.size(); i < j; i++) {
                                        if (targetItem.equals(newPlaylist.items.get(i))) {
                                            currentTrack = i;
                                            break matching;
                                        }
                                    }
                                }
                                currentTrack = -1;
                            }
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOf(targetItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was loaded.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // Copied whenever the service has a list, so rows show the real playing, paused or
                // stopped state.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // Reached when the service had no list, or after reconciliation; the early return
            // above is the only way to skip it.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(isCacheEnabled());
        }
    }

    /**
     * Plays one row: it makes the row current, hands the list to the service and sends a play
     * intent, resuming from the cache's saved progress when there is one. Nothing is sent unless
     * the adapter has the row and the service is bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        // The item is read through the adapter rather than the playlist, so recyclerView must
        // already exist.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            // The whole list is handed over first, so the service's next and previous work within
            // this screen's playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("cloud.torviria.younessouilas.extra.TRACK_INDEX", trackIndex);
            // A stored progress of 0 or more is sent as SEEK_TO; a negative value, meaning none
            // was saved, is left out.
            if (cacheService != null) {
                int progress = cacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("cloud.torviria.younessouilas.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Cleared so that the next setStatusText looks the view up again.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used for the bind, and
            // onServiceConnected then fires as usual.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order: external storage mounted read-write, a playlist present, a valid row, not
     * a live stream, and a telephony radio for the ringtone type. Each failure shows its own
     * toast; otherwise SetRingtoneService is started with the item, folder and type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        boolean mounted = isStorageMounted();
        if (mounted) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // A live stream has no fixed file that could be copied as a ringtone, so it is
                    // refused with the type name in the message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean phoneService = hasPhoneService();
                        // Only the ringtone type needs a phone radio; notification and alarm
                        // sounds are still allowed on a device without telephony.
                        if (!phoneService && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("cloud.torviria.younessouilas.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("cloud.torviria.younessouilas.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("cloud.torviria.younessouilas.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any type other than the three constants
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RINGTONE_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Asks the playlist manager to rebuild the list from the four track resource arrays and save
     * it to the JSON file afterwards. The result arrives as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("cloud.torviria.younessouilas.Podcast26035.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Podcast26035_PlaylistManager.class);

        // Name, id, source and modes match those used in onCreate, so the expanded list is the
        // same playlist as a directly built one.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Podcast26035/podcast_playlist_0";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = getPlayMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = "cloud.torviria.younessouilas.Podcast26035_Episode";
        // The template playlist is set on the manager before the intent is sent, so it is in place
        // when the manager runs.
        Podcast26035_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("cloud.torviria.younessouilas.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26035_track_files);
        intent.putExtra("cloud.torviria.younessouilas.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26035_track_titles);
        intent.putExtra("cloud.torviria.younessouilas.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26035_track_descriptions);
        intent.putExtra("cloud.torviria.younessouilas.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26035_track_types);
        intent.putExtra("cloud.torviria.younessouilas.PlaylistManager.extra.FILENAME", "Podcast26035_playlist.json");
        // Asks the manager to write the expanded list to Podcast26035_playlist.json, which a later
        // LOAD can read.
        intent.putExtra("cloud.torviria.younessouilas.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        // If the refresh menu item does not exist yet, this only sets refreshing so that
        // onCreateOptionsMenu starts the spinner.
        startRefreshAnimation();
    }

    /**
     * Attaches or updates the adapter for the current playlist, restores the list position, and
     * then consumes any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with the cache service, which may still be null;
        // later calls only swap the playlist and add the cache manager once it exists.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, cacheService));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheManager(cacheService);
                }
            }
        }

        // Runs after every adapter update, so the saved first-visible row is reapplied.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or paused on another list; a
                // list already playing or paused here is not restarted. For example, with
                // autoPlayTrack = 2 and the service paused on this list, nothing plays and the
                // request is dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !active)) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is cleared even when the play was skipped, so a later refresh
                // cannot start it.
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !active)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Applies the mode to the service's playlist and this list's (once bound, the same object).
     * Toasts the message when one is given, in the toast that setRepeatMode reuses.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (audioService != null && audioService.getPlaylist() != null) {
            audioService.getPlaylist().shuffleMode = shuffleMode;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // A null message changes the mode silently; the options-menu items call it that way.
        if (message != null) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Supplies the shuffle mode given to each playlist this activity builds or receives: in
     * onCreate, in expandPlaylist and in both playlist broadcasts.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private void restoreListPosition() {
        // Restore saved position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // listIndex is written by savePlaybackState; when missing it defaults to 0, the top of the
        // list.
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            // Restore list position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, the player state and the current track to the
     * activity-private preferences. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        // Get screen position
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and it is stored as
            // 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            // Save position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    // Player state and track are saved only when a playlist exists; the list
                    // position is saved regardless.
                    if (this.playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and both are the same playlist.
     * AudioServiceReceiver drops broadcasts otherwise, and prev and next choose between the
     * service and local stepping.
     */
    private boolean isCurrentPlaylistActive() {
        boolean result;

        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Below API 23, WRITE_SETTINGS is granted at install time, so the settings screen is never
     * needed there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Each call starts a fresh CacheRefreshTask and keeps only the newest in cacheRefreshTask,
     * which onStop cancels.
     */
    private void refreshCacheStatus() {
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null) {
            cacheRefreshTask.execute();
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, a device with no
     * radio, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager phoneService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phoneService == null || phoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only read-write MEDIA_MOUNTED counts here, because setting a ringtone writes a file;
     * CacheRefreshTask also accepts read-only.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Puts the progress view on the refresh item when the item exists. Otherwise it records
     * refreshing = true, which is saved across recreation and acted on in onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startRefreshAnimationOnLoad;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startRefreshAnimationOnLoad = false;
        } else {
            startRefreshAnimationOnLoad = true;
        }

        // false when the spinner has been applied and true when it is deferred, so the flag means
        // "still to start".
        refreshing = startRefreshAnimationOnLoad;
    }

    /**
     * Removes the spinner, if any, and clears the deferred request, so a later menu creation does
     * not start it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshing = false;
    }

    /**
     * Hands the current list to the manager and asks it to write Podcast26035_playlist.json;
     * called after each successful load and from onStop.
     */
    private void savePlaylist() {
        Intent intent = new Intent("cloud.torviria.younessouilas.Podcast26035.PlaylistManager.action.SAVE", null, this,
                Podcast26035_PlaylistManager.class);
        intent.putExtra("cloud.torviria.younessouilas.PlaylistManager.extra.FILENAME", "Podcast26035_playlist.json");
        Podcast26035_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Opens the episode screen for a row, passing the list through the playlist manager and the
     * row index as TRACK_INDEX; negative positions are ignored.
     */
    @Override
    public void openEpisode(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast26035_Episode.class);
        // CLEAR_TOP reuses an episode screen already in the task instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast26035_PlaylistManager.setCurrentPlaylist(playlist);

        // The launch is wrapped so that ActivityHelper can show an interstitial before the screen
        // opens.
        ActivityHelper.runWithInterstitial(this, new IntentLaunchRunnable(this, intent));
    }

    /**
     * Fills a row's context menu: each entry uses an action group id and the row position as item
     * id. Without a bound cache service, only the share entry can appear.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Two layouts follow: remote items not yet downloaded get download, stream and control
            // entries; local or downloaded items get play controls and delete.
            if (cacheService != null) {
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
                    if (downloadEnabled) {
                        String uri = item.uri;

                        CacheItem.CacheState downloadState;
                        // The assignment inside the condition reads the cache status once.
                        // Downloading is offered unless the item is queued, downloading,
                        // downloaded or playing.
                        boolean canDownload = cacheService != null
                                && (downloadState = cacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;

                        if (canDownload) {
                            // Download-and-play is also hidden while the item is streaming,
                            // leaving only the plain download entry.
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String uri = item.uri;

                    // Cancel appears only while the cache reports the item as downloading.
                    boolean isDownloading = cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    String streamFileName = item.uri;
                    CacheItem.CacheState streamState;
                    // Streaming is refused while the item is streaming, downloading, downloaded or
                    // playing, so an item that is queued or stopped can still be streamed.
                    boolean canStream = cacheService != null
                            && (streamState = cacheService.getStatus(streamFileName)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }

                    // A row counts as playable only when it is the current index of the list the
                    // service is playing.
                    boolean playable = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);

                    if (playable && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears while playing or paused; rewind also needs a position past 0.
                    if (playable && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Uses the playlist's stored playerState rather than asking the service,
                    // because setPlaylistAfterLoad and the shared list object keep it current.
                    boolean playable = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    AudioService.PlayerState playerState = playlist.playerState;

                    // Play is offered unless this exact row is playing. For example, the current
                    // row while paused shows Play and Stop, plus Rewind if its position is past 0.
                    if (!playable || playerState != AudioService.PlayerState.Playing) {
                        menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (playable) {
                        if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing) {
                            menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop is shown for every state other than Stopped, including Preparing.
                        if (playerState != AudioService.PlayerState.Stopped) {
                            menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete applies only to files the cache holds as downloaded.
                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        menu.add(MENU_GROUP_DELETE_FROM_CACHE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added for any valid row, outside the cache-service check.
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26035_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen, request 50: if access is now granted and a request
     * is pending, the storage-permission step continues; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Both fields must be set; a cleared pair means the request was cancelled or
                    // has already finished.
                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                        requestStorageAndSetRingtone(pendingPermissionRequest, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }

        // Every result still reaches the base class, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar buttons. Play, pause and stop go to the service when bound; prev and
     * next use the service only when this list is active, and otherwise move the local index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the list's current index, or 0 without a playlist; unlike playTrack,
                    // no saved seek position is added.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("cloud.torviria.younessouilas.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("cloud.torviria.younessouilas.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When this list is not in the service, the local index moves and the rows are
                // redrawn to show the new current row, with no playback.
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.PlaylistAdvanceMode.MANUAL);
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // A two-way toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL. Without a playlist the current mode is taken as SEQUENTIAL.
                Playlist.ShuffleMode currentMode = playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
                Playlist.ShuffleMode newShuffleMode = (currentMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;

                String message;
                if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    message = this.getString(R.string.audio_shuffle_is_on);
                } else {
                    message = this.getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(newShuffleMode, message);
            } else if (id == R.id.indicator_repeat) {
                // A missing or null repeat mode counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                String message;
                Playlist.RepeatMode newRepeatMode;
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, toasting the new mode each time.
                switch (repeatMode) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = this.getString(R.string.repeating_current_song);
                        setRepeatMode(newRepeatMode, message);
                        break;

                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = this.getString(R.string.repeating_all_songs);
                        setRepeatMode(newRepeatMode, message);
                        break;

                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        message = this.getString(R.string.repeat_is_off);
                        setRepeatMode(newRepeatMode, message);
                        break;
                }
            }
        }
    }

    /**
     * Runs the action for a context-menu entry: the group id picks the action and the item id is
     * the row position. Unknown groups, and item id -1, go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != -1) {
            int groupId = menuItem.getGroupId();

            switch (groupId) {
                case MENU_GROUP_SET_RINGTONE:
                    // The ringtone path checks write-settings access first; the storage permission
                    // is requested only after that, by requestStorageAndSetRingtone.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(1, menuItem.getItemId());
                        } else {
                            requestWriteSettings(1, menuItem.getItemId());
                        }
                    }
                    break;

                case MENU_GROUP_SET_NOTIFICATION:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(2, menuItem.getItemId());
                        } else {
                            requestWriteSettings(2, menuItem.getItemId());
                        }
                    }
                    break;

                case MENU_GROUP_SET_ALARM:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(3, menuItem.getItemId());
                        } else {
                            requestWriteSettings(3, menuItem.getItemId());
                        }
                    }
                    break;

                // Only stores the item and shows the progress dialog; onPrepareDialog starts the
                // actual metadata load.
                case MENU_GROUP_SHOW_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItem.getItemId());
                        if (item != null) {
                            pendingItem = item;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        // Stays null on each error path, so no chooser is launched after an error
                        // toast.
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(menuItem.getItemId());
                            if (item != null) {
                                String text = describeItem(item);
                                // When the item text is empty, the app label (AppInfo.getLabel) is
                                // shared inside listening_to instead.
                                if (text.length() == 0) {
                                    String appName = AppInfo.getLabel(this, accentColor);
                                    text = getString(R.string.listening_to, appName);
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItem.getItemId());
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            // A fresh request code keeps each download's play PendingIntent
                            // distinct from earlier ones.
                            int requestCode = UniqueIds.next();
                            PendingIntent playPendingIntent =
                                    createPlayPendingIntent(this, playlist, menuItem.getItemId(), item.title,
                                            requestCode);
                            if (playPendingIntent != null) {
                                // With the cache service bound it is called directly; otherwise a
                                // DOWNLOAD intent carries the uri, the autoplay flag and the play
                                // PendingIntent to the service.
                                if (cacheService != null) {
                                    cacheService.downloadFile(item.uri, false, true, playPendingIntent);
                                } else {
                                    Intent intent = new Intent("cloud.torviria.younessouilas.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("cloud.torviria.younessouilas.extra.FROM_URI", item.uri);
                                    intent.putExtra("cloud.torviria.younessouilas.extra.AUTOPLAY", true);
                                    intent.putExtra("cloud.torviria.younessouilas.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItem.getItemId());
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false);
                            } else {
                                Intent intent = new Intent("cloud.torviria.younessouilas.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("cloud.torviria.younessouilas.extra.FROM_URI", item.uri);
                                intent.putExtra("cloud.torviria.younessouilas.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(menuItem.getItemId());
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case MENU_GROUP_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItem.getItemId());
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.delete(item.uri);
                            } else {
                                Intent intent = new Intent("cloud.torviria.younessouilas.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("cloud.torviria.younessouilas.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Play and stream both go through playTrack; the menu group only decided which
                // label was shown.
                case MENU_GROUP_PLAY:
                case MENU_GROUP_STREAM:
                    playTrack(menuItem.getItemId());

                    break;

                // Pause and stop act only when the row is the current track of the list the
                // service is playing; other rows are ignored.
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItem.getItemId())) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItem.getItemId())) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Rewind on the playing row seeks the player to 0 and clears its saved cache
                // progress; on any other row only the saved progress is cleared.
                case MENU_GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean isActiveTrack = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItem.getItemId())) {
                            isActiveTrack = true;
                        }

                        if (isActiveTrack) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            // The saved progress is reset too, otherwise playTrack would later
                            // resume from the stored point.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String filename = playlist.getUri(menuItem.getItemId());
                                int seekPosition = 0;
                                cacheService.setProgress(filename, seekPosition);
                            }
                        } else {
                            if (cacheService != null) {
                                String filename = playlist.getUri(menuItem.getItemId());
                                int seekPosition = 0;
                                cacheService.setProgress(filename, seekPosition);
                            } else {
                                // With no cache service there is nothing to reset for a
                                // non-playing row, so the redraw is skipped.
                                return true;
                            }
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Sets up the list view, restores saved dialog and refresh state, reads the auto-play extra,
     * and then obtains a playlist, either directly from resources or through the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts stay inside this process; all four receivers registered in onStart use
        // this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Podcast26035_activity_title);

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; -1 means not yet resolved.
        if (accentColor == -1) {
            accentColor = AppInfo.resolve(this);
        }

        boolean wasShowingTrackInfo;

        // Restores the track-info fields, the refresh flags and the status text saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a metadata load was under way, which counts as showing
            // track info when choosing the playlist's maximum age.
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Written straight to the title view, so an error from before recreation stays
            // visible.
            if (statusText != null) {
                setStatusText(statusText);
            }

            // refreshing is restored here and acted on once the options menu exists.
            this.refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            wasShowingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack from the launching intent; -1, the default, means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Cleared on every create, so only an explicit AutoPlayTrack can start playback from this
        // screen.
        pendingAutoPlay = false;

        // Set up playlist
        boolean loading = Podcast26035_PlaylistManager.isLoadingOrExpanding(this);
        // If the manager is already loading or expanding, no second request is sent; its broadcast
        // will deliver the playlist.
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefresh = true;
                // One day normally; 0 when a track-info dialog was, or is being, shown.
                long maximumAge = !showingTrackInfo && !wasShowingTrackInfo ? MAXIMUM_AGE_MILLISECS : 0;
                loadPlaylistFromCache(maximumAge);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Podcast26035/podcast_playlist_0";

                playlistBuilder.state = Playlist.PlaylistBuilder.BuilderState.INITIAL;
                Resources res = getResources();
                // The four arrays are read in parallel: entry i of each describes the same track.
                String[] filenames = res.getStringArray(R.array.Podcast26035_track_files);
                String[] titles = res.getStringArray(R.array.Podcast26035_track_titles);
                String[] descriptions = res.getStringArray(R.array.Podcast26035_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Podcast26035_track_types);
                playlistBuilder.items = null;

                playlistBuilder.state = Playlist.PlaylistBuilder.BuilderState.INITIAL;

                build:
                {
                    // Items are built only when all four arrays exist and share one length;
                    // otherwise items stays null, but the builder is still marked COMPLETE.
                    if (filenames != null && titles != null && descriptions != null && trackTypes != null &&
                            filenames.length == titles.length && filenames.length == descriptions.length &&
                            filenames.length == trackTypes.length) {
                        playlistBuilder.items = new ArrayList<AudioItem>(filenames.length);
                        for (int i = 0, j = filenames.length; i < j; i++) {
                            // Breaking out of the labelled block skips the timestamp and the
                            // COMPLETE marking below.
                            if (playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.CANCELLED) {
                                break build;
                            }
                            String fullFilename = filenames[i];
                            // Enum valueOf throws IllegalArgumentException for a type name that is
                            // not an AudioItemType constant.
                            AudioItem.AudioItemType audioItemType = AudioItem.AudioItemType.valueOf(trackTypes[i]);

                            AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                            itemBuilder.uri = fullFilename;
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = audioItemType;
                            AudioItem item = itemBuilder.build();

                            playlistBuilder.items.add(item);
                        }
                    }

                    // Timestamp and COMPLETE are set even when the arrays did not line up, so the
                    // empty list is still built.
                    playlistBuilder.timestamp = System.currentTimeMillis();
                    playlistBuilder.state = Playlist.PlaylistBuilder.BuilderState.COMPLETE;
                }

                // The same name, id and source as in expandPlaylist.
                playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
                playlistBuilder.shuffleMode = getPlayMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = "cloud.torviria.younessouilas.Podcast26035_Episode";

                this.playlist = playlistBuilder.build();

                refreshAdapter();
            }
        } else {
            // On a fresh start the expandable flags are computed here; after recreation they were
            // restored from the saved state.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this);
            }
            // While the manager is expanding, the spinner is restarted, or deferred until the menu
            // exists.
            if (Podcast26035_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream, not the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded at creation into displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    private int displayRotation = -1;

    /**
     * Creates the two managed dialogs; their contents are filled later in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so that onPrepareDialog and onSaveInstanceState can reach
                // its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // reshown after recreation.
                                Podcast26035.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Podcast26035.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops a running metadata load and drops
                        // the pending item; with no task, the cancel does nothing more.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu; share becomes a toolbar icon only when shareMenuEnabled, and
     * refresh stays only when needRefresh.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only while refresh is in the menu; startRefreshAnimation relies
        // on it being non-null.
        if (this.needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        ActivityHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any metadata load and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; handled stays false for unknown ids and for repeat items chosen
     * without a playlist, which then go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so restoreListPosition puts the
                // rebuilt list back at the same row.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                // Same test as onPrepareOptionsMenu: the item works only when this list is active
                // and has a current index.
                boolean activeList = false;
                int currentTrack = -1;
                if (playlist != null && audioService != null) {
                    activeList = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentTrack = playlist.getCurrentIndex();
                }

                if (activeList && currentTrack != -1) {
                    // The intent variable declared in the preferences case is in scope for the
                    // whole switch, so it is reassigned here.
                    intent = new Intent(this, Podcast26035_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);
                    Podcast26035_PlaylistManager.setCurrentPlaylist(playlist);
                    this.startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = true;
                break;
            }

            case R.id.repeat_mode_off:
                // The three repeat items need a playlist; without one they fall through to the
                // base class.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.share:
                // The share text prefers the service's now-playing text plus uri, then
                // describeItem on the list's current row, then the app label.
                String message = "";
                if (audioService != null && audioService.isActive()) {
                    String programName = audioService.getNowPlayingText();
                    // The no_track placeholder text is not shared as a programme name.
                    if (programName != null && programName.length() > 0 && !programName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, programName);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service is inactive and the list has a current index.
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = describeItem(currentItem);
                }

                // Any path that produced empty text falls back to listening_to with the app label.
                if (message.length() == 0) {
                    String appName = AppInfo.getLabel(this, accentColor);
                    message = getString(R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                this.startActivity(sendIntent);

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it during a configuration
        // change.
        configChanging = false;
    }

    /**
     * Fills the track-info dialog before each show, and for the progress dialog starts the
     * metadata load that later replaces it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Runs only while showingTrackInfo is set and the layout exists, for example after
                // recreation has restored the fields.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                        this.getString(R.string.track_has_no_title));
                    }

                    // Each of the five sections (artist, album, year, shoutcast, description)
                    // shows its heading, divider and text only when its text is non-empty, and is
                    // otherwise GONE. artist, album and year are always empty after fillTrackInfo.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Only the description section restores the scroll offset, because it
                            // is the long text that can scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so that the scroll runs after layout has measured the new
                                // text; an immediate scrollTo would clamp against the old height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the load for pendingItem. Live streams fetch stream statistics, assets read
            // through a file descriptor, and other items load by uri; each path ends by showing
            // the info or by removing the dialog.
            case DIALOG_PROGRESS:
                if (pendingItem != null) {
                    final AudioItem destinationItem = pendingItem;
                    if (destinationItem.type.isLiveStream()) {
                        // Statistics are fetched only when the stream uri differs from lastHtml;
                        // otherwise the info appears at once with empty statistics.
                        if (isNewHtml(destinationItem.uri)) {
                            pendingItem = destinationItem;
                            StreamMetadataTask streamMetadataTask = new StreamMetadataTask(new MetadataLoadCallback() {
                                @Override
                                public void onSuccess(final StreamStats stats) {
                                    showTrackInfo(destinationItem, stats);
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    showTrackInfo(destinationItem, null);
                                }
                            });
                            metadataTask = streamMetadataTask;
                            streamMetadataTask.execute(destinationItem.uri);
                        } else {
                            showTrackInfo(destinationItem, StreamStats.empty());
                        }
                    } else {
                        // For non-stream items, success shows the info with null statistics, so
                        // only the title and description appear.
                        pendingItem = destinationItem;
                        MetadataLoadCallback callback = new MetadataLoadCallback() {
                            @Override
                            public void onSuccess(final StreamStats stats) {
                                showTrackInfo(destinationItem, null);
                            }

                            // On failure the progress dialog is removed and no info dialog
                            // follows.
                            @Override
                            public void onFailure(Exception e) {
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                        }
                                    });
                                }
                            }
                        };

                        if (destinationItem.isAsset()) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                            metadataTask = assetMetadataTask;

                            try {
                                String filename = destinationItem.uri;
                                String folder = playlist.folder;
                                // An empty or null folder leaves the uri as is; folder "audio" and
                                // uri "ep1.mp3" give "audio/ep1.mp3" inside the assets.
                                filename = folder == null || "".equals(folder) ? filename : folder + "/" + filename;

                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                assetMetadataTask.execute(fd);
                            } catch (IOException exception) {
                                // A missing asset ends like a failed load: the task is dropped and
                                // the progress dialog removed.
                                exception.printStackTrace();

                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                        }
                                    });
                                }
                            }
                        } else {
                            TrackMetadataTask trackMetadataTask = new TrackMetadataTask(callback);
                            metadataTask = trackMetadataTask;
                            trackMetadataTask.execute(destinationItem.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after recreation without one, the progress
                    // dialog is removed on the next loop pass.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Shows goto_current_track only when this list is in the service and has a current index (not
     * -1).
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = true;

        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean activeList = false;
            int currentTrack = -1;
            if (playlist != null && audioService != null) {
                activeList = playlist.isSamePlaylist(audioService.getPlaylist());
                currentTrack = playlist.getCurrentIndex();
            }

            gotoCurrentTrackItem.setVisible(activeList && currentTrack != -1);
        }

        result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Receives the storage-permission answer for request codes 1–3 and sets the matching type on
     * the remembered track; a denial sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RINGTONE_TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RINGTONE_TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RINGTONE_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every code, including the base-class case, so a finished request cannot be
        // resumed by onActivityResult.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For expandable playlists it re-syncs with the manager after the screen returns: EXPANDED
     * triggers a fresh expansion and SAVED reloads the file with the one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ActivityHelper.onActivityRestarted();

            // Other statuses, such as a load still running, send nothing; that load's broadcast
            // will arrive.
            PlaylistLoadStatus result = Podcast26035_PlaylistManager.getStatus(this);
            if (result == PlaylistLoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (result == PlaylistLoadStatus.SAVED) {
                loadPlaylistFromCache(MAXIMUM_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks the activity as being recreated for a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        Object result;

        configChanging = true;
        result = super.onRetainCustomNonConfigurationInstance();

        return result;
    }

    /**
     * Saves the dialog, refresh and status state under the same keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only while a load is outstanding, so onCreate can tell
        // whether to treat track info as showing.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll position is read from the dialog, because trackInfoScrollY is not
        // updated while the user scrolls.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshing);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers four local receivers, each only if not already present;
     * onStop reverses every step.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read again on each start, so a change made in the preferences screen applies on return.
        playbackSource = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound, not started, with a START action; playTrack and the
        // play button start it as well.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("cloud.torviria.younessouilas.audio.action.START", null, this, AudioService.class);
            intent.putExtra("cloud.torviria.younessouilas.extra.PLAYER_TYPE", 2);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("cloud.torviria.younessouilas.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service keeps running after onStop unbinds;
            // Android keeps a started service alive until it is stopped.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Podcast26035_cache.dat");
        }

        // The cache receiver handles status changes, deletions, cache-file loads and errors, and
        // ignores the other actions it subscribes to.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.younessouilas.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("cloud.torviria.younessouilas.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("cloud.torviria.younessouilas.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("cloud.torviria.younessouilas.AudioCache.broadcast.DELETED");
            filter.addAction("cloud.torviria.younessouilas.AudioCache.broadcast.LOADED");
            filter.addAction("cloud.torviria.younessouilas.AudioCache.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.younessouilas.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.younessouilas.broadcast.STATE_CHANGED");
            filter.addAction("cloud.torviria.younessouilas.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("cloud.torviria.younessouilas.broadcast.POSITION_CHANGED");
            filter.addAction("cloud.torviria.younessouilas.broadcast.TRACK_CHANGED");
            filter.addAction("cloud.torviria.younessouilas.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.younessouilas.SetRingtoneService.RINGTONE_SET");
            filter.addAction("cloud.torviria.younessouilas.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Registered each start, so load and expand results sent while the screen was stopped are
        // not received.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.younessouilas.Podcast26035.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("cloud.torviria.younessouilas.Podcast26035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("cloud.torviria.younessouilas.Podcast26035.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("cloud.torviria.younessouilas.Podcast26035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("cloud.torviria.younessouilas.Podcast26035.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Tears down in order: saves the list, cancels the cache task, unbinds the audio service,
     * detaches the cache manager, requests a cache save, unbinds the cache service, unregisters
     * the receivers and drops the views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The list is saved only when it is expandable and the manager is not already saving or
        // expanding, so two writes to the same file are not started.
        if (playlistExpandable && !Podcast26035_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling stops the task's loop between rows.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // A bind still pending is undone as well, so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            this.unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter loses its cache manager before cacheService is cleared below.
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheManager(null);
        }
        // The save is requested while cacheService still holds the bound service, before it is set
        // to null.
        AudioCacheService.requestSave(this, cacheService);

        // A bind still pending is undone too, so the next onStart binds the cache again.
        if (cacheBound || cacheBinding) {
            this.unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        // Each receiver is unregistered and nulled, which lets the null checks in onStart register
        // it again.
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so that setStatusText and progressUpdater find fresh views, or none, after
        // restart.
        trackTitleView = null;
        progressBar = null;

        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch; the previous value is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int secondaryColor) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the screen's layout, audio_main, which holds the recycler and the player controls.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reacts to cache-service broadcasts: status changes redraw rows, a deleted file in this list
     * toasts, a load of either cache file reruns reconciliation, and errors toast their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("cloud.torviria.younessouilas.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("cloud.torviria.younessouilas.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "cloud.torviria.younessouilas.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            } else if ("cloud.torviria.younessouilas.AudioCache.broadcast.DELETED".equals(action)) {
                // Only deletions of uris that are in this playlist produce a toast.
                String uri = intent.getStringExtra("cloud.torviria.younessouilas.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null && playlist.indexOf(uri) != -1) {
                        Toast.makeText(Podcast26035.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("cloud.torviria.younessouilas.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("cloud.torviria.younessouilas.extra.FILENAME");
                // Only the two cache files this screen selects trigger a refresh.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast26035_cache.dat"))) {
                    refreshCacheStatus();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("cloud.torviria.younessouilas.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("cloud.torviria.younessouilas.AudioCache.broadcast.ERROR".equals(action)) {
                // Errors without a message are not shown.
                String message = intent.getStringExtra("cloud.torviria.younessouilas.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast26035.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to audio-service broadcasts only while this list is the one being played, so another
     * screen's playback does not move this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every action is dropped when the service is unbound or plays another list.
            if (!isCurrentPlaylistActive()) {
                return;
            }

            if ("cloud.torviria.younessouilas.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("cloud.torviria.younessouilas.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates the bar and label only when a seek bar exists; a missing position extra
                // reads as 0.
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("cloud.torviria.younessouilas.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                }
            } else if ("cloud.torviria.younessouilas.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("cloud.torviria.younessouilas.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("cloud.torviria.younessouilas.broadcast.ERROR".equals(action)) {
                // Playback errors replace the title text through setStatusText, so they also
                // survive recreation.
                String error = intent.getStringExtra("cloud.torviria.younessouilas.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded list replaces this screen's
     * list and is reconciled with the service; a list that did not load triggers expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("cloud.torviria.younessouilas.Podcast26035.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old local one; an empty service also counts as active.
                boolean activePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                // The manager's current playlist is the list it just loaded; repeat and shuffle
                // are reset to this screen's defaults.
                Playlist newPlaylist = Podcast26035_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconciles with the service first, so the adapter is built with the
                    // carried-over current index and player state.
                    setPlaylistAfterLoad(playlist);

                    refreshAdapter();
                    // The loaded list is saved back at once, storing the defaults just applied.
                    savePlaylist();

                    // Installs the list in the service even when setPlaylistAfterLoad returned
                    // early, as long as the service was empty or on the old version of this list.
                    if (activePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("cloud.torviria.younessouilas.Podcast26035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list: it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("cloud.torviria.younessouilas.Podcast26035.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist expanded successfully

                boolean activePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist newPlaylist = Podcast26035_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistAfterLoad(playlist);

                    refreshAdapter();
                    if (activePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops whether or not a new list arrived.
                stopRefreshAnimation();
            } else if ("cloud.torviria.younessouilas.Podcast26035.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("cloud.torviria.younessouilas.Podcast26035.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusFromIntent = intent.getStringExtra("cloud.torviria.younessouilas.PlaylistManager.extra.STATUS");
                if (statusFromIntent != null) {
                    // Enum valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistLoadStatus constant; only ERROR_EXPANDING is acted on.
                    PlaylistLoadStatus status = PlaylistLoadStatus.valueOf(statusFromIntent);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("cloud.torviria.younessouilas.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("cloud.torviria.younessouilas.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles each row's cache entry with storage, connectivity and the player on a background
     * thread, and returns true when anything changed so that the rows are redrawn.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Object, Boolean> {
        public CacheRefreshTask() {
        }

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean result = false;
            // Taken once: onStop and onDestroy clear the fields while this loop may still run.
            final AudioCacheService cacheService = Podcast26035.this.cacheService;
            final AudioService audioService = Podcast26035.this.audioService;

            // playlist is read from the field on each access; only the two services are captured
            // once.
            if (playlist != null && cacheService != null) {
                AudioItem currentAudioItem;
                String uri;

                boolean mounted = false;
                // Read-only storage counts as mounted here, since this task only checks that files
                // exist.
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    mounted = true;
                }

                // Queued downloads are started only while ConnectivityUtil reports a connection.
                boolean connected = ConnectivityUtil.isConnected();

                if (audioService != null) {
                    // Decides once whether this list is the playing one; the playing, paused and
                    // stopped reconciliation depends on it.
                    boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (activePlaylist) {
                        currentAudioItem = audioService.getCurrentItem();
                    } else {
                        // When another list is playing, the current item is AudioItem.empty(),
                        // which is compared with each row by isSame.
                        currentAudioItem = AudioItem.empty();
                    }

                    boolean changed = false;

                    // Checks isCancelled on each pass, so cancelling in onStop ends the loop
                    // between rows.
                    for (int i = 0, j = playlist.size(); i < j && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            // Rows are matched to the playing item with isSame, not by index.
                            boolean isCurrentItem = item.isSame(currentAudioItem);

                            // Only items the cache service knows about are reconciled; the rest
                            // are skipped.
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A kept entry whose file has gone, or whose storage is unmounted,
                                // loses its keep flag. A DOWNLOADED entry without the flag regains
                                // it if the file exists, or is reset to NONE if not.
                                if (cacheItem.cached) {
                                    if (!(mounted && isFileCached(cacheItem.path))) {
                                        cacheService.setKeep(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (mounted && isFileCached(cacheItem.path)) {
                                        cacheService.setKeep(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Read from the same cacheItem snapshot, so status changes made
                                // just above are not seen by this check.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued remote items that are not live streams start downloading
                                // when online. A playing or streaming entry that is not the
                                // service's current item on this list is marked STOPPED.
                                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!activePlaylist || !isCurrentItem)) {
                                    // Clears a playing or streaming mark left behind after the
                                    // service moved to another item or list.
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The row the service is on gets the live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and nothing when stopped.
                            if (activePlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    // isStreaming decides which of the two playing states is
                                    // recorded for the current row.
                                    CacheItem.CacheState cacheState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                    cacheService.setStatus(uri, cacheState);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                    // true when any row's entry was changed in this pass.
                    result = changed;
                } else {
                    // Without an audio service only the storage checks run; playing states and
                    // queued downloads are left untouched.
                    boolean changed = false;
                    for (int i = 0, j = playlist.size(); i < j && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(mounted && isFileCached(cacheItem.path))) {
                                        cacheService.setKeep(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (mounted && isFileCached(cacheItem.path)) {
                                        cacheService.setKeep(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                    result = changed;
                }
            }

            // false when there is no playlist or cache service.
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Redraws only for a completed run that changed something and while the list view
            // still exists.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
