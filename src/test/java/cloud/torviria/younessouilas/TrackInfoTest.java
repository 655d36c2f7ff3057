/*
 * Builds a four-track playlist: a file served by EpisodeHost, a path that host does not serve, a
 * StreamServer stream, and a URL on a port nobody listens on. It opens each track's info through
 * the list screen's context menu. The checks cover the title and description, whether the stream
 * section is shown, that a failed file leaves the progress dialog removed and no info open, the
 * figures the stream server reports after two listeners, and StreamStats.parse on good and
 * malformed pages. Helpers find the newest dialog via ShadowDialog and read views from it by id.
 */
package cloud.torviria.younessouilas;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import standin.EpisodeHost;
import standin.StreamServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The list screen's track info dialog, for files and for live streams. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The dialog id that getDialogById checks; null under it means the progress dialog was
     * removed.
     */
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Expected multi-line texts are joined with the platform's line separator.
     */
    private static final String SEP = System.getProperty("line.separator");
    private EpisodeHost episodes;
    private StreamServer station;
    private AppHost host;
    private Podcast26035 list;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerMap("audio_cache.dat", null);
        Podcast26035_PlaylistManager.setCurrentPlaylist(null);
        episodes = new EpisodeHost().serve("/ep1.mp3", new byte[4096], "audio/mpeg");
        // The stream asserts below show these arguments as "Max listeners: 32", "Bitrate: 128
        // kbps" and the song line "Night & Day".
        station = new StreamServer(32, 128, "Night & Day");
        String unreachable;
        // Port 0 picks a free port, and the try closes the socket, so the URL points at a port
        // with nothing listening.
        try (ServerSocket free = new ServerSocket(0)) {
            unreachable = "http://127.0.0.1:" + free.getLocalPort() + "/";
        }
        host = new AppHost();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                "cloud.torviria.younessouilas.Podcast26035_Episode", "Podcast");
        builder.name = "Podcast26035/podcast_playlist_0";
        // The array index is the position that showTrackInfo later passes: 0 is the file, 1 is the
        // unserved path, 2 is the stream and 3 is the unreachable URL.
        builder.addTracks(
                new String[]{episodes.url("/ep1.mp3"), episodes.url("/gone.mp3"), station.url(), unreachable},
                new String[]{"Episode 1", "Gone", "Radio One", "Radio Two"},
                new String[]{"The first one.", "Removed.", "All day radio.", "Off the air."},
                new String[]{"REMOTE_FILE", "REMOTE_FILE", "LIVE_STREAM", "LIVE_STREAM"});
        new Playlist.PlaylistStore(builder.build()).save(host.app, "Podcast26035_playlist.json");
        list = host.launch(Podcast26035.class, null).get();
    }

    @After
    public void tearDown() {
        episodes.close();
        station.close();
    }

    @Test
    public void remoteEpisodeShowsTitleAndDescriptionAndAMissingOneOnlyClosesTheProgress() {
        Dialog info = trackInfo(0);
        assertEquals("Episode 1", text(info, R.id.title_text));
        assertEquals("The first one.", text(info, R.id.description_text));
        // Files get no stream section.
        assertFalse(shown(info, R.id.shoutcast_heading));
        close(info);

        // 404: the progress dialog is removed and no track info opens.
        showTrackInfo(1);
        // The newest dialog is still the progress dialog, so no info dialog was created after it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(shadowOf(list).getDialogById(DIALOG_PROGRESS));
        // info is the dialog for position 0, closed above, and this checks that it was not shown
        // again.
        assertFalse(info.isShowing());
    }

    @Test
    public void liveStreamShowsTheServersFiguresAndAnUnreachableOneShowsNoStreamSection()
            throws Exception {
        // Both connections overlap and then end, so the server reports a peak of 2, 1 unique
        // listener (same address) and 0 current.
        listenTwiceAtOnce(station.url());
        Dialog info = trackInfo(2);
        // The title is the track title, a blank line, then the song title the server reports.
        assertEquals("Radio One" + SEP + SEP + "Night & Day", text(info, R.id.title_text));
        assertTrue(shown(info, R.id.shoutcast_heading));
        assertEquals("Stream is online" + SEP + "Current listeners: 0 (1 unique)" + SEP
                + "Peak listeners: 2" + SEP + "Max listeners: 32" + SEP + "Bitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
        assertEquals("All day radio.", text(info, R.id.description_text));
        close(info);

        // Robolectric's showDialog runs onPrepareDialog only when it creates the managed dialog
        // (and its removeDialog does not dismiss), so the next item is asked from a new list screen.
        list = host.launch(Podcast26035.class, null).get();
        // The unreachable stream shows only its title and description, and both stream views stay
        // hidden.
        info = trackInfo(3);
        assertEquals("Radio Two", text(info, R.id.title_text));
        assertFalse(shown(info, R.id.shoutcast_heading));
        assertFalse(shown(info, R.id.shoutcast_text));
        assertEquals("Off the air.", text(info, R.id.description_text));
    }

    @Test
    public void statsParsingRejectsMalformedLines() throws Exception {
        // From this page, the first number is current listeners (3) and the fifth is unique
        // listeners (4). Everything after the sixth comma is the song title, with its comma kept
        // and &amp; decoded.
        StreamStats stats = StreamStats.parse("<html><body>3,1,5,32,4,128,A, B &amp; C</body></html>");
        assertEquals(3, stats.currentListeners);
        assertEquals(4, stats.uniqueListeners);
        assertEquals("A, B & C", stats.getSongTitle());
        // Malformed inputs are tried in turn: four fields, an empty page and a non-numeric first
        // field. Each must throw.
        for (String bad : new String[]{"<html><body>3,1,5,32</body></html>", "", "x,1,5,32,4,128,Song"}) {
            try {
                StreamStats.parse(bad);
                fail("parsed " + bad);
            } catch (IOException | NumberFormatException expected) {
                // a malformed page is an error, never a set of figures
            }
        }
    }

    /** Picks the context menu's track info entry (group 6, item id = position), as a user would. */
    private void showTrackInfo(int position) {
        // The item id is the playlist position, and group 6 marks the track info entry.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        list.onContextItemSelected(item);
        // Runs the queued work, so the dialogs are present before anyone reads them.
        host.pump();
    }

    private Dialog trackInfo(int position) {
        showTrackInfo(position);
        Dialog info = ShadowDialog.getLatestDialog();
        // Fails unless the newest dialog is a showing AlertDialog, so a progress dialog left on
        // top is caught here.
        assertTrue(info instanceof AlertDialog && info.isShowing());
        return info;
    }

    private static void close(Dialog info) {
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        // Only VISIBLE counts as shown, so both INVISIBLE and GONE give false.
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Two listeners on the stream at the same time, both from 127.0.0.1, until the stream ends. */
    private static void listenTwiceAtOnce(String url) throws IOException {
        HttpURLConnection first = (HttpURLConnection) new URL(url).openConnection();
        InputStream a = first.getInputStream();
        // One byte is read before the second connection opens, so both connections are live at the
        // same time.
        a.read();
        HttpURLConnection second = (HttpURLConnection) new URL(url).openConnection();
        InputStream b = second.getInputStream();
        b.read();
        byte[] buffer = new byte[4096];
        // These loops block until the server closes each stream, so they return only if the server
        // ends both.
        while (a.read(buffer) != -1) {
            // until the server ends the first stream
        }
        while (b.read(buffer) != -1) {
            // and the second
        }
        a.close();
        b.close();
    }
}
