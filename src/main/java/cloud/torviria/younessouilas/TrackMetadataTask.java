package cloud.torviria.younessouilas;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks that a track can be reached: a remote file by an HTTP HEAD request, a local file by its
 * existence. Success carries StreamStats.empty(), since files have no stream figures.
 */
public class TrackMetadataTask extends MetadataLoadTask<String> {
    private static final int TIMEOUT_MILLIS = 10000;

    public TrackMetadataTask(MetadataLoadCallback callback) {
        super(callback);
    }

    @Override
    protected StreamStats load(String uri) throws Exception {
        String scheme = Uri.parse(uri).getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            int code = request(uri, "HEAD");
            // Some servers refuse HEAD; a one-byte GET asks the same question.
            if (code == HttpURLConnection.HTTP_BAD_METHOD || code == HttpURLConnection.HTTP_NOT_IMPLEMENTED) {
                code = request(uri, "GET");
            }
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
        } else {
            String path = "file".equalsIgnoreCase(scheme) ? Uri.parse(uri).getPath() : uri;
            if (path == null || !new File(path).exists()) {
                throw new FileNotFoundException(uri);
            }
        }
        return StreamStats.empty();
    }

    private static int request(String uri, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if ("GET".equals(method)) {
                connection.setRequestProperty("Range", "bytes=0-0");
            }
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
