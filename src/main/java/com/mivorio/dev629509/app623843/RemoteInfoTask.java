package com.mivorio.dev629509.app623843;

import java.io.IOException;

/**
 * Loads a live stream's station info (see ShoutcastInfoLoader) for the URL given to execute and
 * hands it to an ItemLoadListener; a failure calls onLoadError(url, code) and still ends in
 * onItemLoaded(ShoutcastInfo.empty()), so the caller's progress dialog closes.
 */
public class RemoteInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    private final ShoutcastInfoLoader.ItemLoadListener listener;
    private String url;
    private int errorCode;

    public RemoteInfoTask(ShoutcastInfoLoader.ItemLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            ShoutcastInfo info = ShoutcastInfoLoader.load(url);
            if (info == null) {
                errorCode = ShoutcastInfoLoader.ERROR_NOT_SHOUTCAST;
            }
            return info;
        } catch (IOException e) {
            errorCode = ShoutcastInfoLoader.ERROR_IO;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onLoadError(url, errorCode);
            info = ShoutcastInfo.empty();
        }
        listener.onItemLoaded(info);
    }
}
