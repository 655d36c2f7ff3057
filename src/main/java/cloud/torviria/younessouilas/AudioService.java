package cloud.torviria.younessouilas;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Plays the items of one playlist with a single MediaPlayer. Activities bind to it to read its
 * state and start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; every change is sent
 * back as a local broadcast (category DEFAULT). All work runs on the main looper: intents arrive
 * there, MediaPlayer callbacks are delivered there, and playlists handed over from the playlist
 * manager's worker thread are posted there.
 */
public class AudioService extends Service {

    /**
     * Stopped: no player, position back at 0. Preparing: a data source is set and prepareAsync
     * runs. Playing and Paused: the player is prepared.
     */
    public enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PREFIX = "cloud.torviria.younessouilas.audio.action.";
    private static final String ACTION_START = ACTION_PREFIX + "START";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_PREFIX = "cloud.torviria.younessouilas.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_SEEK_TO = EXTRA_PREFIX + "SEEK_TO";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_CURRENT_ITEM = EXTRA_PREFIX + "CURRENT_ITEM";
    private static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "cloud.torviria.younessouilas.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The cache map the app selects with setCurrentFile; a downloaded copy found there is played
     * instead of the stream.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final long POSITION_INTERVAL_MILLIS = 1000L;

    /**
     * The running instance, set in onCreate and cleared in onDestroy. The playlist manager reaches
     * the service through it from its worker thread, hence volatile.
     */
    private static volatile AudioService instance;

    /**
     * Tags who started playback (the podcast screens use 2). It is sent back in every
     * STATE_CHANGED broadcast.
     */
    public int playerType;
    /**
     * Index in the playlist of the track the service has loaded, -1 when none. Kept in step with
     * the playlist's current index whenever the service changes track.
     */
    public int currentTrackIndex = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * The list screen's cache refresh task reads the state, the current item and the source flags
     * from its worker thread, hence volatile.
     */
    private volatile PlayerState playerState = PlayerState.Stopped;
    private Playlist playlist;
    /**
     * The item the player was last given (or moved to by PREVIOUS/NEXT while stopped). It can
     * differ from the playlist's current item while an activity moves the index on its own.
     */
    private volatile AudioItem currentItem;
    private boolean prepared;
    private volatile boolean streaming;
    private volatile boolean playingCachedFile;
    private boolean cacheEnabled;
    /**
     * True once the user asked for playback: a prepared track then starts. While false a prepared
     * track stays paused at its start position.
     */
    private boolean playbackRequested;
    /**
     * Position in milliseconds applied when the player is prepared.
     */
    private int startPosition;
    /**
     * The repeat mode last set through setRepeatMode; null until then. A playlist adopted from the
     * playlist manager takes it over.
     */
    private Playlist.RepeatMode repeatMode;

    /**
     * A PLAY that arrived before its playlist: it is carried out when onPlaylistLoaded or
     * onPlaylistExpanded brings a playlist with pendingPlaylistId (any playlist when that is null).
     */
    private boolean pendingPlay;
    private int pendingTrackIndex = -1;
    private int pendingSeekTo = -1;
    private String pendingPlaylistId;
    private String pendingTitle;

