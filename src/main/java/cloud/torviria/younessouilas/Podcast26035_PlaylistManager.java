/*
 * Runs playlist work on one background worker: it loads a playlist from a file, expands the
 * current playlist with tracks taken from string-array resources, and saves a playlist to a file,
 * handling one intent at a time. Each step writes its status to a private preferences file, so the
 * static `getStatus` helpers can read progress from any component. Results go out as local
 * broadcasts. The static `currentPlaylist` links the actions: a load publishes it, an expand reads
 * and replaces it, and a save writes it. `CANCEL_ACTION` is handled on the main thread in
 * `onStartCommand`, which reaches into the store or builder that the worker is using.
 */
package cloud.torviria.younessouilas;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast26035_PlaylistManager extends IntentService {
	/**
	 * Action names, broadcast names and the preference file name are built from this prefix; extra
	 * keys use EXTRA_PREFIX instead.
	 */
	private final static String PREFIX =
			"cloud.torviria.younessouilas.Podcast26035.PlaylistManager.";
	public static String getPrefix() {
		return PREFIX;
	}
	/**
	 * The preference file name is PREFIX without its trailing dot, giving
	 * "cloud.torviria.younessouilas.Podcast26035.PlaylistManager".
	 */
	private final static String PREFERENCES = PREFIX.substring(0,
			PREFIX.length()-1);
	// Extra keys use a prefix without the service name
	private final static String EXTRA_PREFIX =
			"cloud.torviria.younessouilas.PlaylistManager.";
	/**
	 * Key under which the status enum's name is stored in the PREFERENCES file.
	 */
	private final static String STATUS = "STATUS";

	/**
	 * In-memory copy of the last status set; broadcasts copy its name into STATUS_EXTRA, and
	 * onDestroy checks it for SAVING.
	 */
	private volatile PlaylistLoadStatus status =
			PlaylistLoadStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand, on the main thread, cancels whatever builder or store the
	 * worker thread is using at that moment.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives a service instance and can be set or read by other classes
	 * without a running service.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	// Intent Actions
	public static final String LOAD_ACTION = PREFIX+"action.LOAD";
	public static final String EXPAND_ACTION = PREFIX+"action.EXPAND";
	// Extra keys for all actions
	public static final String FILENAME = EXTRA_PREFIX+"extra.FILENAME";
	// Extra keys for LOAD_ACTION action
	public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX +
			"extra.MAX_AGE_MILLISECS";
	// Extra keys for EXPAND_ACTION action and for broadcasts
	public static final String STATUS_EXTRA = EXTRA_PREFIX+"extra.STATUS";
	public static final String FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
	public static final String TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
	public static final String TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	public static final String SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	public static final String PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
	// Intent actions
	public static final String SAVE_ACTION = PREFIX+"action.SAVE";
	public static final String CANCEL_ACTION = PREFIX+"action.CANCEL";
	// Broadcast actions
	public final static String PLAYLIST_LOADED_ACTION =
			PREFIX+"broadcast.PLAYLIST_LOADED";
	public final static String PLAYLIST_NOT_LOADED_ACTION =
			PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	public final static String PLAYLIST_EXPANDED_ACTION =
			PREFIX+"broadcast.PLAYLIST_EXPANDED";
	public final static String ERROR_ACTION = PREFIX+"broadcast.ERROR";
	public final static String PLAYLIST_SAVED_ACTION =
			PREFIX+"broadcast.PLAYLIST_SAVED";

	public Podcast26035_PlaylistManager() {
		super("Podcast26035_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
	 * PlaylistLoadStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistLoadStatus getStatus(ContextWrapper context) {
		PlaylistLoadStatus result = PlaylistLoadStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if(null != sp && sp.contains(STATUS))
			result = PlaylistLoadStatus.valueOf(sp.
					getString(STATUS, PlaylistLoadStatus.UNKNOWN.name()));
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistLoadStatus.EXPANDING == getStatus(context);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistLoadStatus status = getStatus(context);
		return PlaylistLoadStatus.LOADING == status ||
				PlaylistLoadStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistLoadStatus status = getStatus(context);
		return PlaylistLoadStatus.SAVING == status ||
				PlaylistLoadStatus.EXPANDING == status;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Creates an intent with parameters
	 * 1) intent action == LOAD_ACTION
	 * 2) extra FILENAME = filename
	 * 3) maxAgeMillisecs = 0 (load regardless of age)
	 * @param context Context subclass
	 * @return Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(LOAD_ACTION, null, context,
				Podcast26035_PlaylistManager.class);
		i.putExtra(FILENAME, filename);
		i.putExtra(MAX_AGE_MILLISECS, 0L);
		return i;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast helper below depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Returns null on every failure path. A stale, missing or unreadable file sets STALE,
	 * NOT_FOUND or ERROR_LOADING. A cancelled or FAILED load returns without setting any status,
	 * so LOADING stays in place. The store is put in the field before load() runs, so a cancel can
	 * mark it during the load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		playlistStore = new Playlist.PlaylistStore();
		if(null != playlistStore) {
			try {
				// The time is taken before the load, so time spent reading the file does not add
				// to the age.
				long now = System.currentTimeMillis();
				playlistStore.load(this,  filename);
				if(playlistStore.isCancelled() || playlistStore.state ==
						Playlist.PlaylistStore.LoadState.FAILED) {
					return null;
				}
				long playlistAge = now - playlistStore.timestamp;
				// The age check runs only when maxAgeMillisecs is above 0. With the default
				// 86,400,000 ms, a file stamped 90,000,000 ms ago is STALE. A timestamp in the
				// future gives a negative age, which also counts as STALE.
				if(maxAgeMillisecs > 0L && (playlistAge < 0L ||
						playlistAge > maxAgeMillisecs)) {
					setStatus(PlaylistLoadStatus.STALE);
					return null;
				}
				result = new Playlist(playlistStore, this);
				setStatus(PlaylistLoadStatus.FRESH);
				// Pass loaded playlist to AudioService
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistLoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistLoadStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * commit() writes synchronously, so static readers see the new status at once; every caller
	 * runs inside onHandleIntent on the worker thread.
	 */
	private void setStatus(PlaylistLoadStatus newStatus) {
		status = newStatus;
		putStatus(STATUS, status);
	}

	private void putStatus (String key, PlaylistLoadStatus value) {
		SharedPreferences sp = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (null != sp) {
			SharedPreferences.Editor spe = sp.edit();
			if(null != spe) {
				spe.putString(key, value.name());
				spe.commit();
			}
		}
	}

	/**
	 * The status name tells receivers which stage failed; filename and playlist id are added only
	 * when known.
	 */
	private void broadcastError(String errorFilename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ERROR_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(STATUS_EXTRA, status.name());
		if(null != errorFilename)
			i.putExtra(FILENAME, errorFilename);
		if(null != playlistId)
			i.putExtra(PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent i = new Intent();
		i.setAction(PLAYLIST_LOADED_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Publishing the loaded playlist here is what later EXPAND and SAVE intents act on.
		currentPlaylist = playlist;
		i.putExtra(FILENAME, filename);
		i.putExtra(PLAYLIST_ID, currentPlaylist.id);
		broadcastManager.sendBroadcast(i);

	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(PLAYLIST_SAVED_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist;
			String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// Stored first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistLoadStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME);
				// Without the extra, the default is 24 hours (24 × 3600 × 1000 = 86,400,000 ms);
				// createLoadIntent passes 0 to turn the age check off.
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS,
						24 * 3600L * 1000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked before the null test, so a cancelled load is reported as
					// CANCELLED_LOADING through ERROR_ACTION rather than PLAYLIST_NOT_LOADED. A
					// builder left over from an earlier expand also counts if it was cancelled.
					if (cancelled || (playlistStore != null &&
							playlistStore.isCancelled()) || (playlistExpander != null &&
							playlistExpander.isCancelled())) {
						setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// Reached on a null result without cancellation, and the broadcast carries
					// whichever status loadPlaylist left.
					if(null == playlist) {
						Intent i = new Intent();
						i.setAction(PLAYLIST_NOT_LOADED_ACTION);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(STATUS_EXTRA, status.name());
						i.putExtra(FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					} else {
						broadcastPlaylistLoaded(filename, playlist);
					}
				} else {
					// A null or empty filename is treated as a load error.
					setStatus(PlaylistLoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (EXPAND_ACTION.equals(action)) {
				// Builds a new playlist from the current playlist's id, title and metadata plus
				// the tracks listed in four string-array resources.
				setStatus(PlaylistLoadStatus.EXPANDING);
				Playlist current = Podcast26035_PlaylistManager.
						getCurrentPlaylist();
				playlist = null;
				if (null == current) {
					setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = current.id;
				// A missing extra leaves id 0, which getStringArray rejects with
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID,
						0);
				int trackTypesResId = intent.getIntExtra(TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(FILENAME);
				// Saving happens only when the flag is set and the filename is not empty; a null
				// filename still passes here, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename) ? false :
						intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					if (null != current) {
						Resources r = getResources();
						if (null != r) {
							// Stored in the field before tracks are added, so a cancel arriving
							// during addTracks or build can reach it.
							playlistExpander =
									new Playlist.PlaylistBuilder(current.id,
											current.title);
							if (null != playlistExpander) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descs = r.getStringArray(descriptionsResId);
								String[] trackTypes =
										r.getStringArray(trackTypesResId);
								playlistExpander.description = current.description;
								playlistExpander.imageUrl = current.imageUrl;
								playlistExpander.link = current.link;
								playlistExpander.language = current.language;
								playlist = playlistExpander.addTracks(files, titles,
										descs, trackTypes).build();
							}
						}
					}
				}
				// A cancellation during the build wins even if build() returned a playlist.
				if (null != playlistExpander && playlistExpander.isCancelled()) {
					setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (null != playlist) {
						setStatus(PlaylistLoadStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (null != playlist) {
							Intent i = new Intent();
							i.setAction(PLAYLIST_EXPANDED_ACTION);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a later SAVE
							// writes the expanded version.
							currentPlaylist = playlist;
							i.putExtra(PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
						// The save runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (SAVE_ACTION.equals(action)) {
				// Saves whatever playlist is current at the time; savePlaylist rejects a null
				// playlist or filename.
				setStatus(PlaylistLoadStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(FILENAME));
			}
			else if (CANCEL_ACTION.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if(null != playlistStore) {
				playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
			if(null != playlistExpander) {
				playlistExpander.cancel();
			}
			// stopSelf() without a start id stops the service even with intents still queued;
			// onDestroy then cancels any unfinished store or builder.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A store that is still pending or running is marked CANCELLED unless a save is in
		// progress, so a save is left to finish.
		if (status != PlaylistLoadStatus.SAVING &&
				null != playlistStore && (playlistStore.state ==
				Playlist.PlaylistStore.LoadState.PENDING || playlistStore.state ==
				Playlist.PlaylistStore.LoadState.RUNNING)) {
			playlistStore.state =
					Playlist.PlaylistStore.LoadState.CANCELLED;
		}
		if (null != playlistExpander && (playlistExpander.state ==
									Playlist.PlaylistBuilder.BuilderState.PENDING ||
									playlistExpander.state ==
											Playlist.PlaylistBuilder.BuilderState.RUNNING))
		playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * The parameter hides the static field of the same name. The new store is put in the field so
	 * onDestroy sees it, and the SAVING status keeps onDestroy from cancelling it.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		if(null != currentPlaylist && !"".equals(filename) && null !=
				filename) {
			setStatus(PlaylistLoadStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(currentPlaylist);
			if(null != playlistStore) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistLoadStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistLoadStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistLoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
