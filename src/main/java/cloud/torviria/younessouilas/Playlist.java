package cloud.torviria.younessouilas;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The episodes of a podcast in play order, with the current position and the repeat and shuffle
 * modes that move it. Playlists are made by PlaylistBuilder or read back from a PlaylistStore.
 * The fields are public so the screens and the audio service share one instance and see each
 * other's changes.
 */
public class Playlist {
	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}
	public enum ShuffleMode {SEQUENTIAL, SHUFFLE}
	/** Where the tracks came from: the app's own arrays (MANUAL) or a feed. */
	public enum PlaylistSource {MANUAL, FEED}
	/** MANUAL is a user's next/previous, AUTO the move when a track ends. */
	public enum PlaylistAdvanceMode {MANUAL, AUTO}

	/**
	 * Shared by all playlists for shuffling. Made on first use by ensureInitialized.
	 */
	private static Random random;

	public String id;
	public String title;
	public String name;
	public String description;
	public String imageUrl;
	public String link;
	public String language;
	/** The PlaylistSource name the playlist was built from. */
	public String origin;
	/** Path of the file the playlist was loaded from; null for a playlist that was built. */
	public String location;
	/** Asset folder of the tracks; may be null or empty. */
	public String folder;
	/**
	 * Class name of the screen that owns the playlist (the builder's id) and its simple name. The
	 * episode screen adopts the service's playlist only when its own class matches one of them.
	 */
	public String ownerClassName;
	public String ownerTag;
	/** When the tracks were built, in milliseconds since the epoch. */
	public long updated;
	public List<AudioItem> items;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	private int currentIndex = -1;

	private Playlist() {
		items = new ArrayList<AudioItem>();
	}

	private Playlist(PlaylistBuilder builder) {
		id = builder.id;
		title = builder.title;
		name = builder.name;
		description = builder.description;
		imageUrl = builder.imageUrl;
		link = builder.link;
		language = builder.language;
		folder = builder.folder;
		origin = null != builder.source ? builder.source.name() : null;
		setOwner(id);
		updated = builder.timestamp > 0L ? builder.timestamp :
				System.currentTimeMillis();
		items = null != builder.items ? new ArrayList<AudioItem>(builder.items) :
				new ArrayList<AudioItem>();
		if (null != builder.repeatMode)
			repeatMode = builder.repeatMode;
		if (null != builder.shuffleMode)
			shuffleMode = builder.shuffleMode;
	}

	/**
	 * Takes the playlist a successful PlaylistStore.load read. location becomes the path of the
	 * file it was read from.
	 * @throws IllegalStateException if the store has loaded nothing
	 */
	public Playlist(PlaylistStore store, Context context) {
		Playlist loaded = null != store ? store.playlist : null;
		if (null == loaded)
			throw new IllegalStateException("The playlist store holds no playlist");
		id = loaded.id;
		title = loaded.title;
		name = loaded.name;
		description = loaded.description;
		imageUrl = loaded.imageUrl;
		link = loaded.link;
		language = loaded.language;
		origin = loaded.origin;
		folder = loaded.folder;
		setOwner(id);
		updated = store.timestamp;
		items = new ArrayList<AudioItem>(loaded.items);
		repeatMode = loaded.repeatMode;
		shuffleMode = loaded.shuffleMode;
		currentIndex = isValidIndex(loaded.currentIndex) ? loaded.currentIndex : -1;
		if (null != context && null != store.filename)
			location = context.getFileStreamPath(store.filename).getPath();
	}

	/**
	 * The owner is the class named by the id; the tag is its simple name, so
	 * "cloud.torviria.younessouilas.Podcast26035_Episode" gives "Podcast26035_Episode".
	 */
	private void setOwner(String ownerId) {
		ownerClassName = ownerId;
		ownerTag = null != ownerId ?
				ownerId.substring(ownerId.lastIndexOf('.') + 1) : null;
	}

	/**
	 * The app's switch between a playlist the playlist manager loads, expands and saves (true)
	 * and one the list screen builds straight from its arrays (false).
	 */
	public static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(
				R.bool.Podcast26035_playlist_expandable);
	}

	/**
	 * Makes the shared shuffle generator, so playlists can be moved and compared from any screen.
	 */
	public static synchronized void ensureInitialized() {
		if (null == random)
			random = new Random();
	}

	private static synchronized int randomInt(int bound) {
		ensureInitialized();
		return random.nextInt(bound);
	}

	public int size() {
		return null != items ? items.size() : 0;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	/** The item at index, or null for an index outside the list. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The uri of the item at index, or null for an index outside the list. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return null != item ? item.uri : null;
	}

	/** -1 when there is no current item. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An index outside the list clears the current item (-1). */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return -1 != currentIndex && index == currentIndex;
	}

	/** Null when there is no current item. */
	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Position of the first item with this uri, -1 if none. */
	public int indexOf(String uri) {
		for (int i = 0, n = size(); i < n; i++) {
			AudioItem item = items.get(i);
			if (null != item && ObjectUtils.equal(uri, item.uri))
				return i;
		}
		return -1;
	}

	/**
	 * Same playlist means same id, whatever the items or position. False for null.
	 */
	public boolean isSamePlaylist(Playlist other) {
		return null != other && ObjectUtils.equal(id, other.id);
	}

	/**
	 * Moves the current index and returns it.
	 * AUTO (a track ended): ONE_TRACK stays on the same index; SHUFFLE picks another index at
	 * random; otherwise the next index, wrapping with ALL_TRACKS, and with OFF at the end it
	 * returns -1 and leaves the index, meaning playback stops.
	 * MANUAL always moves: a random other index when shuffling, else the next one, wrapping.
	 * With no current item the first (or a random) index is taken. -1 for an empty list.
	 */
	public int next(PlaylistAdvanceMode mode) {
		int count = size();
		if (0 == count)
			return -1;
		boolean shuffle = ShuffleMode.SHUFFLE == shuffleMode && count > 1;
		if (!isValidIndex(currentIndex)) {
			currentIndex = shuffle ? randomInt(count) : 0;
			return currentIndex;
		}
		if (PlaylistAdvanceMode.AUTO == mode) {
			if (RepeatMode.ONE_TRACK == repeatMode)
				return currentIndex;
			if (!shuffle && currentIndex + 1 >= count && RepeatMode.ALL_TRACKS != repeatMode)
				return -1;
		}
		if (shuffle) {
			// Draws from the other count - 1 indices, skipping the current one.
			int pick = randomInt(count - 1);
			currentIndex = pick >= currentIndex ? pick + 1 : pick;
		} else {
			currentIndex = (currentIndex + 1) % count;
		}
		return currentIndex;
	}

	/**
	 * Moves back one, from the first (or no current item) to the last. -1 for an empty list.
	 */
	public int previous() {
		int count = size();
		if (0 == count)
			return -1;
		currentIndex = currentIndex > 0 && currentIndex < count ? currentIndex - 1 :
				count - 1;
		return currentIndex;
	}

	/**
	 * Collects a playlist's fields and tracks; build() makes the Playlist. The playlist manager
	 * runs addTracks on its worker thread and may cancel it from the main thread.
	 */
	public static class PlaylistBuilder {
		public enum BuilderState {INITIAL, PENDING, RUNNING, COMPLETE, CANCELLED}

		public String id;
		public String title;
		public String name;
		public String description;
		public String imageUrl;
		public String link;
		public String language;
		public String folder;
		public PlaylistSource source = PlaylistSource.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ArrayList<AudioItem> items;
		/** When the tracks were added; 0 until then, and build() then uses the build time. */
		public long timestamp;
		public volatile BuilderState state = BuilderState.INITIAL;

		/**
		 * A playlist owned by the given context's class and titled with the app's label. Callers
		 * usually set id to the screen that will show it.
		 */
		public PlaylistBuilder(Context context) {
			if (null != context) {
				id = context.getClass().getName();
				CharSequence label = context.getApplicationInfo().loadLabel(
						context.getPackageManager());
				title = null != label ? label.toString() : null;
			}
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds one item per row of the four parallel arrays: uri, title, description and the
		 * AudioItemType name. Arrays that are missing or of different lengths add nothing. A
		 * cancel between rows stops here and leaves the state CANCELLED; otherwise the state ends
		 * COMPLETE with timestamp set to now.
		 * @throws IllegalArgumentException for a type name that is not an AudioItemType
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles,
				String[] descs, String[] types) {
			if (isCancelled())
				return this;
			state = BuilderState.RUNNING;
			if (null == items)
				items = new ArrayList<AudioItem>();
			if (null != files && null != titles && null != descs && null != types &&
					files.length == titles.length && files.length == descs.length &&
					files.length == types.length) {
				items.ensureCapacity(items.size() + files.length);
				for (int i = 0; i < files.length; i++) {
					if (isCancelled())
						return this;
					AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
					itemBuilder.uri = files[i];
					itemBuilder.title = titles[i];
					itemBuilder.description = descs[i];
					itemBuilder.type = AudioItem.AudioItemType.valueOf(types[i]);
					items.add(itemBuilder.build());
				}
			}
			timestamp = System.currentTimeMillis();
			if (BuilderState.RUNNING == state)
				state = BuilderState.COMPLETE;
			return this;
		}

		/**
		 * Makes a playlist of the fields and items gathered so far (the items list is copied).
		 * Its owner is the id; updated is the timestamp, or now when no tracks were added.
		 */
		public Playlist build() {
			return new Playlist(this);
		}

		public void cancel() {
			state = BuilderState.CANCELLED;
		}

		public boolean isCancelled() {
			return BuilderState.CANCELLED == state;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's files directory and loads it back. The "timestamp"
	 * saved is the playlist's build time, so its age counts from when the tracks were built, not
	 * from the last save. Another thread may set state to CANCELLED to stop a load.
	 */
	public static class PlaylistStore {
		public enum LoadState {PENDING, RUNNING, COMPLETE, FAILED, CANCELLED}

		public volatile LoadState state = LoadState.PENDING;
		/** Build time of the stored playlist, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;
		private String filename;

		/** An empty store to load into. */
		public PlaylistStore() {
		}

		/** A store that saves the given playlist. */
		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
			if (null != playlist)
				timestamp = playlist.updated;
		}

		public boolean isCancelled() {
			return LoadState.CANCELLED == state;
		}

		/**
		 * Reads the file from the context's files directory. Returns early, leaving the state
		 * CANCELLED, when cancelled; ends COMPLETE on success.
		 * @throws FileNotFoundException when there is no such file
		 * @throws IOException when it cannot be read or is not a playlist (state FAILED)
		 */
		public void load(Context context, String filename) throws IOException {
			if (isCancelled())
				return;
			state = LoadState.RUNNING;
			this.filename = filename;
			try {
				String text = readFile(context, filename);
				if (null == text)
					return;
				Playlist loaded = fromJson(new JSONObject(text));
				if (null == loaded)
					return;
				playlist = loaded;
				if (LoadState.RUNNING == state)
					state = LoadState.COMPLETE;
			} catch (JSONException | IllegalArgumentException e) {
				failed();
				throw new IOException("Bad playlist file " + filename, e);
			} catch (IOException e) {
				failed();
				throw e;
			}
		}

		/**
		 * Writes the playlist to a temporary file and renames it over the file, so an existing
		 * playlist is only replaced by a complete one.
		 * @throws IOException when there is no playlist or it cannot be written (state FAILED)
		 */
		public void save(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			this.filename = filename;
			try {
				if (null == playlist)
					throw new IOException("No playlist to save");
				if (playlist.updated <= 0L)
					playlist.updated = System.currentTimeMillis();
				timestamp = playlist.updated;
				String text = toJson(playlist).toString();
				String tempName = filename + ".tmp";
				Writer writer = new OutputStreamWriter(context.openFileOutput(tempName,
						Context.MODE_PRIVATE), StandardCharsets.UTF_8);
				try {
					writer.write(text);
				} finally {
					writer.close();
				}
				File temp = context.getFileStreamPath(tempName);
				if (!temp.renameTo(context.getFileStreamPath(filename))) {
					temp.delete();
					throw new IOException("Cannot replace " + filename);
				}
				if (LoadState.RUNNING == state)
					state = LoadState.COMPLETE;
			} catch (JSONException e) {
				failed();
				throw new IOException("Cannot write playlist " + filename, e);
			} catch (IOException e) {
				failed();
				throw e;
			}
		}

		private void failed() {
			if (LoadState.CANCELLED != state)
				state = LoadState.FAILED;
		}

		/** The file's text, or null when cancelled while reading. */
		private String readFile(Context context, String filename) throws IOException {
			FileInputStream in = context.openFileInput(filename);
			StringBuilder text = new StringBuilder();
			Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
			try {
				char[] buffer = new char[4096];
				int count;
				while (-1 != (count = reader.read(buffer))) {
					if (isCancelled())
						return null;
					text.append(buffer, 0, count);
				}
			} finally {
				reader.close();
			}
			return text.toString();
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("timestamp", playlist.updated);
			json.put("id", playlist.id);
			json.put("title", playlist.title);
			json.put("name", playlist.name);
			json.put("description", playlist.description);
			json.put("imageUrl", playlist.imageUrl);
			json.put("link", playlist.link);
			json.put("language", playlist.language);
			json.put("origin", playlist.origin);
			json.put("folder", playlist.folder);
			json.put("repeatMode", null != playlist.repeatMode ?
					playlist.repeatMode.name() : null);
			json.put("shuffleMode", null != playlist.shuffleMode ?
					playlist.shuffleMode.name() : null);
			json.put("currentIndex", playlist.currentIndex);
			JSONArray array = new JSONArray();
			for (int i = 0, n = playlist.size(); i < n; i++) {
				AudioItem item = playlist.items.get(i);
				if (null == item)
					continue;
				JSONObject jsonItem = new JSONObject();
				jsonItem.put("uri", item.uri);
				jsonItem.put("title", item.title);
				jsonItem.put("description", item.description);
				jsonItem.put("artist", item.artist);
				jsonItem.put("album", item.album);
				jsonItem.put("year", item.year);
				jsonItem.put("date", item.date);
				jsonItem.put("duration", item.duration);
				jsonItem.put("type", null != item.type ? item.type.name() : null);
				array.put(jsonItem);
			}
			json.put("items", array);
			return json;
		}

		/**
		 * Reads a playlist and sets timestamp. A missing "timestamp" or "items" is an error.
		 * Returns null when cancelled between items.
		 */
		private Playlist fromJson(JSONObject json) throws JSONException {
			Playlist result = new Playlist();
			timestamp = json.getLong("timestamp");
			result.updated = timestamp;
			result.id = getString(json, "id");
			result.title = getString(json, "title");
			result.name = getString(json, "name");
			result.description = getString(json, "description");
			result.imageUrl = getString(json, "imageUrl");
			result.link = getString(json, "link");
			result.language = getString(json, "language");
			result.origin = getString(json, "origin");
			result.folder = getString(json, "folder");
			String repeat = getString(json, "repeatMode");
			if (null != repeat)
				result.repeatMode = RepeatMode.valueOf(repeat);
			String shuffle = getString(json, "shuffleMode");
			if (null != shuffle)
				result.shuffleMode = ShuffleMode.valueOf(shuffle);
			result.currentIndex = json.optInt("currentIndex", -1);
			JSONArray array = json.getJSONArray("items");
			for (int i = 0, n = array.length(); i < n; i++) {
				if (isCancelled())
					return null;
				JSONObject jsonItem = array.getJSONObject(i);
				AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
				builder.uri = getString(jsonItem, "uri");
				builder.title = getString(jsonItem, "title");
				builder.description = getString(jsonItem, "description");
				builder.artist = getString(jsonItem, "artist");
				builder.album = getString(jsonItem, "album");
				builder.year = getString(jsonItem, "year");
				builder.date = getString(jsonItem, "date");
				builder.duration = jsonItem.optInt("duration", 0);
				String type = getString(jsonItem, "type");
				if (null != type)
					builder.type = AudioItem.AudioItemType.valueOf(type);
				result.items.add(builder.build());
			}
			return result;
		}

		/** The string under key, or null when it is missing or JSON null. */
		private static String getString(JSONObject json, String key) throws JSONException {
			return json.isNull(key) ? null : json.getString(key);
		}
	}
}
