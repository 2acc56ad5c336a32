package com.mivorio.dev629509.app623843;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads a SHOUTcast v1 station's status page, /7.html at the stream's host and port. Its body is
 * one line: current listeners, stream status, peak, max and unique listeners, bitrate and the song
 * title, which may itself hold commas.
 */
public final class ShoutcastInfoLoader {
    /** The station could not be reached or read. */
    static final int ERROR_IO = -1;
    /** The station's answer is not a SHOUTcast status line. */
    static final int ERROR_NOT_SHOUTCAST = -3;

    /** The status page is one short line; more than this is not one. */
    private static final int MAX_PAGE_CHARS = 4096;

    /**
     * Hears how a station-info load ends: a failure calls onLoadError(url, ERROR_IO or
     * ERROR_NOT_SHOUTCAST) first, and every load ends in onItemLoaded, with ShoutcastInfo.empty()
     * after a failure.
     */
    public interface ItemLoadListener {
        void onItemLoaded(ShoutcastInfo info);

        void onLoadError(String url, int code);
    }

    private ShoutcastInfoLoader() {
    }

    /** Fetches the station's status; null when the answer is not a SHOUTcast status line. */
    static ShoutcastInfo load(String streamUrl) throws IOException {
        URLConnection connection = new URL(new URL(streamUrl), "/7.html").openConnection();
        // A SHOUTcast v1 server answers /7.html with the status page only to browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        StringBuilder page = new StringBuilder();
        try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            char[] buffer = new char[1024];
            int count;
            while (page.length() < MAX_PAGE_CHARS && (count = in.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
        }
        return parse(page.toString());
    }

    private static ShoutcastInfo parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.lastIndexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        String[] fields = page.substring(start + "<body>".length(), end).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
