package cloud.torviria.younessouilas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the listener figures of a live stream from its SHOUTCAST v1 server: the "7.html" page
 * at the root of the stream's host and port.
 */
public class StreamMetadataTask extends MetadataLoadTask<String> {
    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * The stats page is short; more than this is not a stats page.
     */
    private static final int MAX_PAGE_BYTES = 64 * 1024;

    public StreamMetadataTask(MetadataLoadCallback callback) {
        super(callback);
    }

    @Override
    protected StreamStats load(String streamUrl) throws Exception {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");

        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTCAST v1 answers the stats page only to a browser's user agent.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("stream stats: HTTP " + code + " from " + page);
            }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while (!isCancelled() && (count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
                if (body.size() > MAX_PAGE_BYTES) {
                    throw new IOException("stream stats: page too long at " + page);
                }
            }
            in.close();
            return StreamStats.parse(body.toString(charsetOf(connection.getContentType())));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The charset a Content-Type names, else ISO-8859-1, HTTP's default for text.
     */
    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && "charset".equalsIgnoreCase(pair[0].trim())) {
                    return pair[1].replace("\"", "").trim();
                }
            }
        }
        return "ISO-8859-1";
    }
}
