package com.lorvedex.bestlagureligiopick;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status of a live stream from its SHOUTcast server: takes the stream's uri and fetches the 7.html
 * page on the same scheme, host and port, whose body is one line
 * {@code CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE}.
 * A failure goes to {@link FetchListener#onError} (on the worker thread) with one of the ERROR codes; the
 * listener then gets {@link ShoutcastInfo#empty()} as the result, so the screen still shows the track.
 */
final class MetadataLoadTask extends TrackInfoTask<String, ShoutcastInfo> {
    interface FetchListener {
        /** The status read, on the main thread; {@link ShoutcastInfo#empty()} after an error. */
        void onResult(ShoutcastInfo info);

        /** @param uri the stream uri the task was given */
        void onError(String uri, int code);
    }

    /** The stream has no 7.html page: not an http(s) uri, or the server answers the page with an error status. */
    static final int ERROR_NO_PAGE = -1;
    /** The server could not be reached or stopped answering; asking again later may work. */
    static final int ERROR_CONNECTION = -2;
    /** The page is not a 7.html status line. */
    static final int ERROR_BAD_PAGE = -3;

    private static final int TIMEOUT_MS = 15000;
    /** A 7.html page is one short line; anything longer is not one (e.g. the stream itself). */
    private static final int MAX_PAGE_BYTES = 16 * 1024;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(</body>|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

    private final FetchListener listener;

    MetadataLoadTask(FetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        String uri = uris[0];
        URL page;
        try {
            URL stream = new URL(uri);
            String protocol = stream.getProtocol();
            // Any other scheme, such as file or rtsp, takes the same path as an unparsable uri and
            // ends in ERROR_NO_PAGE.
            if (!"http".equals(protocol) && !"https".equals(protocol)) {
                throw new MalformedURLException(uri);
            }
            page = new URL(protocol, stream.getHost(), stream.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            listener.onError(uri, ERROR_NO_PAGE);
            return ShoutcastInfo.empty();
        }

        String body;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast serves 7.html only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            // getResponseCode connects, so an unreachable server throws here and ends in
            // ERROR_CONNECTION, not ERROR_NO_PAGE.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                listener.onError(uri, ERROR_NO_PAGE);
                return ShoutcastInfo.empty();
            }
            body = read(connection);
        } catch (IOException e) {
            listener.onError(uri, ERROR_CONNECTION);
            return ShoutcastInfo.empty();
        } finally {
            // Runs on every way out of the try, including the early return for a non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }

        // A null body means the page went past MAX_PAGE_BYTES and counts as a bad page, not a
        // connection error.
        ShoutcastInfo info = body != null ? parse(body) : null;
        if (info == null) {
            listener.onError(uri, ERROR_BAD_PAGE);
            return ShoutcastInfo.empty();
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onResult(info);
    }

    /** The page's text, or null when it is longer than a 7.html page can be. */
    private static String read(HttpURLConnection connection) throws IOException {
        Charset charset = StandardCharsets.UTF_8;
        String contentType = connection.getContentType();
        Matcher m = contentType != null ? CHARSET.matcher(contentType) : null;
        // Without a charset in Content-Type, or with a name Charset does not know, the page is
        // read as UTF-8.
        if (m != null && m.find()) {
            try {
                charset = Charset.forName(m.group(1));
            } catch (IllegalArgumentException ignored) {
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (InputStream in = connection.getInputStream()) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
                // Checked after each write, so no more than MAX_PAGE_BYTES plus one 4096-byte
                // buffer is read before giving up on a page that never ends.
                if (bytes.size() > MAX_PAGE_BYTES) {
                    return null;
                }
            }
        }
        return new String(bytes.toByteArray(), charset);
    }

    /** The status in a 7.html page, or null when the page does not hold one. */
    private static ShoutcastInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        // The `$` branch takes a body that is never closed; a page with no body tag is used whole.
        String text = TAG.matcher(body.find() ? body.group(1) : page).replaceAll("").trim();
        // The limit of 7 keeps any commas of the song title in the last field, e.g.
        // "3,1,9,100,2,128,Hello, World" gives the title "Hello, World".
        String[] fields = text.split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // Decodes entities in the title, so &amp; becomes &.
        String songTitle = Html.fromHtml(fields[6]).toString().trim();
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                songTitle);
    }
}
