package com.mivorio.dev629509.app623843;

/**
 * Hears the tags a MetadataTask or AssetInfoTask read, on the UI thread; null when no tags could
 * be read.
 */
public interface MetadataCallback {
    void onTrackInfo(TrackMetadata metadata);
}