    /**
     * Broadcasts the position of the playing item once a second. It reschedules itself only while
     * the state is Playing, so pause, stop and errors end the loop.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (playerState == PlayerState.Playing && player != null && prepared) {
                broadcastPosition(getCurrentItem().uri, player.getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Callbacks of a player that has since been replaced are ignored.
            if (mp != player) {
                return;
            }
            prepared = true;
            AudioItem item = getCurrentItem();
            if (startPosition > 0 && !item.type.isLiveStream()) {
                mp.seekTo(startPosition);
            }
            if (playbackRequested) {
                mp.start();
                setState(PlayerState.Playing);
            } else {
                setState(PlayerState.Paused);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            onTrackCompleted();
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp != player) {
                return true;
            }
            fail(getCurrentItem(), describeError(what, extra));
            // Handled: no completion callback follows.
            return true;
        }
    };

    /**
     * The playlist manager calls this from its worker thread after loading a playlist file.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        deliverPlaylist(loaded);
    }

    /**
     * The playlist manager calls this from its worker thread after expanding a playlist.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        deliverPlaylist(expanded);
    }

    /**
     * Hands the playlist to the running service on the main looper. Without a running service
     * there is nothing to update: the next bind passes the playlist in again.
     */
    private static void deliverPlaylist(final Playlist newPlaylist) {
        final AudioService service = instance;
        if (service == null || newPlaylist == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // The service may have been destroyed while this was queued.
                if (instance == service) {
                    service.adoptPlaylist(newPlaylist);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        pendingPlay = false;
        handler.removeCallbacksAndMessages(null);
        boolean wasActive = isActive();
        releasePlayer();
        if (wasActive) {
            setState(PlayerState.Stopped);
        }
        super.onDestroy();
    }

    /**
     * A bind intent may carry the caller's player type, like the START action.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            }
            if (ACTION_PLAY.equals(action)) {
                handlePlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                moveTrack(false);
            } else if (ACTION_NEXT.equals(action)) {
                moveTrack(true);
            }
            // ACTION_START only takes the player type above.
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replacing the playlist with a different one (not isSamePlaylist) ends what the old one was
     * playing. Another instance of the same playlist is taken over without interrupting playback:
     * its current index is moved to the loaded item and it gets the player state.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist == playlist) {
            if (playlist != null) {
                playlist.playerState = playerState;
            }
            return;
        }
        if (playlist != null && isActive() && (newPlaylist == null || !newPlaylist.isSamePlaylist(playlist))) {
            releasePlayer();
            startPosition = 0;
            setState(PlayerState.Stopped);
        }
        playlist = newPlaylist;
        if (playlist == null) {
            currentTrackIndex = -1;
            return;
        }
        if (isActive()) {
            int index = findItem(playlist, currentItem, playlist.getCurrentIndex());
            if (playlist.isValidIndex(index)) {
                playlist.setCurrentIndex(index);
            }
        }
        playlist.playerState = playerState;
        currentTrackIndex = playlist.getCurrentIndex();
        // A PLAY waiting for this playlist need not wait for the playlist manager any longer.
        if (pendingPlay && (pendingPlaylistId == null || pendingPlaylistId.equals(playlist.id))) {
            pendingPlay = false;
            play(pendingTrackIndex, pendingSeekTo);
        }
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public int getPlayerType() {
        return playerType;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /**
     * Preparing, playing or paused.
     */
    public boolean isActive() {
        return playerState == PlayerState.Preparing || playerState == PlayerState.Playing
                || playerState == PlayerState.Paused;
    }

    /**
     * True while the player holds a prepared track, that is while playing or paused.
     */
    public boolean isPrepared() {
        return player != null && prepared
                && (playerState == PlayerState.Playing || playerState == PlayerState.Paused);
    }

    /**
     * True when the loaded item is a remote one read from the network.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * True when the loaded item is played from its downloaded copy in the cache.
     */
    public boolean isPlayingCachedFile() {
        return playingCachedFile;
    }

    /**
     * With caching on, a downloaded copy of an item is played instead of its url. Takes effect for
     * the next track prepared.
     */
    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    /**
     * Never null: AudioItem.empty() when no track was loaded yet.
     */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /**
     * The title of the current item. While a PLAY waits for its playlist, the title it carried.
     * R.string.no_track when there is neither.
     */
    public String getNowPlayingText() {
        if (currentItem != null) {
            return currentItem.title != null ? currentItem.title : "";
        }
        if (pendingPlay && pendingTitle != null && pendingTitle.length() > 0) {
            return pendingTitle;
        }
        return getString(R.string.no_track);
    }

    /**
     * Milliseconds; -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        if (isPrepared()) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /**
     * Milliseconds: the player's duration once prepared, before that the item's own duration
     * (seconds in the playlist), 0 when unknown.
     */
    public int getDuration() {
        if (isPrepared()) {
            return player.getDuration();
        }
        AudioItem item = getCurrentItem();
        return item.duration > 0 ? item.duration * 1000 : 0;
    }

    /**
     * Seeks the prepared track. While preparing, the position becomes the start position.
     */
    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
        } else if (playerState == PlayerState.Preparing) {
            startPosition = Math.max(millis, 0);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        if (playlist != null && playlist.shuffleMode != null) {
            return playlist.shuffleMode;
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setPlaybackRequested(boolean requested) {
        playbackRequested = requested;
    }

    /**
     * PLAY: TRACK_INDEX (default: the playlist's current index, else 0) and SEEK_TO (start
     * position in ms). When the service holds no playlist, or one whose id differs from
     * PLAYLIST_ID, the PLAYLIST_LOAD_INTENT is sent and the play waits for the playlist.
     */
    private void handlePlay(Intent intent) {
        int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        playbackRequested = true;

        if (playlist == null || (playlistId != null && !playlistId.equals(playlist.id))) {
            // Whatever plays belongs to another playlist and gives way.
            if (isActive()) {
                releasePlayer();
                startPosition = 0;
                setState(PlayerState.Stopped);
            }
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent == null) {
                pendingPlay = false;
                broadcastError(getString(R.string.error_no_playlist));
                return;
            }
            pendingPlay = true;
            pendingTrackIndex = trackIndex;
            pendingSeekTo = seekTo;
            pendingPlaylistId = playlistId;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlay = false;
                broadcastError(getString(R.string.error_no_playlist));
            }
            return;
        }

        pendingPlay = false;
        play(trackIndex, seekTo);
    }

    /**
     * Plays the track at index (-1: the playlist's current one, else the first). The loaded track
     * is not prepared again: paused it resumes where it was, preparing or playing it carries on.
     */
    private void play(int index, int seekTo) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex();
            if (index == -1 && playlist.size() > 0) {
                index = 0;
            }
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            broadcastError(getString(R.string.no_track));
            return;
        }

