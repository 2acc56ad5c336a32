package com.mivorio.dev629509.app623843;

import android.os.AsyncTask;

/**
 * A track-info lookup run off the UI thread, delivering its result on the UI thread: the common
 * type of RemoteInfoTask, MetadataTask and AssetInfoTask that the screens keep to cancel(true). A
 * cancelled task calls its listener no more.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
