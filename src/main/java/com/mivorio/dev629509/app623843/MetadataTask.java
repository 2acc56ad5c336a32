package com.mivorio.dev629509.app623843;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.util.HashMap;

/**
 * Reads the tags of the track at the http(s) URL or file path given to execute, for a
 * MetadataCallback.
 */
public class MetadataTask extends TagTask<String> {
    public MetadataTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String urlOrPath) {
        if (URLUtil.isNetworkUrl(urlOrPath)) {
            retriever.setDataSource(urlOrPath, new HashMap<String, String>());
        } else {
            retriever.setDataSource(urlOrPath);
        }
    }
}
