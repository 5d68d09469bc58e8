/*
 * Makes one GET request straight into a file. The status and content type are checked before
 * anything is written, then the body is copied in 8 KB chunks while the listener learns the total
 * length and the running byte count.
 */
package com.elvenix.GeorgesWassouf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Plain HTTP download into a file, with progress reports that can stop it.
 */
public class DownloadUtil {
    public interface ProgressListener {
        /** Bytes between two onProgress calls. */
        int getProgressInterval();

        /** Returns true when the download should stop. */
        boolean onProgress(long bytes);

        /** The reply's length, 0 when it is not known. */
        void setTotalBytes(long total);
    }

    /**
     * Fetches url into dest. A reply other than 200 or of a MIME type in unacceptableMimeTypes
     * throws IOException. A file that is not complete, because of an error or a stop, is deleted.
     */
    public static void download(String url, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters are cut off and the case folded: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg", so the collection must hold lower-case types.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }
            // getContentLength gives -1 when the length is unknown; max turns that into 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                // Reports come once the count passes each mark. With an interval of 100000,
                // thirteen 8192-byte chunks make 106496 bytes, which are reported, and the next
                // mark is 206496.
                long nextReport = listener.getProgressInterval();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= nextReport) {
                        if (listener.onProgress(bytes)) {
                            // A stop returns normally without setting complete, so the finally
                            // block deletes the partial file.
                            return;
                        }
                        nextReport = bytes + listener.getProgressInterval();
                    }
                }
                complete = true;
            } finally {
                in.close();
                out.close();
                // Also reached when a read or write throws, so no partial file is left after an
                // IOException.
                if (!complete) {
                    dest.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