        boolean loaded = index == currentTrackIndex && item.isSame(currentItem);
        if (loaded && playerState == PlayerState.Paused && isPrepared()) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        if (loaded && (playerState == PlayerState.Playing || playerState == PlayerState.Preparing)) {
            playlist.setCurrentIndex(index);
            return;
        }
        startTrack(index, seekTo);
    }

    /**
     * Makes index current and prepares its item from the start position. TRACK_CHANGED (and
     * NOW_PLAYING_TEXT_CHANGED) go out when the track differs from the loaded one.
     */
    private void startTrack(int index, int seekTo) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        boolean changed = index != currentTrackIndex || !item.isSame(currentItem);
        if (changed && currentItem != null) {
            recordCacheState(currentItem, PlayerState.Stopped);
        }
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        currentItem = item;
        if (changed) {
            broadcastTrackChanged();
        }
        startPosition = Math.max(seekTo, 0);
        prepare(item);
    }

    /**
     * Chooses the data source: a downloaded copy when caching is on and the file exists, else the
     * url of a remote item, the asset (under the playlist's folder), a raw resource, or the local
     * file. Failing to set it stops with an ERROR broadcast.
     */
    private void prepare(AudioItem item) {
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);

        try {
            String cachedPath = getCachedPath(item);
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
                playingCachedFile = true;
            } else if (item.isRemote()) {
                player.setDataSource(item.uri);
                streaming = true;
            } else if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                String assetPath = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                setDataSource(getAssets().openFd(assetPath));
            } else if (item.isResource()) {
                setDataSource(getResources().openRawResourceFd(getRawResourceId(item.uri)));
            } else {
                player.setDataSource(getLocalPath(item.uri));
            }
        } catch (IOException e) {
            fail(item, e.getMessage());
            return;
        } catch (RuntimeException e) {
            // IllegalArgumentException, IllegalStateException, SecurityException,
            // Resources.NotFoundException: the source cannot be used.
            fail(item, e.getMessage());
            return;
        }

        setState(PlayerState.Preparing);
        player.prepareAsync();
    }

    private void setDataSource(AssetFileDescriptor fd) throws IOException {
        if (fd == null) {
            throw new FileNotFoundException();
        }
        try {
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            fd.close();
        }
    }

    /**
     * The path of the item's downloaded copy, or null when caching is off, the cache has no
     * download for the uri or its file is gone.
     */
    private String getCachedPath(AudioItem item) {
        if (!cacheEnabled || item.uri == null || item.uri.length() == 0) {
            return null;
        }
        AudioCacheMap map = AudioCacheService.getMap(CACHE_FILENAME);
        if (map == null || !map.isDownloaded(item.uri)) {
            return null;
        }
        String path = map.getLocalPath(item.uri);
        if (path != null && path.length() > 0 && new File(path).exists()) {
            return path;
        }
        return null;
    }

    /**
     * A file: uri gives its path; a relative path is taken inside the app's files folder.
     */
    private String getLocalPath(String uri) {
        if (uri.startsWith("file:")) {
            return Uri.parse(uri).getPath();
        }
        if (!uri.startsWith("/")) {
            return new File(getFilesDir(), uri).getPath();
        }
        return uri;
    }

    /**
     * A resource item names a raw resource, by id or by file name (without its extension).
     */
    private int getRawResourceId(String uri) throws FileNotFoundException {
        int id = 0;
        if (uri.matches("\\d+")) {
            id = Integer.parseInt(uri);
        } else {
            String name = uri.substring(uri.lastIndexOf('/') + 1);
            int dot = name.lastIndexOf('.');
            if (dot > 0) {
                name = name.substring(0, dot);
            }
            id = getResources().getIdentifier(name, "raw", getPackageName());
        }
        if (id == 0) {
            throw new FileNotFoundException("no raw resource " + uri);
        }
        return id;
    }

    /**
     * Pauses a playing track and reports its position once. A track still preparing stays paused
     * when ready.
     */
    private void pause() {
        playbackRequested = false;
        if (playerState == PlayerState.Playing && isPrepared()) {
            player.pause();
            setState(PlayerState.Paused);
            broadcastPosition(getCurrentItem().uri, player.getCurrentPosition());
        }
    }

    /**
     * Releases the player, drops a waiting play, and reports position 0 for the item, so it
     * starts from the beginning next time.
     */
    private void stop() {
        pendingPlay = false;
        playbackRequested = false;
        boolean wasActive = isActive();
        releasePlayer();
        startPosition = 0;
        if (currentItem != null && wasActive) {
            broadcastPosition(currentItem.uri, 0);
        }
        setState(PlayerState.Stopped);
    }

    /**
     * NEXT moves by the manual rules (always moves, wraps at the end), PREVIOUS moves back. When a
     * track was loaded (preparing, playing or paused) the new one plays; otherwise only the index
     * moves.
     */
    private void moveTrack(boolean forward) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        boolean wasActive = isActive();
        int index = forward ? playlist.next(Playlist.PlaylistAdvanceMode.MANUAL) : playlist.previous();
        if (!playlist.isValidIndex(index)) {
            return;
        }
        if (wasActive) {
            playbackRequested = true;
            startTrack(index, 0);
        } else {
            currentTrackIndex = index;
            currentItem = playlist.getItem(index);
            broadcastTrackChanged();
        }
    }

    /**
     * The finished item's position goes back to 0. The playlist then picks the next track by its
     * repeat and shuffle modes; -1 ends playback.
     */
    private void onTrackCompleted() {
        AudioItem finished = getCurrentItem();
        prepared = false;
        broadcastPosition(finished.uri, 0);
        int index = playlist != null ? playlist.next(Playlist.PlaylistAdvanceMode.AUTO) : -1;
        if (index == -1 || !playlist.isValidIndex(index)) {
            releasePlayer();
            startPosition = 0;
            setState(PlayerState.Stopped);
        } else {
            startTrack(index, 0);
        }
    }

    /**
     * Takes over a playlist from the playlist manager. A waiting PLAY for it plays now. Another
     * instance of the playlist in use replaces it, keeping its current index, player state and
     * modes.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        if (pendingPlay && (pendingPlaylistId == null || pendingPlaylistId.equals(newPlaylist.id))) {
            pendingPlay = false;
            if (repeatMode != null) {
                newPlaylist.repeatMode = repeatMode;
            }
            setPlaylist(newPlaylist);
            play(pendingTrackIndex, pendingSeekTo);
            return;
        }
        if (playlist == null || playlist == newPlaylist || !playlist.isSamePlaylist(newPlaylist)) {
            return;
        }
        int index = findItem(newPlaylist, currentItem, playlist.getCurrentIndex());
        if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
        }
        newPlaylist.repeatMode = repeatMode != null ? repeatMode : playlist.repeatMode;
        newPlaylist.shuffleMode = playlist.shuffleMode;
        newPlaylist.playerState = playerState;
        playlist = newPlaylist;
        currentTrackIndex = playlist.getCurrentIndex();
    }

    /**
     * The index of item in list: hint when the item there is the same, else the index of its uri.
     * Without an item, the hint.
     */
    private static int findItem(Playlist list, AudioItem item, int hint) {
        if (item == null) {
            return hint;
        }
        if (item.isSame(list.getItem(hint))) {
            return hint;
        }
        return list.indexOf(item.uri);
    }

    /**
     * Stops with an error: state Stopped, then ERROR with a message naming the item.
     */
    private void fail(AudioItem item, String reason) {
        releasePlayer();
        startPosition = 0;
        setState(PlayerState.Stopped);
        String name = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        String message = "Unable to play \"" + name + "\"";
        if (reason != null && reason.length() > 0) {
            message += ": " + reason;
        }
        broadcastError(message);
    }

    private static String describeError(int what, int extra) {
        int code = extra != 0 ? extra : what;
        switch (code) {
            case MediaPlayer.MEDIA_ERROR_IO:
                return "read error";
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                return "malformed media";
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                return "unsupported format";
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                return "timed out";
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                return "media server died";
            default:
                return "media error " + what + " (" + extra + ")";
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            MediaPlayer old = player;
            player = null;
            old.release();
        }
        prepared = false;
        streaming = false;
        playingCachedFile = false;
    }

    /**
     * Every state change is written to the playlist and broadcast; Playing runs the position
     * ticker, any other state ends it.
     */
    private void setState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        handler.removeCallbacks(positionTicker);
        if (state == PlayerState.Playing) {
            handler.postDelayed(positionTicker, POSITION_INTERVAL_MILLIS);
        }
        recordCacheState(getCurrentItem(), state);
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        send(intent);
    }

    /**
     * The screens show the cache map's state for the current item (falling back to the player's
     * only when it has none), so the player's state is written there: STREAMING or PLAYING while
     * playing, PAUSED, and STOPPED in place of those when stopped or left for another track. A
     * queued or running download keeps its state.
     */
    private void recordCacheState(AudioItem item, PlayerState state) {
        AudioCacheMap map = AudioCacheService.getMap(CACHE_FILENAME);
        if (map == null || item.uri == null || item.uri.length() == 0) {
            return;
        }
        CacheItem.CacheState old = map.getStatus(item.uri);
        boolean playerOwned = old == CacheItem.CacheState.PLAYING || old == CacheItem.CacheState.STREAMING
                || old == CacheItem.CacheState.PAUSED;
        if (state == PlayerState.Stopped) {
            if (playerOwned) {
                map.setStatus(item.uri, CacheItem.CacheState.STOPPED);
            }
        } else if (state != PlayerState.Preparing && old != CacheItem.CacheState.QUEUED
                && old != CacheItem.CacheState.DOWNLOADING) {
            map.setStatus(item.uri, state == PlayerState.Paused ? CacheItem.CacheState.PAUSED
                    : streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        }
    }

    private void broadcastTrackChanged() {
        Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
        send(intent);

        Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_TITLE, getNowPlayingText());
        send(textIntent);
    }

    private void broadcastPosition(String uri, int position) {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_FILE, uri);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        send(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        if (broadcastManager == null) {
            broadcastManager = LocalBroadcastManager.getInstance(this);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
