/*
 * Streams a URL into a file. It opens the connection with 30-second connect and read timeouts and
 * an optional Accept header. Before reading anything, it rejects HTTP codes outside 2xx and any
 * listed MIME type. It then reports the total length and copies the body in 8 KB chunks, reporting
 * progress as it goes, and the listener may stop the copy. An incomplete file is always deleted,
 * and an HTTP connection is always disconnected.
 */
package com.mivorio.dev661033.app727779;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Copies what a URL serves into a file, telling a listener how far it got.
 */
public final class Downloader {

    public interface DownloadListener2 {
        /**
         * The number of bytes between two progress reports.
         */
        int getUpdateThreshold();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long numBytes);
    }

    /**
     * The result of a track-info lookup and its failures (see StreamInfoTask.DownloadCallback).
     */
    public interface DownloadCallback extends StreamInfoTask.DownloadCallback {
    }

    private static final int TIMEOUT_MILLIS = 30000;

    private Downloader() {
    }

    /**
     * Throws an IOException when the server answers with an error, when it serves one of the
     * unacceptable MIME types, or when the transfer fails; the partial file is then deleted. A
     * download that the listener stops is deleted too, and returns normally.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadListener2 listener)
            throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        try {
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // getResponseCode sends the request. A 404 therefore throws here, before the
                // target file is opened, so nothing is written.
                int code = http.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + fromUri);
                }
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after the semicolon are dropped and case is ignored, so "Audio/MPEG;
                // charset=x" compares as "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                    }
                }
            }
            // getContentLength returns -1 when the length is unknown or too large for an int.
            // Math.max turns that into 0 for the listener.
            long total = connection.getContentLength();
            if (listener != null) {
                listener.setTotalBytes(Math.max(total, 0));
            }

            File parent = toFile.getParentFile();
            if (parent != null) {
                // The result of mkdirs is not checked. If the directory is still missing,
                // FileOutputStream throws FileNotFoundException, which is an IOException.
                parent.mkdirs();
            }
            boolean complete = false;
            try (InputStream in = new BufferedInputStream(connection.getInputStream());
                 OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                boolean stopped = false;
                int n;
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Example with full 8192-byte reads and a threshold of 65536: the first report
                    // comes after 8 reads at 65536 bytes, the next at 131072. A threshold of 0 or
                    // less reports after every read.
                    if (listener != null && done - reported >= listener.getUpdateThreshold()) {
                        reported = done;
                        stopped = listener.onProgress(done);
                    }
                }
                // Reports the tail that never reached the threshold, for example 100000 after an
                // earlier report at 65536. It is skipped when the last report already covered
                // every byte.
                if (!stopped && listener != null && done != reported) {
                    stopped = listener.onProgress(done);
                }
                complete = !stopped;
            } finally {
                // Runs after the streams are closed. It deletes the file both on an exception and
                // when the listener stopped the copy.
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            // The outer finally disconnects on every path, including the early HTTP and MIME
            // rejections.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
