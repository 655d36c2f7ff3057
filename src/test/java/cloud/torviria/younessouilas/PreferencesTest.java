/*
 * Checks that choosing the second entry of the default play mode list is saved in the default
 * shared preferences, shown as the row's summary and returned by getDefaultPlayMode. It then
 * checks that pressing play on an uncached remote episode starts FileDownloader and streams
 * nothing. The test reaches the preferences screen through the list screen's menu, as a user
 * would, and returns to the same list activity afterwards. setUp registers null for the cache map
 * and the current playlist, then saves a one-track playlist whose URL a local EpisodeHost serves.
 */
package cloud.torviria.younessouilas;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.EpisodeHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The default play mode chosen on the preferences screen decides how the play button plays. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private EpisodeHost episodes;
    private AppHost host;
    private String uri;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerMap("audio_cache.dat", null);
        Podcast26035_PlaylistManager.setCurrentPlaylist(null);
        // 64 * 1024 = 65,536 zero bytes are served as audio/mpeg, and the local URL they get
        // becomes the only track's URI.
        episodes = new EpisodeHost().serve("/ep1.mp3", new byte[64 * 1024], "audio/mpeg");
        uri = episodes.url("/ep1.mp3");
        host = new AppHost();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                "cloud.torviria.younessouilas.Podcast26035_Episode", "Podcast");
        builder.name = "Podcast26035/podcast_playlist_0";
        // The arrays are parallel, one entry per track: URI, title, description and type.
        builder.addTracks(new String[]{uri}, new String[]{"Episode 1"}, new String[]{"First"},
                new String[]{"REMOTE_FILE"});
        // Saved before the test launches the list screen, which then offers this track as row 0.
        new Playlist.PlaylistStore(builder.build()).save(host.app, "Podcast26035_playlist.json");
    }

    @After
    public void tearDown() {
        episodes.close();
    }

    @Test
    public void chosenDownloadModeIsStoredShownAndUsedByThePlayButton() {
        Podcast26035 list = host.launch(Podcast26035.class, null).get();
        assertTrue(shadowOf(list).clickMenuItem(R.id.preferences));
        // Robolectric only records the started intent, so the screen is launched by hand from that
        // same intent.
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), opened.getComponent().getClassName());
        PodcastPreferences screen = host.launch(PodcastPreferences.class, opened).get();

        ListView prefs = screen.findViewById(android.R.id.list);
        // With nothing chosen yet, the summary and getDefaultPlayMode both give the stream mode.
        assertEquals("Stream", summaryOf(prefs));
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

        prefs.performItemClick(prefs.getAdapter().getView(0, null, prefs), 0, 0);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(choice);
        // Index 1 is the second entry, and the asserts below show that it stores "DOWNLOAD" and is
        // labelled "Download".
        shadowOf(choice).clickOnItem(1);
        // Runs the queued main-looper work, so the choice is saved before the preferences are
        // read.
        host.pump();
        assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(screen)
                .getString("DEFAULT_PLAY_MODE", null));
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
        assertEquals("Download", summaryOf(prefs));

        // Only the preferences screen finishes, and the list activity held in list stays usable
        // for the steps below.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());

        // Back on the list: open the episode and press play.
        ListView episodesList = list.findViewById(R.id.recycler);
        episodesList.getAdapter().getView(0, null, episodesList).performClick();
        Intent episodeIntent = shadowOf(list).getNextStartedActivity();
        Podcast26035_Episode episode = host.launch(Podcast26035_Episode.class, episodeIntent).get();
        episode.findViewById(R.id.play).performClick();

        // DOWNLOAD: the uncached remote episode is handed to the downloader, nothing is streamed.
        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), started.getComponent().getClassName());
        assertEquals(uri, started.getStringExtra("cloud.torviria.younessouilas.extra.FROM_URI"));
        // The only started service is the downloader, and no second service, such as a player,
        // follows it.
        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals(CacheItem.CacheState.QUEUED, host.service(AudioCacheService.class).getStatus(uri));
    }

    /**
     * Builds a fresh view of row 0, so the summary reflects the current stored value rather than
     * an old row view.
     */
    private static String summaryOf(ListView prefs) {
        View row = prefs.getAdapter().getView(0, null, prefs);
        return ((TextView) row.findViewById(android.R.id.text2)).getText().toString();
    }
}
