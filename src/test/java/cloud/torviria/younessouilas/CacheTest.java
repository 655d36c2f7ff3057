/*
 * Drives the podcast list and episode screens against a local episode server while AppHost
 * delivers started intents to their services, then checks what the screens show, the files on disk
 * and the shared AudioCacheMap. The cache maps are static and registered by file name, so setUp
 * and the restart test clear them before launching anything, and the playlist is saved before the
 * list screen starts so it shows three rows. Downloads run on a worker thread, so each check polls
 * with until, which pumps the host between tries. The last two tests use AudioCacheMap, the saver
 * and the loader directly, without the screens.
 */
package cloud.torviria.younessouilas;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.EpisodeHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloads, progress, cancel, errors, delete and the saved cache state. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The global cache map the tests read through map(); its saved file is also what the restart
     * test expects on disk.
     */
    private static final String CACHE = "audio_cache.dat";
    private static final String X = "cloud.torviria.younessouilas.";
    /**
     * 131072 bytes all set to 7: enough that a slow server takes a while to send it, and a fixed
     * pattern the downloaded file is compared against byte for byte.
     */
    private final byte[] audio = new byte[16 * 8192];
    private EpisodeHost host;
    private AppHost app;
    private ActivityController<Podcast26035> list;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing the registered maps keeps a map from an earlier test in the same process from
        // leaking into this one.
        AudioCacheService.registerMap(CACHE, null);
        AudioCacheService.registerMap("Podcast26035_cache.dat", null);
        Arrays.fill(audio, (byte) 7);
        // Episode 1 is audio, episode 2 a login page, episode 3 missing (404).
        host = new EpisodeHost().serve("/ep1.mp3", audio, "audio/mpeg").serveHtml("/ep2.mp3", "<p>login</p>");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(X + "Podcast26035_Episode", "Podcast");
        builder.name = "Podcast26035/podcast_playlist_0";
        String[] types = {"REMOTE_FILE", "REMOTE_FILE", "REMOTE_FILE"};
        builder.addTracks(new String[]{uri(1), uri(2), uri(3)}, new String[]{"One", "Two", "Three"},
                new String[]{"", "", ""}, types);
        app = new AppHost();
        // The playlist file has to exist before launch, since the list screen shows its rows when
        // it starts.
        new Playlist.PlaylistStore(builder.build()).save(app.app, "Podcast26035_playlist.json");
        list = app.launch(Podcast26035.class, null);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private String uri(int episode) {
        return host.url("/ep" + episode + ".mp3");
    }

    /** Pumps the host until done holds, for at most 10 s (downloads run on a worker thread). */
    private void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
            // The deadline is checked before each pump, so a hang fails with "timed out" rather
            // than blocking the suite.
            assertTrue("timed out", System.currentTimeMillis() < end);
            app.pump();
        }
    }

    private AudioCacheMap map() {
        return AudioCacheService.getMap(CACHE);
    }

    private String row(int position) {
        ListAdapter rows = ((ListView) list.get().findViewById(R.id.recycler)).getAdapter();
        TextView status = rows.getView(position, null, null).findViewById(R.id.episode_status);
        // A hidden status view counts as no status, which is how a row with nothing downloaded
        // reads.
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    /** Picks a row's context entry: group = what to do, item id = position (populateContextMenu's form). */
    private void context(int position, int group) {
        // The group codes the tests use are 11 to download and play, 12 to download and 19 to
        // delete the download.
        MenuItem item = new ContextMenuBuilder(list.get()).add(group, position, 0, "");
        assertTrue(list.get().onContextItemSelected(item));
        app.pump();
    }

    private Podcast26035_Episode openEpisode(int position) {
        ListAdapter rows = ((ListView) list.get().findViewById(R.id.recycler)).getAdapter();
        rows.getView(position, null, null).performClick();
        app.pump();
        // The click only asks for the episode screen; the test checks the target class and then
        // launches that intent itself through AppHost.
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(Podcast26035_Episode.class.getName(), intent.getComponent().getClassName());
        return app.launch(Podcast26035_Episode.class, intent).get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void episodeScreenDownloadsWithProgressAndDeletes() throws Exception {
        host.chunkDelayMillis = 1000; // slow until the progress shows, then full speed
        Podcast26035_Episode screen = openEpisode(0);
        View bar = screen.findViewById(R.id.download_progress);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.download));
        // While the server still sends slowly the bar must be showing, with text of the form
        // "Downloading x of y".
        until(() -> bar.getVisibility() == View.VISIBLE);
        assertTrue(text(screen, R.id.status_text).matches("Downloading .+ of .+"));
        host.chunkDelayMillis = 0;
        until(() -> "Downloaded".equals(text(screen, R.id.status_text)));
        assertEquals(View.GONE, bar.getVisibility());
        String path = map().getLocalPath(uri(1));
        // The local file is named after the uri's last segment inside the map's directory.
        assertEquals(new File(map().getDirectory(), "ep1.mp3").getPath(), path);
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.delete));
        until(() -> !new File(path).exists());
        // The file is gone once the worker deletes it; one more pump delivers the status change to
        // the map and the screen.
        app.pump();
        assertFalse(map().isDownloaded(uri(1)));
        assertEquals("Deleted", text(screen, R.id.status_text));
        assertEquals("", row(0));
    }

    @Test
    public void cancelledDownloadEndsCancelled() throws Exception {
        host.chunkDelayMillis = 1000;
        Podcast26035_Episode screen = openEpisode(0);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.download));
        // Waiting for DOWNLOADING makes the cancel reach a download that is running rather than
        // one still queued.
        until(() -> map().getStatus(uri(1)) == CacheItem.CacheState.DOWNLOADING);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.cancel_download));
        until(() -> "Cancelled".equals(text(screen, R.id.status_text)));
        assertEquals(CacheItem.CacheState.CANCELLED, map().getStatus(uri(1)));
        assertFalse(map().isDownloaded(uri(1)));
        String path = map().getLocalPath(uri(1));
        // The partial file is removed after the cancel, and no finished file is left either.
        until(() -> !new File(path + ".part").exists());
        assertFalse(new File(path).exists());
    }

    @Test
    public void listDownloadsShowStatusAndErrorsThenDelete() throws Exception {
        // All three episodes are queued at once; waiting for row 2's error only works because the
        // queue runs in order.
        context(0, 12);
        context(1, 12);
        context(2, 12);
        until(() -> "Error".equals(row(2)));
        assertEquals("Downloaded", row(0));
        assertEquals("Error", row(1));
        assertTrue(map().isDownloaded(uri(1)));
        assertFalse(map().isDownloaded(uri(2)) || map().isDownloaded(uri(3)));
        assertFalse(new File(map().getLocalPath(uri(2))).exists());
        // The download asked for audio, which is what lets the login page of episode 2 end as an
        // error.
        assertEquals("audio/*", host.lastAcceptHeader);
        // Asking again for a downloaded episode queues nothing, so the download notification stays gone.
        AudioCacheService cache = app.service(AudioCacheService.class);
        // Requeueing a finished download must not bring the foreground notification back.
        assertTrue(shadowOf(cache).isForegroundStopped());
        context(0, 12);
        assertTrue(shadowOf(cache).isForegroundStopped());

        String path = map().getLocalPath(uri(1));
        context(0, 19);
        until(() -> !new File(path).exists());
        app.pump();
        assertFalse(map().isDownloaded(uri(1)));
        assertEquals("", row(0));
    }

    @Test
    public void cacheStateIsLoadedBackAfterRestart() throws Exception {
        // Episode 3 now exists, so both downloads finish before the restart.
        host.serve("/ep3.mp3", audio, "audio/mpeg");
        context(0, 12);
        context(2, 12);
        until(() -> "Downloaded".equals(row(0)) && "Downloaded".equals(row(2)));
        // The file is removed behind the cache's back, so only the refresh after the restart can
        // notice it.
        assertTrue(new File(map().getLocalPath(uri(3))).delete());
        list.pause().stop().destroy();
        // Stopping the screen and every service stands in for the process ending; their last saves
        // still run in the pump below.
        for (Service service : app.services.values()) {
            service.onDestroy();
        }
        app.pump(); // what the old services still started (a last save) runs before the restart
        assertTrue(app.app.getFileStreamPath(CACHE).isFile());

        // Clearing the maps and the current playlist makes the new AppHost load everything back
        // from the saved files.
        AudioCacheService.registerMap(CACHE, null);
        AudioCacheService.registerMap("Podcast26035_cache.dat", null);
        Podcast26035_PlaylistManager.setCurrentPlaylist(null);
        app = new AppHost();
        list = app.launch(Podcast26035.class, null);
        until(() -> "Downloaded".equals(row(0)));
        assertTrue(app.service(AudioCacheService.class).isDownloaded(uri(1)));
        // The refresh task drops the entry whose file went missing meanwhile.
        assertFalse(app.service(AudioCacheService.class).isDownloaded(uri(3)));
    }

    @Test
    public void downloadAndPlayRightAfterLaunchPlaysTheFile() throws Exception {
        AudioService player = app.service(AudioService.class);
        // Download and play at once: the player must end up on the cached file, not the stream.
        context(0, 11);
        until(player::isPlaying);
        assertTrue(player.isPlayingCachedFile());
        assertEquals("One", player.getCurrentItem().title);
    }

    @Test
    public void playUnderDownloadModeDownloadsThenPlaysTheFile() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        AudioService player = app.service(AudioService.class);
        Podcast26035_Episode screen = openEpisode(0);
        screen.findViewById(R.id.play).performClick();
        until(player::isPlaying);
        assertTrue(map().isDownloaded(uri(1)));
        assertTrue(player.isPlayingCachedFile());
    }

    @Test
    public void downloadErrorMessageReachesBothScreens() throws Exception {
        context(2, 12);
        until(() -> "Error".equals(row(2)));
        // The 404 from episode 3 reaches the list as a toast and the episode screen as "Error:
        // HTTP 404...".
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("HTTP 404"));
        Podcast26035_Episode screen = openEpisode(2);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.download));
        // From the episode screen the download is queued again first, then turns to ERROR.
        assertEquals(CacheItem.CacheState.QUEUED, map().getStatus(uri(3)));
        until(() -> map().getStatus(uri(3)) == CacheItem.CacheState.ERROR);
        app.pump();
        assertTrue(text(screen, R.id.status_text), text(screen, R.id.status_text).startsWith("Error: HTTP 404"));
    }

    @Test
    public void mergeKeepsDownloadedThenNewest() throws Exception {
        AudioCacheMap mine = new AudioCacheMap(10, null);
        AudioCacheMap theirs = new AudioCacheMap(10, null);
        theirs.setDownloaded("a", true);
        theirs.setStatus("a", CacheItem.CacheState.DOWNLOADED);
        theirs.setStatus("b", CacheItem.CacheState.ERROR);
        theirs.setStatus("c", CacheItem.CacheState.CANCELLED);
        // The pause makes the statuses set on mine below newer than those set on theirs.
        Thread.sleep(5);
        mine.setStatus("a", CacheItem.CacheState.QUEUED);
        mine.setStatus("b", CacheItem.CacheState.CANCELLED);
        theirs.setStatus("d", CacheItem.CacheState.QUEUED);
        List<String> told = new ArrayList<>();
        mine.statusListener = (key, state) -> told.add(key + "=" + state);
        mine.merge(theirs);
        // Worked case: "a" is downloaded in theirs, which wins over mine's newer QUEUED; "b" keeps
        // mine's newer CANCELLED over theirs' ERROR; "c" and "d" exist only in theirs and are
        // copied.
        assertEquals(CacheItem.CacheState.DOWNLOADED, mine.getStatus("a"));
        assertTrue(mine.isDownloaded("a"));
        assertEquals(CacheItem.CacheState.CANCELLED, mine.getStatus("b"));
        assertEquals(CacheItem.CacheState.CANCELLED, mine.getStatus("c"));
        // The listener hears only keys whose state changed, in that order; "b" kept its state and
        // is not told.
        assertEquals(Arrays.asList("a=DOWNLOADED", "c=CANCELLED", "d=QUEUED"), told);
    }

    @Test
    public void saverAndLoaderRoundTrip() throws Exception {
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"AudioCacheSaver.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.ERROR"}) {
            filter.addAction(X + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                        + ":" + intent.getStringExtra(X + "extra.FILENAME"));
            }
        }, filter);
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setLocalPath("u1", "/x/one.mp3");
        saved.setDownloaded("u1", true);
        saved.setProgress("u1", 1234, CacheItem.CacheState.DOWNLOADED);
        // One finished entry and one caught mid-download, to check both survive a save and a load.
        saved.setStatus("u2", CacheItem.CacheState.DOWNLOADING);
        AudioCacheService.registerMap("t.dat", saved);
        app.app.startService(new Intent(app.app, AudioCacheSaver.class).putExtra(X + "extra.FILENAME", "t.dat"));
        app.pump();
        // With the map cleared, whatever getMap returns after the load must have come from the
        // file.
        AudioCacheService.registerMap("t.dat", null);
        app.app.startService(new Intent(app.app, AudioCacheLoader.class).putExtra(X + "extra.FILENAME", "t.dat"));
        app.pump();
        AudioCacheMap loaded = AudioCacheService.getMap("t.dat");
        assertNotNull(loaded);
        assertTrue(loaded.isDownloaded("u1"));
        assertEquals("/x/one.mp3", loaded.getLocalPath("u1"));
        assertEquals(1234, loaded.getProgress("u1"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus("u1"));
        assertEquals("an interrupted download is queued again", CacheItem.CacheState.QUEUED, loaded.getStatus("u2"));

        try (FileOutputStream out = app.app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
            // A file that exists but does not hold a saved cache makes the loader broadcast ERROR,
            // while the missing "none.dat" gives FILE_NOT_FOUND.
            new DataOutputStream(out).writeUTF("not a cache");
        }
        for (String name : new String[]{"none.dat", "bad.dat"}) {
            app.app.startService(new Intent(app.app, AudioCacheLoader.class).putExtra(X + "extra.FILENAME", name));
        }
        app.pump();
        assertNull(AudioCacheService.getMap("bad.dat"));
        // The broadcasts come in the order the services were started, each naming its file.
        assertEquals(Arrays.asList("SAVED:t.dat", "LOADED:t.dat", "FILE_NOT_FOUND:none.dat", "ERROR:bad.dat"), heard);
    }
}
