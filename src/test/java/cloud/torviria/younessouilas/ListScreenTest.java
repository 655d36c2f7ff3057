/*
 * Robolectric tests for the launcher list screen and for the playlist manager service that loads,
 * expands and saves its playlist file. Each test starts from a cleared static playlist. It then
 * launches with no file, writes a file of a chosen age through Playlist.PlaylistStore, or sends
 * intents to the manager directly. A local broadcast receiver records every manager broadcast in
 * order, so tests can check the rows shown and the exact sequence of load, expand and save.
 * host.pump() must run after any action that queues work and before its results are checked.
 */
package cloud.torviria.younessouilas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The list screen's jobs, from the launcher activity, and the playlist manager behind them. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
    /**
     * Playlist file name shared by saveJson, savedTitles and the manager intents, so the launched
     * screen reads and writes the same file the test inspects.
     */
    private static final String FILE = "Podcast26035_playlist.json";
    /**
     * Prefix of the manager's action strings: broadcasts add "broadcast." plus a name, and
     * commands add "action." plus a name.
     */
    private static final String MANAGER = "cloud.torviria.younessouilas.Podcast26035.PlaylistManager.";
    /**
     * Rows expected whenever the screen expands its built-in arrays instead of loading a file.
     */
    private static final List<String> ARRAY_TITLES = Arrays.asList("Episode 1: Welcome",
            "Episode 2: Getting Started", "Episode 3: Questions and Answers");

    /**
     * Harness that owns the application, activities and services; setUp builds a new one for each
     * test.
     */
    private AppHost host;
    /** Each manager broadcast as "ACTION/status at delivery". */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // External storage is marked mounted before anything launches, so every test sees usable
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clears the manager's static current playlist, so a playlist left by an earlier test
        // cannot be loaded or saved by this one.
        Podcast26035_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerMap("audio_cache.dat", null);
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast names are recorded; an action missing from this list would
        // never appear in broadcasts.
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + action);
        }
        // IntentFilter matching requires every category on an intent to be in the filter, so
        // intents carrying CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(Podcast26035_PlaylistManager.STATUS_EXTRA);
                // Strips MANAGER and the ten characters of "broadcast.", so
                // ".../broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED". When the intent has no
                // status extra, the manager's stored status at delivery is used instead.
                broadcasts.add(intent.getAction().substring(MANAGER.length() + 10) + "/"
                        + (status != null ? status : status().name()));
            }
        }, filter);
    }

    private PlaylistLoadStatus status() {
        return Podcast26035_PlaylistManager.getStatus(host.app);
    }

    private Podcast26035 launch() {
        return host.launch(Podcast26035.class, null).get();
    }

    /**
     * Builds each row afresh with the adapter's getView instead of reading laid-out children, so
     * every title is returned even before layout.
     */
    private static List<String> rows(Podcast26035 screen) {
        ListView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.episode_title)).getText().toString());
        }
        return titles;
    }

    /** Saves the app's playlist file through its own store, built ageMillis ago, on its first item. */
    private void saveJson(long ageMillis) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                "cloud.torviria.younessouilas.Podcast26035_Episode", "Podcast");
        builder.name = "Podcast26035/podcast_playlist_0";
        builder.items = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
            item.uri = "http://podcast.invalid/" + i + ".mp3";
            item.title = "Saved " + i;
            item.description = "About " + i;
            item.type = AudioItem.AudioItemType.REMOTE_FILE;
            // Item 1 carries artist, album and a date for the share text. Item 2 gets a date two
            // days back (2 × 86,400,000 ms), so its episode screen reads "2 days ago". Item 3 has
            // no date.
            if (i == 1) {
                item.artist = "Ann";
                item.album = "Talks";
                item.year = item.date = "2024-01-15";
            } else if (i == 2) {
                item.date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
                        .format(new Date(System.currentTimeMillis() - 2 * 86400000L));
            }
            builder.items.add(item.build());
        }
        // The timestamp sets the file's age. Callers pass one hour (3,600,000 ms), which the tests
        // expect to load as FRESH, or 25 hours, which they expect to be STALE.
        builder.timestamp = System.currentTimeMillis() - ageMillis;
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(0);
        new Playlist.PlaylistStore(playlist).save(host.app, FILE);
    }

    /**
     * Reads the file back through a new store, apart from the screen, to check what was actually
     * written.
     */
    private List<String> savedTitles() throws Exception {
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(host.app, FILE);
        List<String> titles = new ArrayList<>();
        for (AudioItem item : new Playlist(store, host.app).items) {
            titles.add(item.title);
        }
        return titles;
    }

    @Test
    public void launchWithoutFileExpandsTheArraysAndSavesThem() throws Exception {
        Podcast26035 screen = launch();
        assertEquals(ARRAY_TITLES, rows(screen));
        // With no file the load fails as NOT_FOUND, then the arrays are expanded and saved; by
        // then both later broadcasts carry SAVED as their status.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED/NOT_FOUND", "PLAYLIST_EXPANDED/SAVED",
                "PLAYLIST_SAVED/SAVED"), broadcasts);
        assertEquals(PlaylistLoadStatus.SAVED, status());
        assertEquals(ARRAY_TITLES, savedTitles());
    }

    @Test
    public void freshFileIsLoaded() throws Exception {
        saveJson(3600000L);
        assertEquals(Arrays.asList("Saved 1", "Saved 2", "Saved 3"), rows(launch()));
        // A fresh file is loaded without expansion but is still saved once.
        assertEquals(Arrays.asList("PLAYLIST_LOADED/FRESH", "PLAYLIST_SAVED/SAVED"), broadcasts);
    }

    @Test
    public void staleFileIsExpandedAgain() throws Exception {
        saveJson(25 * 3600000L);
        assertEquals(ARRAY_TITLES, rows(launch()));
        // The stale file is replaced by the array titles, as savedTitles confirms.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED/STALE", "PLAYLIST_EXPANDED/SAVED",
                "PLAYLIST_SAVED/SAVED"), broadcasts);
        assertEquals(ARRAY_TITLES, savedTitles());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinner() throws Exception {
        saveJson(3600000L);
        Podcast26035 screen = launch();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // Before refresh the item has no action view. Selecting it puts in a ProgressBar, which
        // stays until the queued expansion runs at pump.
        assertNull(refresh.getActionView());
        // Launch broadcasts are dropped so only the refresh's broadcasts are compared.
        broadcasts.clear();
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.pump();
        assertNull(refresh.getActionView());
        assertEquals(ARRAY_TITLES, rows(screen));
        // Refresh goes straight to expansion, with no load broadcast before it.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED/SAVED", "PLAYLIST_SAVED/SAVED"), broadcasts);
    }

    /** Taps the row at position like a user and launches the episode screen it starts. */
    private Podcast26035_Episode tap(Podcast26035 screen, int position) {
        ListView list = screen.findViewById(R.id.recycler);
        // Clicks a laid-out child, so the position must be on screen. The click only asks for the
        // episode activity, so its intent is read and launched by hand.
        assertTrue(list.getChildAt(position).performClick());
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast26035_Episode.class.getName(), started.getComponent().getClassName());
        return host.launch(Podcast26035_Episode.class, started).get();
    }

    private static String text(android.app.Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Returns null for a hidden view, so assertions can tell a hidden field from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void tappingARowOpensItsEpisodeAndUpOrBackReturns() throws Exception {
        saveJson(3600000L);
        Podcast26035 screen = launch();
        Podcast26035_Episode episode = tap(screen, 1);
        assertEquals("Saved 2", text(episode, R.id.title_text));
        // Track text counts from one: position 1 shows "2 of 3".
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("2 days ago", text(episode, R.id.date_text));
        assertEquals("About 2", text(episode, R.id.description_text));
        // Up (android.R.id.home) and, below, Back are each expected to finish the episode screen.
        assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(episode.isFinishing());

        episode = tap(screen, 2);
        assertEquals("3 of 3", text(episode, R.id.track_text));
        episode.onBackPressed();
        assertTrue(episode.isFinishing());
    }

    /** Build switches (shareMenuEnabled, shareEnabled false) remove both share items: driven directly. */
    @Test
    public void shareSendsListeningToText() throws Exception {
        saveJson(3600000L);
        Podcast26035 screen = launch();
        // The share items are not in the menu, so onOptionsItemSelected is called with a fake
        // item.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The list screen's text puts artist before album, with item 1's stored date formatted as
        // month, day and year.
        assertEquals("Listening to Saved 1 (Ann, Talks, Jan 15, 2024) http://podcast.invalid/1.mp3",
                sent.getStringExtra(Intent.EXTRA_TEXT));

        Podcast26035_Episode episode = tap(screen, 0);
        assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        sent = shadowOf(episode).getNextStartedActivity();
        assertEquals("text/plain", sent.getType());
        // The episode screen's text puts album before artist, unlike the list screen.
        assertEquals("Listening to Saved 1 (Talks, Ann, Jan 15, 2024) http://podcast.invalid/1.mp3",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void repeatItemsStoreTheModeAndTellTheService() {
        Podcast26035 screen = launch();
        // Service instance whose playlist must follow each menu choice.
        AudioService service = host.service(AudioService.class);
        int[] items = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(screen).clickMenuItem(items[i]));
            // Each item must store the mode's name under REPEAT_MODE in this preferences file and
            // also set it on the service's playlist.
            assertEquals(modes[i].name(), host.app.getSharedPreferences(
                    "cloud.torviria.younessouilas.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
            assertEquals(modes[i], service.getPlaylist().repeatMode);
        }
    }

    /**
     * Explicit intent to the manager class with action MANAGER + "action." + name, carrying the
     * filename extra (null for CANCEL).
     */
    private Intent managerIntent(String action, String filename) {
        return new Intent(MANAGER + "action." + action, null, host.app, Podcast26035_PlaylistManager.class)
                .putExtra(Podcast26035_PlaylistManager.FILENAME, filename);
    }

    @Test
    public void managerReportsLoadAndSaveErrors() {
        // A LOAD with an empty filename is expected to fail with ERROR_LOADING.
        host.app.startService(managerIntent("LOAD", ""));
        host.pump();
        assertEquals(PlaylistLoadStatus.ERROR_LOADING, status());
        // No screen has been launched and setUp cleared the current playlist, so this SAVE is
        // expected to fail with ERROR_SAVING and leave no file.
        host.app.startService(managerIntent("SAVE", FILE));
        host.pump();
        assertEquals(PlaylistLoadStatus.ERROR_SAVING, status());
        // Both failures come on the ERROR broadcast, and the status extra names which one
        // occurred.
        assertEquals(Arrays.asList("ERROR/ERROR_LOADING", "ERROR/ERROR_SAVING"), broadcasts);
        assertFalse(host.app.getFileStreamPath(FILE).exists());
    }

    /** A CANCEL reaches the manager (main thread) as its worker takes up the app's EXPAND. */
    @Test
    public void cancelStopsAQueuedExpansion() {
        Podcast26035 screen = launch();
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        // Refresh only queues an EXPAND intent; it is taken out here and handed to a separately
        // built manager.
        Intent expand = shadowOf(host.app).getNextStartedService();
        assertEquals(MANAGER + "action.EXPAND", expand.getAction());
        Podcast26035_PlaylistManager manager =
                Robolectric.buildService(Podcast26035_PlaylistManager.class).create().get();
        broadcasts.clear();
        // CANCEL goes through onStartCommand, the main-thread path, before onHandleIntent runs the
        // EXPAND, so the expansion sees the cancel first.
        manager.onStartCommand(managerIntent("CANCEL", null), 0, 1);
        manager.onHandleIntent(expand);
        host.pump();
        assertEquals(PlaylistLoadStatus.CANCELLED_EXPANDING, status());
        // Only the ERROR broadcast appears: no EXPANDED and no SAVED.
        assertEquals(Arrays.asList("ERROR/CANCELLED_EXPANDING"), broadcasts);
        // The rows still hold the titles from launch's own expansion.
        assertEquals(ARRAY_TITLES, rows(screen));
    }
}
