package uk.dralarix.charles.stanley;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * Opens HTTP connections and downloads their content to files.
 */
final class HttpHelper {
    /**
     * Told of a download's size and progress; onProgress returns true to stop the download.
     */
    interface ProgressCallback {
        int bufferSize();

        boolean onProgress(long total);

        void setTotalBytes(long totalBytes);
    }

    private HttpHelper() {
    }

    /**
     * headers may be null; accept, when not null, is sent as the Accept header.
     */
    static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
                                            int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(connectTimeout);
        c.setReadTimeout(readTimeout);

        if (accept != null) {
            c.setRequestProperty("Accept", accept);
        }

        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                c.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return c;
    }

    /**
     * Compares the MIME type of the response, without its parameters, with each of types.
     */
    static boolean hasUnacceptableType(HttpURLConnection c, Collection<String> types) {
        String contentType = c.getContentType();

        if (contentType != null) {
            String mimeType = contentType.split(";")[0].trim();
            for (String type : types) {
                if (mimeType.equalsIgnoreCase(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes the response body to file. Progress is reported each time another bufferSize()
     * bytes have come, and at the end.
     */
    static void download(HttpURLConnection c, File file, ProgressCallback callback) throws IOException {
        try {
            int responseCode = c.getResponseCode();
            if (responseCode >= 400) {
                throw new IOException("HTTP " + responseCode + " " + c.getResponseMessage());
            }
            callback.setTotalBytes(c.getContentLengthLong());

            // A stopped or failed transfer leaves no file behind, so it is never taken as downloaded.
            boolean complete = false;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                long nextProgress = callback.bufferSize();
                int count;

                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;

                    if (total >= nextProgress) {
                        if (callback.onProgress(total)) {
                            return;
                        }
                        nextProgress = total + callback.bufferSize();
                    }
                }
                complete = !callback.onProgress(total);
            } finally {
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            c.disconnect();
        }
    }
}
