/*
 * Runs on the IntentService worker, one intent at a time: onHandleIntent reads the item and type,
 * open picks where the audio comes from, store copies it and adds a media store entry, and only
 * then is the default set and read back. Whatever goes wrong on the way, from a bad item to an
 * unknown type to a refused write, ends as an exception caught in onHandleIntent and turned into
 * the ERROR broadcast. The helpers share no state beyond the service's context, so each intent
 * starts clean.
 */
package cloud.torviria.younessouilas;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes an audio item the default ringtone, notification sound or alarm: copies its audio (the
 * downloaded cache file, else the asset, resource or local file) into the public folder for that
 * type, adds it to the media store and sets it as the default. Broadcasts RINGTONE_SET with the
 * uri set, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action carries this prefix, so receivers on the local broadcast manager can
     * tell this service's keys from other components'.
     */
    private static final String PREFIX = "cloud.torviria.younessouilas.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Read before the try so the ERROR broadcast carries the type too; a missing extra counts
        // as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // An empty item is reported through the same catch as any other failure, not silently
            // dropped.
            if (item == null || item.uri == null || item.uri.length() == 0) {
                throw new IllegalArgumentException("no audio item to set");
            }
            Uri uri;
            // If open throws there is no stream to close, which is why it sits outside the try;
            // once open, the stream is closed even when store fails.
            InputStream in = open(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER));
            try {
                uri = store(in, item, type);
            } finally {
                in.close();
            }
            // The value is read back after setting, and a different uri is reported as an error
            // instead of RINGTONE_SET.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                throw new IOException("the system did not take " + uri);
            }
            broadcast(new Intent(ACTION_RINGTONE_SET).putExtra(EXTRA_RINGTONE_URI, uri.toString()), type);
        } catch (Exception e) {
            e.printStackTrace();
            // Some exceptions carry no message; toString then still gives the receiver the
            // exception's class name.
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            broadcast(new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message), type);
        }
    }

    /**
     * Copies the audio into the public folder of the type, named after its title, and adds
     * it to the media store flagged for that type only, replacing an entry of the same name.
     * Returns the uri to set.
     */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        // Worked example: uri ".../a/song.ogg" with no title gives name "song.ogg", dot 4, 8 - 4 =
        // 4 ≤ 5, so ".ogg" and base "song"; a title "Hey: You/Me" gives "Hey_ You_Me.ogg".
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // Only a dot past the first character followed by at most four characters counts as an
        // extension, so "file.backup" or ".mp3" alone fall back to ".mp3".
        String extension = dot > 0 && name.length() - dot <= 5 ? name.substring(dot) : ".mp3";
        String base = item.title != null && item.title.trim().length() > 0 ? item.title.trim() :
                (dot > 0 ? name.substring(0, dot) : name);
        // Each run of characters outside word characters, space, dot, brackets and hyphen becomes
        // one underscore, so the title cannot reach another folder through a slash.
        name = base.replaceAll("[^\\w .()-]+", "_") + extension;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, base);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // At most one of the three flags is true, the one matching the type; an unknown type
        // leaves all false but fails in directoryOf before anything is written.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Since Android 10 the media store owns the public folders: it takes the folder and
            // name, and the audio is written through the uri it gives (it refuses DATA).
            String relativePath = directoryOf(type) + "/";
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Removing an entry with the same name and folder first makes setting the same title
            // again replace the earlier entry.
            delete(table, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                    + MediaStore.MediaColumns.RELATIVE_PATH + "=?", name, relativePath);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            Uri uri = resolver.insert(table, values);
            if (uri == null) {
                throw new IOException("the media store did not add " + name);
            }
            try {
                copy(in, resolver.openOutputStream(uri));
            } catch (IOException | RuntimeException e) {
                delete(uri, null);
                throw e;
            }
            return uri;
        }

        File directory = Environment.getExternalStoragePublicDirectory(directoryOf(type));
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        File file = new File(directory, name);
        // copy closes this output stream itself.
        copy(in, new FileOutputStream(file));

        String path = file.getAbsolutePath();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // The old row for the same path goes first, so copying over the same file does not leave
        // two entries for it.
        delete(table, MediaStore.MediaColumns.DATA + "=?", path);
        values.put(MediaStore.MediaColumns.DATA, path);
        Uri uri = resolver.insert(table, values);
        // When the media store adds nothing, the plain file uri is set instead.
        return uri != null ? uri : Uri.fromFile(file);
    }

    /**
     * Failures of the delete are swallowed on purpose: it is only a cleanup before or after an
     * insert.
     */
    private void delete(Uri table, String selection, String... args) {
        try {
            getContentResolver().delete(table, selection, args);
        } catch (RuntimeException e) {
            // An entry this app may not delete stays; the insert still adds ours beside it.
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // openOutputStream may give null; that becomes an IOException so the caller's cleanup
        // runs. The input stream is left for the caller to close.
        if (out == null) {
            throw new IOException("nowhere to write the audio");
        }
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * A downloaded copy in the global cache comes first; a remote item without one cannot be set.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // The cached path may be relative, in which case it is resolved against the map's
        // directory.
        AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
        if (map != null && map.isDownloaded(item.uri)) {
            File cached = new File(map.getLocalPath(item.uri));
            return new FileInputStream(cached.isAbsolute() ? cached : new File(map.getDirectory(), cached.getPath()));
        }
        if (item.isRemote()) {
            throw new FileNotFoundException("not downloaded: " + item.uri);
        }
        if (item.isAsset()) {
            // Asset items are named relative to the folder extra, e.g. folder "sounds" and uri
            // "bell.mp3" open "sounds/bell.mp3".
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        if (item.isResource() && Uri.parse(item.uri).getScheme() == null) {
            // Resource names have no extension, so "bell.mp3" looks up raw "bell"; an id of 0
            // means none, and the uri is then tried as a path or uri below.
            String name = item.uri.replaceFirst("\\.[^.]*$", "");
            int id = getResources().getIdentifier(name, "raw", getPackageName());
            if (id != 0) {
                return getResources().openRawResource(id);
            }
        }
        if (item.uri.startsWith("/")) {
            return new FileInputStream(item.uri);
        }
        // file:, content: and android.resource: uris
        return getContentResolver().openInputStream(Uri.parse(item.uri));
    }

    /**
     * Any type other than the three throws IllegalArgumentException, which onHandleIntent reports
     * as ERROR.
     */
    private static String directoryOf(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("unknown ringtone type " + type);
        }
    }

    private void broadcast(Intent intent, int type) {
        // The default category lets receivers whose filters add CATEGORY_DEFAULT match, and the
        // type extra tells them which default changed.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
