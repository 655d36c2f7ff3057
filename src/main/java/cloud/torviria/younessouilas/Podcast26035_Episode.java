/*
 * Displays one podcast episode from the playlist that Podcast26035_PlaylistManager holds, and lets
 * the user play, pause, stop, rewind, stream, download, cancel or delete it. onStart fetches the
 * playlist and the track, binds AudioService and AudioCacheService, and registers three local
 * broadcast receivers; onStop undoes all of this. The two ServiceConnection callbacks, the
 * receivers and the menu handlers all work on the shared fields playlist, trackIndex, audioService
 * and audioCacheService, and any of these may be null at a given moment, so most paths check them
 * first. showTrack fills the episode views, and then syncWithService and setupSeekBar bring the
 * buttons, status line and seek bar in line with the player. Cache states reported by
 * AudioCacheService decide the status text and which download actions are offered.
 */
package cloud.torviria.younessouilas;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Shows a single podcast episode with playback and download controls.
 */
public class Podcast26035_Episode extends AndromoActivity {
    /**
     * Cached status view, looked up lazily by setStatus and setStatusMessage. onStop sets it back
     * to null, so the next call looks it up again in the current layout.
     */
    private TextView statusText = null;
    private TextView currentTimeText = null;
    private TextView totalTimeText = null;
    /**
     * Shared by setupSeekBar, progressUpdater and the receivers. Its progress and max are in
     * milliseconds, matching getCurrentPosition and formatMillis. onStop clears it, and
     * progressUpdater stops at its null check once it is cleared.
     */
    private SeekBar seekBar = null;
    /**
     * When false, onPrepareOptionsMenu hides download, cancel and delete, and onCreateContextMenu
     * offers no download items. It is static, so the setting is shared by every instance of this
     * screen.
     */
    private static boolean downloadEnabled = true;
    /**
     * Position of the Podcast26035 class in the parent class array. onCreate finds it once; it
     * stays -1 if no entry matches.
     */
    int parentIndex = -1;
    /**
     * Index into playlist of the episode on screen. Only showTrack changes it, and only to an
     * index that has an item. It is saved under "Track" so it survives recreation.
     */
    private int trackIndex = -1;
    private int toolbarColor;
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;
    private View buttonsView = null;
    private LocalBroadcastManager lbManager = null;
    private AudioServiceReceiver audioReceiver = null;
    /**
     * audioServiceBound is set only once the connection delivers a live service.
     * audioBindRequested is set as soon as bindService is called, so onStart does not bind again
     * while a bind is pending. onStop uses either flag to decide whether to unbind.
     */
    private boolean audioServiceBound = false;
    private boolean audioBindRequested = false;
    private AudioService audioService = null;
    /**
     * These follow the same pairing as the audio flags above, but for the cache service
     * connection.
     */
    private boolean cacheServiceBound = false;
    private boolean cacheBindRequested = false;
    private AudioCacheService audioCacheService = null;
    private FileDownloaderReceiver downloadReceiver = null;
    private ProgressBar downloadProgress = null;
    private AudioCacheServiceReceiver audioCacheReceiver = null;
    /**
     * Mode used by the play button and the context menu's play item. onStart replaces it with the
     * default from PodcastPreferences; it is STREAM until then.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    /**
     * These are captured in onCreateOptionsMenu and stay null until the menu is built, so every
     * visibility update checks them first.
     */
    private MenuItem goToTrackItem = null;
    private MenuItem downloadItem = null;
    private MenuItem cancelDownloadItem = null;
    private MenuItem deleteItem = null;
    /**
     * Created together with the activity, so posted runnables run on the thread that owns the
     * activity. The DELETED receiver uses it to restore the status line after a delay.
     */
    private final Handler handler = new Handler();
    private int tintColor = 0xDFFFFFFF;
    /**
     * A single instance of each listener, so updatePlayButtons can swap buttonsView's click
     * handler between them.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * The blinker flips this on each tick; it holds the visibility that the next tick gives the
     * current-time text.
     */
    private boolean timeTextVisible;
    /**
     * May be replaced by the service's own instance when both hold the same list, so that
     * getCurrentIndex and getCurrentItem show what the player has advanced to.
     */
    private Playlist playlist = null;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Decides which playlist the player uses. If this screen has a list, an empty player takes
        // it. A player holding another list takes it only when it is not preparing, playing or
        // paused, so other playback is not cut off. A player already on the same list keeps it,
        // and this screen adopts the service's copy. With no list here, the screen adopts the
        // player's list only when playback was started by a type-2 screen whose owner class name
        // or tag matches this class.
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // If the binder's reference is already gone, the activity stays unbound:
            // audioServiceBound remains false and nothing else runs.
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;
            // Runs before the playlist is settled below, so it checks the track against the list
            // this screen held before this call.
            setupSeekBar();
            if (playlist != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 2 tags playback started by this screen. The adoption check
                    // below and the STATE_CHANGED receiver both test for it, so the value must
                    // stay the same in all three places.
                    audioService.playerType = 2;
                } else if (!playlist.isSamePlaylist(audioPlaylist)) {
                    // An active player on another list is left alone. This screen keeps its own
                    // list, and isPlaylistPlaying stays false for it.
                    if (audioPlaylist.playerState == AudioService.PlayerState.Preparing || audioPlaylist.playerState == AudioService.PlayerState.Playing || audioPlaylist.playerState == AudioService.PlayerState.Paused) {
                        // do nothing
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // Take the service's instance so that later current-index checks read the
                    // player's live position in the list.
                    playlist = audioPlaylist;
                }
                // Rebuilds the options menu so the goto and download items reflect the new
                // binding.
                supportInvalidateOptionsMenu();
                // When the screen reopens on the paused current track, the time text starts
                // blinking again, as the STATE_CHANGED receiver does on Paused.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSame(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className = getClass().getName();
                    // The player's list is adopted only if the owner recorded on it matches this
                    // class, either by full class name or by the owner tag appearing in the name.
                    if (className.equals(audioPlaylist.ownerClassName) || className.contains(audioPlaylist.ownerTag)) {
                        playlist = audioPlaylist;
                        // With no list of its own, the screen shows the track the player is on.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // audioBindRequested stays set here, so onStart does not bind again until onStop has
        // cleared both flags.
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The bound flag is set even when the reference is gone; the null check below then
            // skips all setup.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // Selects the shared cache file and preloads this podcast's own file.
                // AudioCacheServiceReceiver reacts to LOADED only for these two names, so the
                // strings must match in both places.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preload("Podcast26035_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatus(item.uri);
                        boolean isPlayerTrack = false;
                        // If the player is already on this track, its live position wins. Saved
                        // progress is restored only for a track the player is not on.
                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                            isPlayerTrack = true;
                        }
                        if (!isPlayerTrack) {
                            restoreProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    // Sets the episode layout
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26035_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The classes in this array count as parents of this screen; onCreate searches the same
        // array to find parentIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * When the user wants to go back to the AndromoActivity then this method is invoked
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids 11 to 19 are the ones onCreateContextMenu adds through addMenuItem, so the two
        // methods must agree on each id.
        switch (item.getItemId()) {
            case 11: // download and play
                PendingIntent pendingIntent;
                // Download and play. It asks for a download with autoplay true and passes a
                // pending intent from Podcast26035.createPlayPendingIntent, built for this track
                // with a fresh id from UniqueIds. Without a playlist or an item nothing is sent,
                // but the click still counts as handled.
                if (playlist != null) {
                    AudioItem aItem = playlist.getItem(trackIndex);
                    if (aItem != null) {
                        int playIntentId = UniqueIds.next();
                        pendingIntent = Podcast26035.createPlayPendingIntent(this, playlist, trackIndex, aItem.title,
                                playIntentId);
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentUri(), false, true, pendingIntent);
                        } else {
                            Intent serviceIntent = new Intent("cloud.torviria.younessouilas.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("cloud.torviria.younessouilas.extra.FROM_URI", getCurrentUri());
                            serviceIntent.putExtra("cloud.torviria.younessouilas.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("cloud.torviria.younessouilas.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(serviceIntent);
                        }
                        // The break leads to the shared return true after the switch.
                        break;
                    }
                }
                return true;

            case 12: // download
                if (audioCacheService != null) {
                    // Plain download. Autoplay is false, so the file is only cached.
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    Intent serviceIntent = new Intent("cloud.torviria.younessouilas.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("cloud.torviria.younessouilas.extra.FROM_URI", getCurrentUri());
                    serviceIntent.putExtra("cloud.torviria.younessouilas.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;

            case 13: // cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case 14: // stream
                // Stream always forces STREAM mode. Play, below, uses the mode read from
                // preferences in onStart.
                startPlayback(PlayMode.STREAM);
                break;

            case 15: // play
                startPlayback(playerType);
                break;

            case 16: // pause
                // Pause acts only when this track is the player's current one.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            case 17: // stop
                // Stop is sent as a STOP action to the service, and only while the player holds
                // this screen's playlist.
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent("cloud.torviria.younessouilas.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class);
                    startService(serviceIntent);
                }
                return true;

            case 18: // rewind
                // Seeks the player to zero and clears the saved progress of the playlist's current
                // item, which may not be the track on screen. The seek bar and time text are reset
                // only when the track on screen is the one in the player.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem aItem = playlist.getCurrentItem();
                        if (aItem != null) {
                            audioCacheService.setProgress(aItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        return true;
                    }
                }
                return true;

            case 19: // delete
                if (audioCacheService != null) {
                    // Delete works like download: a direct call on the bound service, or a DELETE
                    // action intent carrying the URI.
                    audioCacheService.delete(getCurrentUri());
                } else {
                    Intent serviceIntent = new Intent("cloud.torviria.younessouilas.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("cloud.torviria.younessouilas.extra.FROM_URI", getCurrentUri());
                    startService(serviceIntent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // register to receive audio player events
        lbManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast26035_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The control row is a ViewStub filled with episode_controls. NO_ID leaves the
            // inflated view with the id from its own layout. If inflation yields nothing, the stub
            // is hidden.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the buttons lets a long press open the playback menu that
            // onCreateContextMenu builds.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // determine the index of the parent activity class
        if (parentIndex == -1) {
            int[] classArrays = new int[]{R.array.activity_000_classes};
            outerLoop:
            for (int i = 0; i < classArrays.length; i++) {
                int classNamesId = classArrays[i];
                String[] classNames = getResources().getStringArray(classNamesId);
                String basePackage = getPackageName() + '.';
                for (int j = 0; j < classNames.length; j++) {
                    String className = basePackage + classNames[j];
                    // Each name is the package plus "." plus an array entry. For example, if the
                    // package is cloud.torviria.younessouilas and "Podcast26035" sits at position
                    // 2, the match sets parentIndex to 2 and leaves both loops.
                    if ("cloud.torviria.younessouilas.Podcast26035".equals(className)) {
                        parentIndex = j;
                        break outerLoop;
                    }
                }
            }
        }
        if (savedInstanceState != null) {
            // A Bundle without "Track" gives 0. The restored index stays in the field, so the
            // intent fallback below is skipped and onStart shows this track once the playlist is
            // fetched.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist == null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // A fresh start reads TRACK_INDEX, defaulting to -1, together with the manager's
                // current playlist. showTrack ignores an index that has no item, so trackIndex
                // then stays -1.
                int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast26035_PlaylistManager.getCurrentPlaylist();
                showTrack(intentTrackIndex);
            }
        }
        ActivityHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // While this screen is in front, the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyThemeColor to derive the tint from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Without both a cache service and a playlist, the menu shows only its header title.
        if (audioCacheService == null || playlist == null) {
            // do not display anything
        } else {
            AudioItem item = playlist.getItem(trackIndex);
            // Local items, non-remote items and downloaded items get player controls. A remote
            // item that is not yet downloaded gets download, cancel and stream controls instead.
            if (item == null || !item.isRemote() || audioCacheService.isDownloaded(getCurrentUri())) {
                if (audioService == null) {
                    // With no player bound, isCurrentTrackPlaying is false, so the condition
                    // short-circuits: play is always offered and isPlaying is never reached.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    // Pause and stop appear only when this track is the player's current one. A
                    // true isCurrentTrackPlaying also guarantees that audioService is non-null for
                    // the calls after it.
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                if (Podcast26035_Episode.downloadEnabled) {
                    if (canDownload(getCurrentUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheState status = getCacheState(getCurrentUri());
                // Stream is offered only when the cache has nothing active or stored for this URI,
                // for example in the NONE or QUEUED state.
                boolean notYetPlaying = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING
                        && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING
                        && status != CacheItem.CacheState.PAUSED;
                if (notYetPlaying) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // As above, a true isCurrentTrackPlaying means audioService is bound, so the calls
                // after it are reached only with a live service.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears once the seek bar has moved past zero, whether that came from
            // playback or from restored progress.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isDownloaded(getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // These items are kept so updateMenuItems and updateGotoItem can change their visibility
        // later without inflating the menu again.
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // When sharing is on, the share item always shows in the toolbar with its icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ActivityHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        setIntent(intent);
        Playlist newPlaylist = Podcast26035_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
            playlist = newPlaylist;
        }
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        if (trackIndex != -1) {
            showTrack(trackIndex);
        }
    }

    /**
     * Invoked when one of the options are selected in the Options Menu
     *
     * @param item Indicates the selected Option Menu item
     * @return Returns false to allow normal menu processing to proceed, true to
     * consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent serviceIntent;
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    // This does the same as context item 18: the player goes to zero, the current
                    // item's saved progress is cleared, and the bar resets only when the track on
                    // screen is playing.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem aItem = playlist.getCurrentItem();
                        if (aItem != null) {
                            audioCacheService.setProgress(aItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop:
                if (isPlaylistPlaying()) {
                    serviceIntent = new Intent("cloud.torviria.younessouilas.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class);
                    startService(serviceIntent);
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.delete(getCurrentUri());
                } else {
                    serviceIntent = new Intent("cloud.torviria.younessouilas.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("cloud.torviria.younessouilas.extra.FROM_URI", getCurrentUri());
                    startService(serviceIntent);
                }
                return true;

            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    serviceIntent = new Intent("cloud.torviria.younessouilas.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("cloud.torviria.younessouilas.extra.FROM_URI", getCurrentUri());
                    serviceIntent.putExtra("cloud.torviria.younessouilas.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case R.id.goto_current_track:
                int messageId;
                if (playlist != null) {
                    // Jumps to the track the playlist marks as current. A toast explains when
                    // there is no current track or no playlist.
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    } else {
                        messageId = R.string.no_current_track;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.share:
                // Share text. For title "Ep 5", album "Show", artist "Host" and a date that
                // parses, the result is "Ep 5 (Show, Host, <abbreviated date>) <uri>". If none of
                // the three is present, it is "Ep 5 <uri>". A date that does not parse is left
                // out.
                String toShare = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem aItem = playlist.getItem(trackIndex);
                    if (aItem != null) {
                        // build a string describing this track
                        title = aItem.title;
                        String album = aItem.album;
                        String artist = aItem.artist;
                        String date = aItem.date;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasAlbum || hasArtist || hasDate) {
                            Date parsedDate;
                            title += " (";
                            if (hasAlbum) {
                                title += album;
                                if (hasArtist) {
                                    title += ", " + artist;
                                }
                                if (hasDate) {
                                    parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasArtist) {
                                title += artist;
                                if (hasDate) {
                                    parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    title += DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += aItem.uri;
                        toShare = title;
                    }
                    // With a playlist but no item at trackIndex, toShare stays empty, so an empty
                    // title is shared. Without a playlist, the activity title is used.
                    title = toShare;
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The final text is the listening_to string formatted with the title.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(sendIntent);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Called before the options menu is displayed.
     *
     * @param menu Options menu
     * @return Return false to prevent this menu from displaying, you can change
     * menu items in this method
     * @see android.app.Activity#onPrepareOptionsMenu(Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToTrackItem != null) {
            // Goto is shown only when the player holds this screen's list and that list's current
            // index is a different track from the one on screen.
            if (playlist != null && audioService != null) {
                boolean activeList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                goToTrackItem.setVisible(activeList && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                goToTrackItem.setVisible(false);
            }
        }
        if (Podcast26035_Episode.downloadEnabled && audioCacheService != null && playlist != null) {
            String file = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // isStream means remote and not yet downloaded. Download is shown if canDownload
            // allows it, and cancel if the file is queued or downloading. Unlike updateMenuItems,
            // which checks DOWNLOADING only, this check also counts QUEUED. Delete is shown
            // whenever the file is downloaded.
            boolean isStream = item != null && item.isRemote() && !audioCacheService.isDownloaded(file);
            if (downloadItem != null) {
                downloadItem.setVisible(isStream && canDownload(file));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isStream && isQueuedOrDownloading(file));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this value back under the same key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The playlist comes from the manager if none is held yet. An existing trackIndex, from
        // saved state or an earlier start, is preferred over the intent extra.
        if (playlist == null) {
            playlist = Podcast26035_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int index = -1;
            if (trackIndex != -1) {
                index = trackIndex;
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }
        // The preference is read again on each start, so a change made in PodcastPreferences
        // applies when the user returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // bind to audio player service
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            // The audio service is only bound here, with BIND_AUTO_CREATE, and its intent carries
            // player type 2. Play commands later start it through startAudioService.
            Intent serviceIntent = new Intent("cloud.torviria.younessouilas.audio.action.START", null, getApplicationContext(),
                    AudioService.class);
            serviceIntent.putExtra("cloud.torviria.younessouilas.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // bind to audio cache service
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            // Launch Service for Audio Caching
            Intent serviceIntent = new Intent("cloud.torviria.younessouilas.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds it. BIND_IMPORTANT raises its priority while it is bound.
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheServiceBound && audioCacheService != null) {
                // When the service is already bound, the cache files are selected and preloaded
                // again, as the connection callback does on first binding.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preload("Podcast26035_cache.dat");
            }
        }
        // Each receiver is registered once per start. onStop unregisters it and sets the field
        // back to null, so the next onStart registers it again.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.younessouilas.broadcast.STATE_CHANGED");
            filter.addAction("cloud.torviria.younessouilas.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("cloud.torviria.younessouilas.broadcast.POSITION_CHANGED");
            filter.addAction("cloud.torviria.younessouilas.broadcast.TRACK_CHANGED");
            filter.addAction("cloud.torviria.younessouilas.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                lbManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.younessouilas.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("cloud.torviria.younessouilas.FileDownloader.broadcast.PROGRESS");
            filter.addAction("cloud.torviria.younessouilas.FileDownloader.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.younessouilas.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                lbManager.registerReceiver(downloadReceiver, filter);
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.younessouilas.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("cloud.torviria.younessouilas.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("cloud.torviria.younessouilas.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("cloud.torviria.younessouilas.AudioCache.broadcast.LOADED");
            filter.addAction("cloud.torviria.younessouilas.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("cloud.torviria.younessouilas.AudioCache.broadcast.DELETED");
            filter.addAction("cloud.torviria.younessouilas.AudioCache.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.younessouilas.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                lbManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        // If the audio connection has not arrived yet, this only looks up the seek bar; the
        // connection callback calls it again.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Called before unbinding, while audioCacheService still holds the bound instance.
        AudioCacheService.requestSave(this, audioCacheService);
        // Unbinding clears the requested flags too, so onStart binds again next time. A bind still
        // pending, or one that brought no service, is undone as well.
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            lbManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            lbManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (audioCacheReceiver != null) {
            lbManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // With these cleared, the views are looked up again on the next use, and progressUpdater
        // stops at its null check.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * An id already in the menu is skipped, so an item that two branches of onCreateContextMenu
     * would add appears only once.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int resourceId) {
        MenuItem existingItem = menu.findItem(menuId);
        if (existingItem == null) {
            menu.add(Menu.NONE, menuId, Menu.NONE, resourceId);
        }
    }

    private void applyThemeColor(int color) {
        // -1 means use the contrasting color of the toolbar_theme attribute. If that attribute is
        // missing, which gives resource 0, the previous tintColor stays.
        if (color == -1) {
            int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                tintColor = ThemeAttributes.getThemeColor(this, theme);
                tintColor = ThemeAttributes.getContrastingColor(tintColor);
            }
        } else {
            tintColor = color;
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps each icon's shape and fills it with the tint.
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(tintColor);
        }
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(tintColor);
        }
        timeText = (TextView) findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(tintColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bodyTextColor, int titleTextColor) {
        // Use the toolbar color for the music controls and episode header
        // when one is supplied
        if (bodyTextColor != -1) {
            toolbarColor = bodyTextColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // The title color goes straight to applyThemeColor. When it is -1, the tint falls back to
        // the theme-derived color.
        applyThemeColor(titleTextColor);
    }

    /**
     * Sends the command and, if not yet bound, binds as well, so the connection callback sets up
     * the seek bar. When already bound, the seek bar is set up at once.
     */
    private void startAudioService(Intent serviceIntent) {
        startService(serviceIntent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * There are four paths. A file or asset plays directly. A remote item that is downloaded plays
     * from the cache. A remote item in STREAM mode streams. Any other remote item is downloaded
     * with autoplay. Every play path sends PLAY with TRACK_INDEX, PLAYER_TYPE 2 and SEEK_TO taken
     * from the seek bar, and saves that position as the item's progress.
     */
    private void startPlayback(PlayMode mode) {
        AudioItem item;
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }
        if (audioService != null) {
            // The list is handed to the player directly before the PLAY intent is sent, so the
            // player holds this list when the command arrives. setPlaybackRequested marks the
            // playback as requested.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaybackRequested(true);
        }
        item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        if (item.isFile() || item.isAsset()) {
            Intent serviceIntent = new Intent("cloud.torviria.younessouilas.audio.action.PLAY", null, getApplicationContext(),
                    AudioService.class);
            serviceIntent.putExtra("cloud.torviria.younessouilas.extra.TRACK_INDEX", trackIndex);
            serviceIntent.putExtra("cloud.torviria.younessouilas.extra.PLAYER_TYPE", 2);
            // The seek bar holds either the saved progress from restoreProgress or the user's drag
            // position, in milliseconds, so playback resumes there; a bar at 0 starts from the
            // beginning.
            int seekPosition = getSeekProgress();
            serviceIntent.putExtra("cloud.torviria.younessouilas.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekPosition);
            }
            setStatus(CacheItem.CacheState.PLAYING);
            startAudioService(serviceIntent);
        } else {
            // Resources, and items that are neither file, asset nor remote, start nothing.
            if (!item.isResource() && item.isRemote()) {
                if (audioCacheService != null) {
                    if (audioCacheService.isDownloaded(item.uri)) {
                        Intent serviceIntent = new Intent("cloud.torviria.younessouilas.audio.action.PLAY", null, getApplicationContext(),
                                AudioService.class);
                        serviceIntent.putExtra("cloud.torviria.younessouilas.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("cloud.torviria.younessouilas.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekProgress();
                        serviceIntent.putExtra("cloud.torviria.younessouilas.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress(item.uri, seekPosition);
                        boolean isCurrentItem = audioService != null && isCurrentItem(audioService.getCurrentItem().uri);
                        // The status reads STREAMING only when the player is already on this item
                        // and streaming it; otherwise it reads PLAYING.
                        boolean streaming = isCurrentItem && audioService.isStreaming();
                        setStatus(streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        startAudioService(serviceIntent);
                        return;
                    }
                } else {
                    // Each remote path needs the cache service, so without it the user gets a
                    // toast and nothing starts.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    return;
                }
                if (mode == PlayMode.STREAM) {
                    // open and play the file at the given URI
                    Intent serviceIntent = new Intent("cloud.torviria.younessouilas.audio.action.PLAY", null, getApplicationContext(),
                            AudioService.class);
                    serviceIntent.putExtra("cloud.torviria.younessouilas.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("cloud.torviria.younessouilas.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekProgress();
                    serviceIntent.putExtra("cloud.torviria.younessouilas.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(item.uri, seekPosition);
                    boolean isCurrentItem = audioService != null && isCurrentItem(audioService.getCurrentItem().uri);
                    // If the player is already playing this item from a cached file, the status
                    // reads PLAYING rather than STREAMING.
                    boolean isPlaying = isCurrentItem && audioService.isPlayingCachedFile();
                    setStatus(isPlaying ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                    startAudioService(serviceIntent);
                    return;
                }
                // Download mode does nothing when canDownload refuses, for example when the file
                // is already queued or downloading.
                if (canDownload(item.uri)) {
                    String fromUri = item.uri;
                    if (fromUri != null && fromUri.length() > 0) {
                        // The download needs writable external storage; otherwise a toast explains
                        // why nothing started. The position is saved first, as in the play paths.
                        if (ConnectivityUtil.isExternalStorageWritable()) {
                            audioCacheService.setProgress(item.uri, getSeekProgress());
                            // downloadFile() returning false means the download could not be
                            // started, which is reported to the user.
                            if (!audioCacheService.downloadFile(fromUri, false, true, Podcast26035.createPlayPendingIntent(
                                    this, playlist, trackIndex, item.title, UniqueIds.next()))) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    private void pausePlayback() {
        // Acts only when the player holds this list and is on this track. The cache state is set
        // to PAUSED before the PAUSE command is sent.
        if (audioService != null && playlist != null) {
            boolean isItemPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            if (isItemPlaying) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
                }
                Intent serviceIntent = new Intent("cloud.torviria.younessouilas.audio.action.PAUSE", null, getApplicationContext(),
                        AudioService.class);
                startService(serviceIntent);
            }
        }
    }

    /**
     * Returns 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /**
     * Returns "" when there is no playlist or no item. isCurrentItem and the receivers reject null
     * or empty URIs before comparing, so a missing item never matches a broadcast.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * The view is looked up once and cached; nothing happens if the layout lacks it.
     */
    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Does nothing when there is no item at the index, and then trackIndex keeps its old value.
     * Otherwise it fills the header views, restores status and progress, sets the seek range,
     * updates the menus and syncs with the player.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        this.trackIndex = trackIndex;

        String title = item.title;
        String text = item.description;
        String date = "";
        if (item.date != null && item.date.length() > 0) {
            Date parsedDate = DateParser.parse(item.date);
            Date now = new Date();
            if (parsedDate != null) {
                // The date is shown relative to now at minute resolution. A date that does not
                // parse is shown as given.
                date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = item.date;
            }
        }
        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackIndex == -1 || playlist == null) {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        } else {
            // The position is shown one-based. For example, trackIndex 0 in a list of 12 passes 1
            // and 12 to the x_of_y string.
            String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(trackString);
                trackText.setVisibility(View.VISIBLE);
            }
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateText != null) {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        }
        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description is replaced by no_description; an empty one is shown as is.
            if (text == null) {
                text = getString(R.string.no_description);
            }
            descriptionText.setText(text);
        }
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistSeparator = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        String artists = "";
        if (artists.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistSeparator != null) {
                artistSeparator.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artists);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistSeparator != null) {
                artistSeparator.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }
        updateStatus(item.uri);
        CacheItem.CacheState status = getCacheState(item.uri);
        // The download bar stays visible only while the item is DOWNLOADING.
        if (status != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        restoreProgress(item.uri);
        if (item.duration > 0) {
            // duration is in seconds and the seek bar in milliseconds. For example, 90 seconds
            // gives a max of 90000.
            String totalTime = TimeFormatter.formatSeconds(item.duration);
            setTotalTime(totalTime);
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        updateGotoItem();
        updateMenuItems();
        // make sure the UI state matches the state of the audio service
        syncWithService();
    }

    private void updateGotoItem() {
        if (goToTrackItem == null) {
            return;
        }
        boolean visible = goToTrackItem.isVisible();
        // Shown when the player holds this list and this screen's track is not the list's current
        // one. The menu is rebuilt only when visibility actually changes.
        boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentIndex();
        if (visible != newVisible) {
            goToTrackItem.setVisible(newVisible);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Visibility is recomputed from the cache state and compared with what each item shows now.
     * The menu is rebuilt only if at least one item changed.
     */
    private void updateMenuItems() {
        boolean invalidate = false;
        if (audioCacheService != null && playlist != null) {
            String currentFile = getCurrentUri();
            AudioItem aItem = playlist.getItem(trackIndex);
            boolean isStream = aItem != null && aItem.isRemote() && !audioCacheService.isDownloaded(currentFile);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = isStream && canDownload(currentFile);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Here cancel is shown only while the file is DOWNLOADING, not while it is QUEUED.
                boolean newVisible = isStream && isDownloading(currentFile);
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = audioCacheService.isDownloaded(getCurrentUri());
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    private boolean isDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(file);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(file);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Allowed in any state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, for example NONE,
     * CANCELLED or ERROR. Always false without the cache service.
     */
    private boolean canDownload(String file) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(file);
        return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
    }

    /**
     * True whenever the bound player holds the same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCurrentIndex() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Checks the list and the track index only, not the player's state, so it is also true while
     * paused or stopped.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Null or empty URIs never match, even when the track on screen has no item.
     */
    private boolean isCurrentItem(String item) {
        return item != null && item.length() > 0 && item.equals(getCurrentUri());
    }

    /**
     * Saved progress is in milliseconds. A value of 0 leaves the bar and time untouched. For
     * example, 65000 moves the bar to 65000 and shows formatMillis(65000).
     */
    private void restoreProgress(String item) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(item);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                String currentTime = TimeFormatter.formatMillis(progress);
                setCurrentTime(currentTime);
            }
        }
    }

    private void updateStatus(String file) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(file);
            setStatus(status);
        }
    }

    private CacheItem.CacheState getCacheState(String file) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(file);
        }
        return CacheItem.CacheState.NONE;
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * STOPPED and READY blank the line; any other state shows its display text.
     */
    private void setStatus(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            boolean clear = status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY;
            String message = clear ? "" : status.getDisplayText(this);
            statusText.setText(message);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the bar at zero and the time text at "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Always looks up the seek bar again. When the player is prepared on this track, the bar
     * follows the player: max is the duration, progress the position, and ticks are scheduled
     * while playing. Otherwise it shows the item's saved progress, or zero. In both cases it
     * installs the drag listener and sets the play and pause buttons.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }
        boolean isItemPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
        if (audioService.isPrepared() && isItemPlaying) {
            seekBar.setMax(audioService.getDuration());
            String currentTime = "0:00";
            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition > 0) {
                seekBar.setProgress(seekPosition);
                currentTime = TimeFormatter.formatMillis(seekPosition);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTime(currentTime);
            String totalTime = "0:00";
            int duration = audioService.getDuration();
            if (duration > 0) {
                totalTime = TimeFormatter.formatMillis(duration);
            }
            setTotalTime(totalTime);
            if (audioService.isPlaying()) {
                // The first progress tick comes one second later; progressUpdater posts the ones
                // after it.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }
            if (audioCacheService != null && item != null) {
                int seekPosition = audioCacheService.getProgress(item.uri);
                String currentTime = "0:00";
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    currentTime = TimeFormatter.formatMillis(seekPosition);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(currentTime);
            } else {
                seekBar.setProgress(0);
            }
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // When the user starts moving the slider
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // When the user stops moving the slider
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            // When the user is moving the slider
            @Override
            public void onProgressChanged(SeekBar seekBar, int seekTo, boolean fromUser) {
                // Only user drags act, because setProgress from code reports fromUser false and so
                // starts no seek loop. The player seeks only if it is on this track, but the saved
                // progress is always updated, so dragging a track that is not playing sets where
                // its playback will start.
                if (fromUser && audioService != null) {
                    boolean isItemPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                    if (isItemPlaying) {
                        audioService.seekTo(seekTo);
                    }
                    String currentTime = TimeFormatter.formatMillis(seekTo);
                    setCurrentTime(currentTime);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentUri(), seekTo);
                    }
                }
            }
        });
        // The pause button shows only while the player is playing this track.
        boolean visible = audioService.isPlaying() && isItemPlaying;
        updatePlayButtons(visible);
    }

    /**
     * Updates the seek bar from the audio service's playback position and
     * reschedules itself while audio is playing
     */
    private Runnable progressUpdater = new Runnable() {
        // Stops when the seek bar was cleared in onStop or the service is gone. While paused it
        // updates once and does not post again; while playing it posts itself every second.
        public void run() {
            if (seekBar == null || audioService == null) {
                return;
            }
            if (audioService.isPlaying() || audioService.isPaused()) {
                boolean isItemPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex;
                if (isItemPlaying) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        String currentTime = TimeFormatter.formatMillis(seekPosition);
                        setCurrentTime(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        String currentTime = "0:00";
                        setCurrentTime(currentTime);
                    }
                }
                // Repeat again in one second
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * The buttons area toggles too: while playing, a tap pauses; otherwise it plays.
     */
    private void updatePlayButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            View.OnClickListener listener = isPlaying ? pauseClickListener : playClickListener;
            buttonsView.setOnClickListener(listener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void stopBlinking() {
        // A blink may have left the time hidden, so stopping makes it visible again. This needs
        // currentTimeText to have been looked up already.
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Each tick applies the current timeTextVisible and then inverts it, so the time text
     * alternates between visible and invisible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                int visibility = timeTextVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeText.setVisibility(visibility);
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    /**
     * Syncs the activity with the current state of the audio service.
     */
    private void syncWithService() {
        // Applies the player's overall state to the screen, reading it directly instead of waiting
        // for a broadcast; setupSeekBar then checks whether the track on screen is the player's.
        // The branches match the STATE_CHANGED handling in AudioServiceReceiver.
        if (audioService == null) {
            return;
        }
        // True while playing, which makes updatePlayButtons show the pause button.
        boolean showPlay = audioService.isPlaying();
        updatePlayButtons(showPlay);
        AudioService.PlayerState state = audioService.getPlayerState();
        if (state == AudioService.PlayerState.Playing) {
            setupSeekBar();
            stopBlinking();
            CacheItem.CacheState status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING);
            setStatus(status);
        } else if (state == AudioService.PlayerState.Paused) {
            startBlinking();
            setStatus(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlayerState.Stopped) {
            resetProgress();
            stopBlinking();
            CacheItem.CacheState status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED);
            setStatus(status);
        } else if (state == AudioService.PlayerState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote()
                        && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
                    // Only a remote item that is not downloaded shows buffering while the player
                    // prepares.
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * A NONE cache state falls back to the given default. For example, a track with no cache entry
     * shows PLAYING during playback, while a downloaded track shows its cache state.
     */
    private CacheItem.CacheState resolveCacheStatus(String item, CacheItem.CacheState defaultState) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(item);
        }
        if (status == CacheItem.CacheState.NONE) {
            status = defaultState;
        }
        return status;
    }

    // The AudioServiceReceiver extends BroadcastReceiver to handle state
    // changes
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.torviria.younessouilas.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("cloud.torviria.younessouilas.extra.STATE");
                int playerType = intent.getIntExtra("cloud.torviria.younessouilas.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("cloud.torviria.younessouilas.extra.CURRENT_ITEM");
                // Counts only for type-2 playback where the playlist's current index is this track
                // and the broadcast item is the list's current item. Any other state change, such
                // as the player moving to another track, resets this screen to its idle look.
                boolean isItemPlaying = playerType == 2 && playlist != null && item != null
                        && playlist.getCurrentIndex() == trackIndex && item.isSame(playlist.getCurrentItem());
                if (isItemPlaying) {
                    // The STATE extra must be the exact name of an AudioService.PlayerState constant.
                    // valueOf throws on any other string or on null.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                    updatePlayButtons(playerState == AudioService.PlayerState.Playing);
                    if (playerState == AudioService.PlayerState.Playing) {
                        // Start updating the seek bar so it follows the
                        // playback position of the audio service
                        // Get current track from Audio Service and setup
                        // SeekBar
                        setupSeekBar();
                        stopBlinking();
                        CacheItem.CacheState status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING);
                        setStatus(status);
                    } else if (playerState == AudioService.PlayerState.Paused) {
                        startBlinking();
                        setStatus(CacheItem.CacheState.PAUSED);
                    } else if (playerState == AudioService.PlayerState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        CacheItem.CacheState status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED);
                        setStatus(status);
                    } else if (playerState == AudioService.PlayerState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem aItem = playlist.getItem(trackIndex);
                            if (aItem != null && aItem.isRemote()
                                    && (audioCacheService == null || !audioCacheService.isDownloaded(aItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // After playback starts, the goto item is reconsidered.
                    if (playerState == AudioService.PlayerState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlinking();
                }
            } else if ("cloud.torviria.younessouilas.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("cloud.torviria.younessouilas.extra.FILE");
                // Position updates are matched by URI and also saved as the item's progress.
                boolean isCurrentItem = Podcast26035_Episode.this.isCurrentItem(file);
                if (isCurrentItem) {
                    int seekPosition = intent.getIntExtra("cloud.torviria.younessouilas.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        String currentTime = TimeFormatter.formatMillis(seekPosition);
                        setCurrentTime(currentTime);
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, seekPosition);
                    }
                }
            } else if ("cloud.torviria.younessouilas.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do here
            } else if ("cloud.torviria.younessouilas.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("cloud.torviria.younessouilas.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex) {
                    // showTrack ignores an index without an item, so an unusable index leaves the
                    // screen as it is.
                    showTrack(newTrackIndex);
                }
            } else if ("cloud.torviria.younessouilas.broadcast.ERROR".equals(action) && audioService != null) {
                // Errors are shown only while a player is bound.
                setStatus(CacheItem.CacheState.ERROR);
            }
        }
    }

    // Starts playback when the play controls are clicked
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Uses the play mode read from preferences in onStart.
            startPlayback(playerType);
        }
    }

    // Pauses playback when the pause controls are clicked
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    // The FileDownloaderReceiver is used to receive notifications from the file
    // downloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.torviria.younessouilas.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("cloud.torviria.younessouilas.extra.FROM_URI");
                // Events are matched by FROM_URI against the track on screen.
                if (from != null && from.length() > 0 && from.equals(getCurrentUri())) {
                    long currentSize = intent.getLongExtra("cloud.torviria.younessouilas.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("cloud.torviria.younessouilas.extra.TOTAL_BYTES", 0);
                    // When the total size is known, both the text and the bar show progress; a
                    // total of 0 gives a size-only message.
                    if (totalSize > 0) {
                        String currentSizeText = context.getString(R.string.downloading_x_of_y_bytesize);
                        String statusText = TimeFormatter.formatByteProgress(context, currentSize, totalSize, currentSizeText);
                        setStatusMessage(statusText);
                        // Both sizes go through the same conversion, so the bar shows their ratio
                        // within int range.
                        int currentProgress = TimeFormatter.toProgressUnits(currentSize);
                        int totalProgress = TimeFormatter.toProgressUnits(totalSize);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalProgress);
                            downloadProgress.setProgress(currentProgress);
                            // The bar hides once the current size reaches the total.
                            boolean show = currentProgress < totalProgress;
                            downloadProgress.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String sizeText = context.getString(R.string.downloading_x_bytesize);
                        String statusText = TimeFormatter.formatByteSize(context, currentSize, sizeText);
                        setStatusMessage(statusText);
                    }
                    updateMenuItems();
                }
            } else if ("cloud.torviria.younessouilas.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("cloud.torviria.younessouilas.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentUri())) {
                    setStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("cloud.torviria.younessouilas.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("cloud.torviria.younessouilas.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentUri())) {
                    String message = intent.getStringExtra("cloud.torviria.younessouilas.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    // The AudioCacheServiceReceiver extends BroadcastReceiver and is used to
    // handle notifications from the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.torviria.younessouilas.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("cloud.torviria.younessouilas.extra.FILENAME");
                // LOADED is checked against the two file names the connection callback selects and
                // preloads.
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast26035_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("cloud.torviria.younessouilas.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filename = intent.getStringExtra("cloud.torviria.younessouilas.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("cloud.torviria.younessouilas.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "cloud.torviria.younessouilas.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String filename = intent.getStringExtra("cloud.torviria.younessouilas.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatus(CacheItem.CacheState.DOWNLOADED);
                    // With a bound player, its current position is saved along with the DOWNLOADED
                    // state; without one, only the state is set.
                    if (audioCacheService != null && playlist != null) {
                        int seekPosition = -1;
                        if (audioService != null) {
                            seekPosition = audioService.getCurrentPosition();
                        }
                        if (seekPosition != -1) {
                            audioCacheService.setProgressWithStatus(filename, seekPosition, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(filename, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("cloud.torviria.younessouilas.AudioCache.broadcast.DELETED".equals(action)) {
                String filename = intent.getStringExtra("cloud.torviria.younessouilas.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
                    String deletedText = context.getString(R.string.status_deleted);
                    setStatusMessage(deletedText);
                    if (handler != null) {
                        Runnable statusRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatus(CacheItem.CacheState.PLAYING);
                                    } else {
                                        if (audioService.isPaused()) {
                                            setStatus(CacheItem.CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatus(audioCacheService.getStatus(getCurrentUri()));
                                        }
                                    }
                                } else if (audioCacheService != null) {
                                    setStatus(audioCacheService.getStatus(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        };
                        // The deleted message shows for 4500 ms. Then the status comes back from
                        // the player's playing or paused state, or else from the cache state.
                        handler.postDelayed(statusRunnable, 4500);
                    }
                    Toast.makeText(Podcast26035_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("cloud.torviria.younessouilas.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("cloud.torviria.younessouilas.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
                    setStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("cloud.torviria.younessouilas.AudioCache.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("cloud.torviria.younessouilas.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
                    String message = intent.getStringExtra("cloud.torviria.younessouilas.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        String messageText = context.getString(R.string.error_message, message);
                        setStatusMessage(messageText);
                    } else {
                        setStatus(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("cloud.torviria.younessouilas.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("cloud.torviria.younessouilas.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
                    String statusName = intent.getStringExtra("cloud.torviria.younessouilas.extra.STATUS");
                    if (statusName != null) {
                        // The STATUS extra must be the exact name of a CacheItem.CacheState
                        // constant; valueOf throws on any other string.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                        setStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
