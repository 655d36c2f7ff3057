/*
 * Robolectric tests of playback through AudioService, driven from the list and episode screens and
 * checked against the service, the views and toasts. setUp launches the list with no saved file,
 * so the three built-in episodes form the playlist, and gets the service. playEpisode and back
 * step the two activity controllers through the order Android uses when one activity covers
 * another. Every user action is followed by host.pump() so queued service work finishes before
 * assertions. advance moves the main looper's clock forward. The later tests put in a saved
 * five-episode playlist or build Playlists directly.
 */
package cloud.torviria.younessouilas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback through AudioService, driven from the launcher screen: the episode screen's
 * play and pause buttons, seek bar and stop item, the list's player bar and repeat menu, and the
 * playlist rules and error broadcast they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AppHost host;
    /**
     * Controllers let the tests drive each lifecycle by hand; list and episode hold their current
     * activities.
     */
    private ActivityController<Podcast26035> listController;
    private Podcast26035 list;
    private ActivityController<Podcast26035_Episode> episodeController;
    private Podcast26035_Episode episode;
    private AudioService service;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerMap("audio_cache.dat", null);
        // Clears the manager's static playlist so playback starts from this test's own playlist.
        Podcast26035_PlaylistManager.setCurrentPlaylist(null);
        host = new AppHost();
        listController = host.launch(Podcast26035.class, null);
        list = listController.get();
        service = host.service(AudioService.class);
    }

    /** Taps the row, starts the episode screen it asks for over the list, and presses play. */
    private void playEpisode(int row) {
        ListView rows = list.findViewById(R.id.recycler);
        // Clicks a row view freshly built by the adapter, which runs the row's click handling
        // without needing layout.
        rows.getAdapter().getView(row, null, rows).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast26035_Episode.class.getName(), started.getComponent().getClassName());
        // The list is paused before the episode screen launches and stopped only after it, as when
        // a new activity covers an old one.
        listController.pause();
        episodeController = host.launch(Podcast26035_Episode.class, started);
        episode = episodeController.get();
        listController.stop();
        host.pump();
        episode.findViewById(R.id.play).performClick();
        host.pump();
    }

    /** Back from the episode screen to the list. */
    private void back() {
        episodeController.pause();
        // Back reverses the order: the episode pauses, the list restarts and resumes, then the
        // episode stops and is destroyed.
        listController.restart().resume();
        episodeController.stop().destroy();
        host.pump();
    }

    private void advance(long millis) {
        // idleMainLooper with a duration moves the looper clock forward and runs tasks due by
        // then, so the player's position can grow by that simulated time.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        host.pump();
    }

    private String episodeStatus() {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    private String rowStatus(int row) {
        ListView rows = list.findViewById(R.id.recycler);
        TextView status = rows.getAdapter().getView(row, null, rows).findViewById(R.id.episode_status);
        // "" stands for a hidden status, so an unplayed row and a blank status compare the same.
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    private void click(int id) {
        // Calls the list's onClick directly with the player-bar view rather than dispatching a
        // click through the view.
        list.onClick(list.findViewById(id));
        host.pump();
    }

    @Test
    public void playingEpisodeTwoShowsOnBothScreens() {
        playEpisode(1);

        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        // The service's track index and the playlist's current index must agree on row 1.
        assertEquals(1, service.currentTrackIndex);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Streaming", episodeStatus());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

        back();
        assertTrue(service.isPlaying());
        // After back only the playing row shows a status; row 0, never played, shows none.
        assertEquals("", rowStatus(0));
        assertEquals("Streaming", rowStatus(1));
    }

    @Test
    public void pauseResumeSeekAndStopOnTheEpisodeScreen() {
        playEpisode(1);
        advance(5000);
        assertTrue(service.getCurrentPosition() >= 5000);

        episode.findViewById(R.id.pause).performClick();
        host.pump();
        // The pause position is captured to prove that five more seconds while paused do not move
        // it.
        int played = service.getCurrentPosition();
        assertTrue(played >= 5000);
        assertTrue(service.isPaused());
        assertEquals("Paused", episodeStatus());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        advance(5000);
        assertEquals(played, service.getCurrentPosition());

        episode.findViewById(R.id.play).performClick();
        host.pump();
        assertTrue(service.isPlaying());
        int resumed = service.getCurrentPosition();
        // Play continues from the paused position, within 100 ms, rather than restarting the
        // track.
        assertTrue(resumed + " after " + played, resumed >= played && resumed < played + 100);
        assertEquals("Streaming", episodeStatus());

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // Calls the seek bar listener directly as a user drag to 30,000 ms; the service must land
        // exactly there.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.pump();
        assertEquals(30000, service.getCurrentPosition());

        assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(R.id.stop)));
        host.pump();
        assertTrue(service.isStopped());
        // Stop resets the position to -1 and the seek bar to 0, and clears the status text.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(0, seekBar.getProgress());
        assertEquals("", episodeStatus());

        episode.findViewById(R.id.play).performClick();
        host.pump();
        assertTrue(service.isPlaying());
        // Play after stop starts the track over, under one second in.
        assertTrue(service.getCurrentPosition() < 1000);
    }

    @Test
    public void playerBarNextAndPreviousMoveTheTrack() {
        playEpisode(1);
        back();

        // From track 1, next gives 2 and then wraps to 0; prev twice goes 0 → 2 → 1.
        click(R.id.next);
        assertEquals(2, service.currentTrackIndex);
        assertTrue(service.isPlaying());
        assertEquals("Episode 3: Questions and Answers", service.getCurrentItem().title);
        click(R.id.next);
        assertEquals(0, service.currentTrackIndex);
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(1, service.currentTrackIndex);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals("Streaming", rowStatus(1));
        // Rows 0 and 2, played earlier in this test, now read Stopped rather than blank.
        assertEquals("Stopped", rowStatus(0));
        assertEquals("Stopped", rowStatus(2));
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        playEpisode(1);
        back();
        // Under ALL_TRACKS each 61-second advance is expected to finish the current track, so
        // completion moves 1 → 2 and then wraps 2 → 0, still playing.
        assertTrue(list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all)));

        advance(61000);
        assertEquals(2, service.currentTrackIndex);
        assertTrue(service.isPlaying());
        advance(61000);
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());

        // prev from 0 wraps to the last track, 2, before repeat is turned off.
        click(R.id.prev);
        assertEquals(2, service.currentTrackIndex);
        assertTrue(list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off)));
        // With repeat off, finishing the last track stops the service and leaves the current index
        // at 2 instead of wrapping.
        advance(61000);
        assertTrue(service.isStopped());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    /** Shows the list again over a saved playlist of five episodes and plays from the player bar. */
    private void playFromFiveEpisodes() throws IOException {
        // Parallel arrays for addTracks: index i describes episode i + 1, with a blank third
        // column and a remote type.
        String[] uris = new String[5], titles = new String[5], blanks = new String[5], types = new String[5];
        for (int i = 0; i < 5; i++) {
            uris[i] = "http://localhost:8089/podcast/episode" + (i + 1) + ".mp3";
            titles[i] = "Episode " + (i + 1);
            blanks[i] = "";
            types[i] = "REMOTE_FILE";
        }
        listController.pause().stop().destroy();
        host.pump(); // the closed list saves its playlist first
        // Written over the file the relaunched list reads, so the relaunch loads these five
        // tracks.
        new Playlist.PlaylistStore(new Playlist.PlaylistBuilder(list).addTracks(uris, titles, blanks, types).build())
                .save(list, "Podcast26035_playlist.json");
        listController = host.launch(Podcast26035.class, null);
        list = listController.get();
        // Starts playback from the player bar's play button rather than from an episode screen.
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(5, service.getPlaylist().size());
    }

    @Test
    public void shuffleItemsAndIndicatorChangeTheMode() throws IOException {
        playFromFiveEpisodes();
        assertTrue(list.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on)));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        boolean inOrder = true;
        // inOrder stays true only if every step matches (before + 1) % 5, for example 4 → 0. The
        // test expects shuffle to break that at least once in twenty nexts.
        for (int i = 0; i < 20; i++) {
            int before = service.currentTrackIndex;
            click(R.id.next);
            inOrder &= service.currentTrackIndex == (before + 1) % 5;
        }
        assertFalse(inOrder);

        assertTrue(list.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off)));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        int before = service.currentTrackIndex;
        click(R.id.next);
        // With shuffle off, next is sequential again from wherever shuffle left off.
        assertEquals((before + 1) % 5, service.currentTrackIndex);

        // The indicator toggles shuffle and reports the new state in a toast.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(list.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(list.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatIndicatorCyclesFromTheCurrentMode() throws IOException {
        playFromFiveEpisodes();
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        int[] messages = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        // Three clicks step ONE_TRACK, ALL_TRACKS, OFF, each with its own toast.
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(modes[i], service.getPlaylist().repeatMode);
            assertEquals(list.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void playlistRepeatAndShuffleRules() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(list);
        builder.addTracks(new String[]{"a.mp3", "b.mp3", "c.mp3"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"REMOTE_FILE", "REMOTE_FILE", "REMOTE_FILE"});
        Playlist playlist = builder.build();
        Playlist.PlaylistAdvanceMode auto = Playlist.PlaylistAdvanceMode.AUTO;
        Playlist.PlaylistAdvanceMode manual = Playlist.PlaylistAdvanceMode.MANUAL;

        // Three tracks, repeat OFF. The first auto next gives 0. From 2, auto next returns -1 and
        // leaves the index at 2, while manual next wraps to 0. previous from 0 wraps to 2 and then
        // gives 1.
        assertEquals(0, playlist.next(auto));
        playlist.setCurrentIndex(2);
        assertEquals(-1, playlist.next(auto));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(0, playlist.next(manual));
        assertEquals(2, playlist.previous());
        assertEquals(1, playlist.previous());

        // ONE_TRACK holds only on auto advance: from 1 auto stays on 1, while manual still moves
        // to 2.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(1, playlist.next(auto));
        assertEquals(2, playlist.next(manual));

        // ALL_TRACKS lets auto advance wrap from 2 to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, playlist.next(auto));

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        boolean[] seen = new boolean[3];
        // Over 200 shuffled steps, alternating auto and manual, the index must change every time,
        // stay in range and reach all three tracks.
        for (int i = 0; i < 200; i++) {
            int before = playlist.getCurrentIndex();
            int after = playlist.next(i % 2 == 0 ? auto : manual);
            assertNotEquals(before, after);
            assertTrue(playlist.isValidIndex(after));
            seen[after] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);

        Playlist.PlaylistBuilder one = new Playlist.PlaylistBuilder(list);
        one.addTracks(new String[]{"a.mp3"}, new String[]{"A"}, new String[]{""}, new String[]{"REMOTE_FILE"});
        Playlist single = one.build();
        single.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        single.setCurrentIndex(0);
        // With one track under shuffle, manual next returns the only track, 0, while auto next
        // returns -1.
        assertEquals(0, single.next(manual));
        assertEquals(-1, single.next(auto));
    }

    @Test
    public void aFailingSourceBroadcastsAnErrorShownOnTheEpisodeScreen() {
        // The shadow player throws this IOException when the URI is set as a data source; the test
        // expects row 1's episode to use it.
        ShadowMediaPlayer.addException(
                DataSource.toDataSource("http://localhost:8089/podcast/episode2.mp3"), new IOException("gone"));
        final List<String> errors = new ArrayList<>();
        // Collects the message extra of each error broadcast in order.
        IntentFilter filter = new IntentFilter("cloud.torviria.younessouilas.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(list).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("cloud.torviria.younessouilas.extra.ERROR_MESSAGE"));
            }
        }, filter);

        playEpisode(1);

        assertTrue(service.isStopped());
        assertEquals(1, errors.size());
        // Exactly one error, and its message names the failed episode's title.
        assertTrue(errors.get(0), errors.get(0).contains("Episode 2: Getting Started"));
        // After the failure the episode screen shows the error status and offers play again, while
        // the service is stopped and not streaming.
        assertEquals(list.getString(R.string.status_error), episodeStatus());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertFalse(service.isStreaming());
    }
}
