/*
 * Fetches a stream server's status page off the main thread and turns its comma-separated body
 * into a TrackResult. run derives the page URL from the stream uri and reads it through
 * readStatusPage, then parse splits the body into six integers and a title. Any failure is
 * recorded in the error field instead of being thrown. deliver reads that field on the main thread
 * after run has finished and picks one of the listener's two callbacks.
 */
package com.dj.hotdisco;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up a live stream's status on its SHOUTcast-style server. Execute with the stream's uri;
 * the task reads scheme://host:port/7.html of it, whose body is one line
 * {@code <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,REPORTEDLISTENERS,BITRATE,SONGTITLE</body></html>}
 * (the song title may contain commas).
 *
 * <p>On the main thread the listener gets either onTrackInfo with the parsed TrackResult, or
 * onError(streamUri, code) with code -1 (no status page: HTTP status other than 200, or no
 * body), -2 (could not connect or read) or -3 (the body is not such a line). -1 and -3 will not
 * change on a retry.
 */
public final class MetadataTask extends PendingTask<String, TrackResult> {

    public interface TrackListener {
        void onTrackInfo(TrackResult result);

        void onError(String url, int code);
    }

    private static final int ERROR_NO_STATUS_PAGE = -1;
    private static final int ERROR_CONNECTION = -2;
    private static final int ERROR_BAD_STATUS_LINE = -3;

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /** A status page is a few hundred bytes; stop reading if the server streams instead. */
    private static final int MAX_PAGE_CHARS = 8192;
    private static final int TIMEOUT_MS = 10000;

    private final TrackListener listener;
    private String streamUri;
    /**
     * Stays 0 until run records an error code; deliver treats any non-zero value as failure, and
     * result is then null.
     */
    private int error;

    public MetadataTask(TrackListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackResult run(String uri) {
        // Kept so that onError can name the stream that failed.
        streamUri = uri;
        String page;
        try {
            page = readStatusPage(uri);
        } catch (IOException e) {
            // A malformed uri (MalformedURLException), a timeout or a refused connection all land
            // here as -2.
            error = ERROR_CONNECTION;
            return null;
        }
        if (page == null) {
            error = ERROR_NO_STATUS_PAGE;
            return null;
        }
        return parse(page);
    }

    @Override
    protected void deliver(TrackResult result) {
        if (error != 0) {
            listener.onError(streamUri, error);
        } else {
            listener.onTrackInfo(result);
        }
    }

    /** The page's text, or null when the server answers with a status other than 200. */
    private static String readStatusPage(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        // Keeps the stream's scheme, host and port and replaces its path and query. getPort is -1
        // when the uri names no port, and URL then uses the scheme's default port.
        URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) status.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast servers send the audio stream instead of the page to non-browser agents
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode connects and sends the request, so network failures surface here as
            // IOException (-2).
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                StringBuilder page = new StringBuilder();
                char[] buffer = new char[1024];
                int count;
                // The length is checked before each read, so the page can pass the limit by up to
                // one buffer; after eight 1024-char reads it stops at 8192. A cut-off page may
                // lack </body>, and parse then reports -1.
                while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
                return page.toString();
            } finally {
                reader.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Sets error and returns null when the page is not a status line. */
    private TrackResult parse(String page) {
        Matcher body = BODY.matcher(page);
        // A page without a body element is reported like a missing page (-1).
        if (!body.find()) {
            error = ERROR_NO_STATUS_PAGE;
            return null;
        }
        // A limit of 7 keeps any commas in the title: "5,1,9,100,5,128,Artist, Song" gives
        // fields[6] = "Artist, Song". Fewer than seven fields means -3.
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            error = ERROR_BAD_STATUS_LINE;
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Only the first six fields must be integers; an empty or non-numeric one gives
                // -3.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            error = ERROR_BAD_STATUS_LINE;
            return null;
        }
        // The arguments follow the field order of the status line.
        return new TrackResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6].trim());
    }
}
