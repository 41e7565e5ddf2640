/*
 * The live stream's own address is turned into a status page address on the same host and port.
 * That page is fetched with bounded timeouts and a bounded size, and parse turns its
 * comma-separated line into a Download. Any failure surfaces as an IOException from load, which
 * InfoLoadTask presumably routes to onInfoError. The two nested interfaces then map that error to
 * what their callers expect: an empty Download for Listener, or the error status with
 * ERROR_LOOKUP_FAILED for DownloadCallback.
 */
package com.mivorio.dev661033.app727779;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its server's status page (/7.html): one line of
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song
 * title" inside the page's body.
 */
public class StreamInfoTask extends InfoLoadTask<String> {

    /**
     * Told the stream's status; a failed lookup gives Download.empty().
     */
    public interface Listener extends InfoLoadCallback<Download> {
        void onStreamInfoLoaded(Download download);

        @Override
        default void onInfoLoaded(Download result) {
            onStreamInfoLoaded(result);
        }

        @Override
        default void onInfoError(String errorStatus, String errorMsg) {
            // The error details are dropped, so a Listener can't tell a failed lookup from a
            // stream that reports nothing.
            onStreamInfoLoaded(Download.empty());
        }
    }

    /**
     * Told the stream's status, or the address that failed and why (ERROR_LOOKUP_FAILED).
     */
    public interface DownloadCallback extends InfoLoadCallback<Download> {
        void onDownloaded(Download download);

        void onError(String html, int errorCode);

        @Override
        default void onInfoLoaded(Download result) {
            onDownloaded(result);
        }

        @Override
        default void onInfoError(String errorStatus, String errorMsg) {
            // The error status string is passed on as the html argument.
            onError(errorStatus, ERROR_LOOKUP_FAILED);
        }
    }

    /**
     * The same limit applies to connecting and to each read, so a dead server ends the task after
     * about 15 seconds per stage.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    private static final int MAX_PAGE_BYTES = 16384;

    public StreamInfoTask(InfoLoadCallback<Download> callback) {
        super(callback);
    }

    @Override
    protected Download load(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // Only the protocol, host and port are kept. A stream on port 8000 with path /live is
        // checked at /7.html on port 8000. With no port, getPort gives -1, which the URL
        // constructor takes as the protocol's default port.
        URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // The server sends the stream itself instead of the page to clients that are not browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            int code = connection.getResponseCode();
            // Redirects that HttpURLConnection does not follow, and any error status, end the
            // lookup here.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + ": " + statusPage);
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                // The size is checked before each read, so the page can exceed MAX_PAGE_BYTES by
                // up to one buffer. At 16383 bytes a further 4096-byte read still happens, giving
                // at most 20479 bytes.
                while (page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                    page.write(buffer, 0, n);
                }
            }
            // A page cut off by the size limit can end mid-character; decoding replaces that with
            // a replacement character instead of failing.
            return parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    static Download parse(String page) throws IOException {
        String text = page;
        // The search is case-insensitive only because the text is lowercased first, and the index
        // found is then used on the original text. A page with no body tag is parsed whole.
        int body = text.toLowerCase().indexOf("<body>");
        if (body >= 0) {
            text = text.substring(body + "<body>".length());
        }
        // Stripping every tag turns a body of "<p>3,1,10,100,7,128,Song</p></body></html>" into
        // the bare line "3,1,10,100,7,128,Song".
        text = text.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the song title. "3,1,10,100,7,128,A, B" splits into
        // six numbers and the title "A, B".
        String[] fields = text.split(",", 7);
        // Six fields are enough, which allows a status line without a song title; fewer fields
        // mean the page is something else.
        if (fields.length < 6) {
            throw new IOException("Not a stream status page");
        }
        Download download = new Download();
        try {
            download.currentListeners = Integer.parseInt(fields[0].trim());
            download.streamStatus = Integer.parseInt(fields[1].trim());
            download.peakListeners = Integer.parseInt(fields[2].trim());
            download.maxListeners = Integer.parseInt(fields[3].trim());
            download.uniqueListeners = Integer.parseInt(fields[4].trim());
            download.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            throw new IOException("Not a stream status page", e);
        }
        // With only six fields the title is empty rather than null.
        download.songTitle = fields.length > 6 ? fields[6].trim() : "";
        download.title = download.songTitle;
        return download;
    }
}
