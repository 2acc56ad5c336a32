package com.mivorio.dev629509.app623843;

/**
 * A SHOUTcast station's status as its /7.html page gives it: listeners, stream status (non-zero
 * when online), bitrate and the song playing. empty() is the one shared instance that stands for
 * no station info; callers compare it with ==.
 */
public final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String title;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song playing; "" when the station names none. */
    public String getTitle() {
        return title;
    }
}
