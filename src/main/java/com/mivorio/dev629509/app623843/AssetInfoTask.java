package com.mivorio.dev629509.app623843;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of the asset track whose AssetFileDescriptor is given to execute, for a
 * MetadataCallback.
 */
public class AssetInfoTask extends TagTask<AssetFileDescriptor> {
    public AssetInfoTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) {
        retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
    }
}
