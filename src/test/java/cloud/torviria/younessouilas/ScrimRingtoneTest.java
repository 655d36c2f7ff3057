/*
 * Holds two Robolectric tests. The first gives a ScrimInsetsFrameLayout a red insetForeground and
 * top and bottom system insets, then lays it out at 1080x1920 and checks that drawing paints red
 * only in those bands. The second writes a 20,000-byte file into an AudioCacheMap marked
 * downloaded and registers it for AudioCacheService. It then starts SetRingtoneService for that
 * URI and checks the local broadcast, the default ringtone setting, and the row and bytes that
 * reach MediaStoreStandIn. That provider keeps inserted rows in a map and their written bytes in
 * cache files. tearDown registers null under the name the ringtone test used.
 */
package cloud.torviria.younessouilas;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowInsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scrim inset layouts and the ringtone service. */
@RunWith(RobolectricTestRunner.class)
public class ScrimRingtoneTest {
    @After
    public void tearDown() {
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    @Test
    public void scrimPaintsOnlyTheInsetBands() {
        Context context = RuntimeEnvironment.getApplication();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ff0000").build());
        // Insets.of takes left, top, right and bottom, so the top band is 75 pixels and the bottom
        // band is 126. The NONE result shows that the layout consumed the insets.
        WindowInsets left = layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(0, 75, 0, 126)).build());
        assertTrue(left.getSystemWindowInsets().equals(Insets.NONE));
        layout.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        layout.draw(canvas);
        // Red rows are 0..74 at the top and 1920 - 126 = 1794 through 1919 at the bottom, and each
        // end of both bands is probed at the middle column.
        for (int y : new int[]{0, 74, 1794, 1919}) {
            assertEquals("y=" + y, Color.RED, bitmap.getPixel(540, y));
        }
        for (int y : new int[]{75, 960, 1793}) {
            // A value of 0 is a fully transparent pixel, because the fresh bitmap stays
            // transparent wherever nothing is drawn. The probes at 75 and 1793 sit just inside the
            // edges of each band.
            assertEquals("y=" + y, 0, bitmap.getPixel(540, y));
        }
    }

    @Test
    public void ringtoneServiceCopiesTheCachedEpisodeAndMakesItTheDefault() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost host = new AppHost();
        // Registering under MediaStore.AUTHORITY routes the resolver's media store calls to this
        // provider.
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        String uri = "http://127.0.0.1/podcast/ep1.mp3";
        byte[] audio = new byte[20000];
        for (int i = 0; i < audio.length; i++) {
            // i * 31 cast to byte varies the content (for example, i = 9 gives 279, which becomes
            // 23), so a dropped or reordered byte fails assertArrayEquals.
            audio[i] = (byte) (i * 31);
        }
        AudioCacheMap map = new AudioCacheMap(10, null);
        String path = map.createLocalPath(uri);
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), audio);
        // Nothing serves the URL, so the bytes compared at the end can only come from this cached
        // file.
        map.setLocalPath(uri, path);
        map.setDownloaded(uri, true);
        AudioCacheService.registerMap("audio_cache.dat", map);

        final List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // IntentFilter.match needs every category of the intent to be in the filter, so adding
        // CATEGORY_DEFAULT lets intents that carry it match. Listening for the error action as
        // well means a failure shows up as the wrong action instead of silence.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);

        // The intent the list screen's setRingtone sends.
        AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
        item.uri = uri;
        item.title = "Episode 1: Welcome";
        item.type = AudioItem.AudioItemType.REMOTE_FILE;
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item.build())
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, (String) null)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
        // Lets the service run and delivers the queued local broadcasts before anything is
        // asserted.
        host.pump();

        assertEquals(1, heard.size());
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, heard.get(0).getAction());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        assertEquals(ringtone.toString(), heard.get(0).getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI));
        ContentValues row = media.rows.get(ringtone);
        // "Episode 1: Welcome" gives "Episode 1_ Welcome.mp3": the colon becomes an underscore and
        // .mp3 is appended.
        assertEquals("Episode 1_ Welcome.mp3", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(Environment.DIRECTORY_RINGTONES + "/", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertArrayEquals(audio, Files.readAllBytes(media.fileOf(ringtone).toPath()));
    }

    /** The host's part Robolectric lacks: a media store that keeps its rows and files. */
    public static final class MediaStoreStandIn extends ContentProvider {
        /**
         * Keyed by the URI that insert returns, and filled only by insert.
         */
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        /** A new row; what the app writes to it goes to its file (fileOf). */
        @Override
        public Uri insert(Uri table, ContentValues values) {
            // The id is size + 1, so the first row ends in /1 and the next in /2, and because
            // delete removes nothing, ids never repeat.
            final Uri row = ContentUris.withAppendedId(table, rows.size() + 1);
            // A copy, so later changes to the caller's values do not alter the stored row.
            rows.put(row, new ContentValues(values));
            // Robolectric's resolver hands this stream to openOutputStream on that row. The
            // supplier cannot throw checked exceptions, so FileNotFoundException is wrapped.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row, () -> {
                try {
                    return new FileOutputStream(fileOf(row));
                } catch (FileNotFoundException e) {
                    throw new UncheckedIOException(e);
                }
            });
            return row;
        }

        File fileOf(Uri row) {
            // Each row gets its own file in the cache dir, named after its id, for example
            // media-1.
            return new File(getContext().getCacheDir(), "media-" + row.getLastPathSegment());
        }

        @Override
        public String getType(Uri row) {
            // A type is given only for rows inserted here, and any other URI gets null.
            return rows.containsKey(row) ? "audio/mpeg" : null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }
}
