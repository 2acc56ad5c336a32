package com.mivorio.dev629509.app623843;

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
 * Copies a URL into a file, reporting the total size and the bytes received so far to a
 * ProgressListener, which can stop the download.
 */
public final class Downloader {
    public interface ProgressListener {
        /** Bytes to receive between two progress reports. */
        int getBufferSize();

        /** Returns true to stop the download. */
        boolean onProgress(long bytes);

        /** -1 when the server does not tell. */
        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * Downloads uri into out. A response whose content type is one of unacceptableMimeTypes is
     * refused; a stopped or failed download leaves no file behind.
     */
    public static void download(String uri, File out, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        URLConnection connection = new URL(uri).openConnection();
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        try {
            connection.connect();
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code >= 400)
                    throw new IOException("HTTP " + code + " for " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes)
                    if (mimeType.equalsIgnoreCase(unacceptable))
                        throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
            }
            listener.setTotalBytes(connection.getContentLengthLong());
            if (!copy(connection.getInputStream(), out, listener))
                out.delete();
        } catch (IOException e) {
            out.delete();
            throw e;
        } finally {
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
        }
    }

    /** Returns false when the listener stopped the copy. */
    private static boolean copy(InputStream in, File out, ProgressListener listener) throws IOException {
        byte[] buffer = new byte[8192];
        long bytes = 0;
        long reported = 0;
        try (InputStream input = in; OutputStream output = new FileOutputStream(out)) {
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                bytes += count;
                if (bytes - reported >= listener.getBufferSize()) {
                    reported = bytes;
                    if (listener.onProgress(bytes))
                        return false;
                }
            }
        }
        return !listener.onProgress(bytes);
    }
}
