package cloud.torviria.younessouilas;

import java.io.IOException;

/**
 * Listener figures of a SHOUTCAST v1 server, as its "7.html" page gives them:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 */
public final class StreamStats {
    private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");

    public final int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    public final String songTitle;

    private StreamStats(int status, int currentListeners, int uniqueListeners, int peakListeners,
                        int maxListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one instance that stands for "no stream figures"; callers compare with it by identity.
     */
    public static StreamStats empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }

    /**
     * Parses the body of "7.html". The html and body tags may be absent. The song title is all that
     * follows the sixth comma, so it may hold commas itself. Fewer than seven fields throw an
     * IOException, a field that is not a number a NumberFormatException.
     */
    public static StreamStats parse(String sevenHtml) throws IOException {
        if (sevenHtml == null) {
            throw new IOException("no stream stats");
        }
        String line = sevenHtml.replaceAll("(?i)</?(html|body)>", "").trim();

        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            throw new IOException("malformed stream stats: " + line);
        }
        return new StreamStats(number(fields[1]), number(fields[0]), number(fields[4]),
                number(fields[2]), number(fields[3]), number(fields[5]), unescape(fields[6].trim()));
    }

    private static int number(String field) {
        return Integer.parseInt(field.trim());
    }

    /**
     * The server escapes the song title as html text: undoes the named and numeric entities.
     */
    private static String unescape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            int semi = text.indexOf(';', i);
            if (text.charAt(i) == '&' && semi > i + 1 && semi - i <= 8) {
                String entity = text.substring(i + 1, semi);
                int code = -1;
                if ("amp".equals(entity)) {
                    code = '&';
                } else if ("lt".equals(entity)) {
                    code = '<';
                } else if ("gt".equals(entity)) {
                    code = '>';
                } else if ("quot".equals(entity)) {
                    code = '"';
                } else if ("apos".equals(entity)) {
                    code = '\'';
                } else if (entity.matches("#[0-9]+")) {
                    code = Integer.parseInt(entity.substring(1));
                } else if (entity.matches("#[xX][0-9a-fA-F]+")) {
                    code = Integer.parseInt(entity.substring(2), 16);
                }
                if (code >= 0 && Character.isValidCodePoint(code)) {
                    out.appendCodePoint(code);
                    i = semi + 1;
                    continue;
                }
            }
            out.append(text.charAt(i++));
        }
        return out.toString();
    }
}
