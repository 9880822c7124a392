/*
 * A static helper that streams an HTTP GET response into a file. It checks the status code and
 * Content-Type before opening the file, reports progress at intervals the listener chooses, and
 * stops early when the listener asks.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

final class DownloadUtils {

    interface ProgressListener {
        int getProgressInterval();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);
    }

    private DownloadUtils() {
    }

    /**
     * GETs fromUri into file. A non-2xx answer or an unacceptable Content-Type is an IOException; a
     * listener that stops the download leaves no partial file.
     */
    static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        // openConnection does not connect; getResponseCode below sends the request, so Accept has
        // to be set before that call.
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 fails before the file is opened, so no file is
            // created.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after the ';', such as charset, are dropped before the
                // case-insensitive compare. For example, "text/html; charset=UTF-8" matches
                // "text/html".
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                    }
                }
            }
            // getContentLengthLong returns -1 when the length is unknown, and the listener
            // receives it as is.
            listener.setTotalBytes(connection.getContentLengthLong());
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                // Example: with an interval of 65536, the first callback comes after the read that
                // brings the total to at least 65536 bytes. The next comes once the total passes
                // that reported total plus the interval, which is fetched again each time.
                long nextProgress = listener.getProgressInterval();
                int n;
                // stopped is checked before the next read, so no more bytes are fetched once the
                // listener returns true.
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                    if (total >= nextProgress) {
                        nextProgress = total + listener.getProgressInterval();
                        stopped = listener.onProgress(total);
                    }
                }
            }
            if (stopped) {
                // Deleted only after try-with-resources has closed the output stream.
                file.delete();
            }
        } finally {
            // Runs on every path, including the HTTP and content-type errors.
            connection.disconnect();
        }
    }
}
