package com.mivorio.dev629509.app623843;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The download cache's index, uri -> CacheItem, holding at most maxSize items: past that the least
 * recently used item is dropped and its file deleted, which is told to deleteResultListener. The
 * files are in CachePrefs' cache folder. Each state change is told to statusListener. The index is
 * kept in a file of the app's private files (a count, then per item its uri, state, file name,
 * cached flag, progress and position, written with a DataOutputStream).
 */
public class AudioCacheMap {

    public interface DeleteResultListener {
        void onDeleteResult(String uri, String path, boolean status);
    }

    /** The map that stands for no cache; AudioCacheService replaces it with a map of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** One index file is read or written at a time. */
    private static final Object FILES = new Object();

    StatusListener statusListener;
    DeleteResultListener deleteResultListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteResultListener deleteResultListener) {
        this.deleteResultListener = deleteResultListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue().fileName);
                return true;
            }
        };
    }

    private void deleteFile(final String uri, String fileName) {
        final String path = new File(getFolder(), fileName).getPath();
        if (fileName.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onResult(boolean result) {
                    DeleteResultListener listener = deleteResultListener;
                    if (listener != null) {
                        listener.onDeleteResult(uri, path, result);
                    }
                }
            }).execute(path);
        }
    }

    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized void setDownloadProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        setDownloadProgress(uri, progress);
        setStatus(uri, status);
    }

    public void setStatus(String uri, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = itemFor(uri);
            if (item.state == status) {
                return;
            }
            item.state = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        itemFor(uri).cached = downloaded;
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public synchronized void setPosition(String uri, int position) {
        itemFor(uri).position = position;
    }

    public synchronized void setFileName(String uri, String fileName) {
        itemFor(uri).fileName = fileName;
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    /** The path of the uri's file in the cache folder, or "" when it has no file name. */
    public String getFilePath(String uri) {
        String fileName = getFileName(uri);
        return fileName.length() > 0 ? new File(getFolder(), fileName).getPath() : "";
    }

    public String getFolder() {
        return CachePrefs.getCacheFolder();
    }

    /** A name derived from the uri alone, so each uri has its own, keeping the uri's extension. */
    public String createFileName(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String name = UUID.nameUUIDFromBytes(uri.getBytes()).toString();
        return extension.length() > 0 ? name + "." + extension : name;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.emptyItem();
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /** Takes over the other map's items; they replace this map's items of the same uri. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> taken;
        synchronized (other) {
            taken = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            items.putAll(taken);
        }
    }

    /** Writes the index to the file filename of the app's private files. */
    void write(Context context, String filename) throws IOException {
        synchronized (FILES) {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                synchronized (this) {
                    out.writeInt(items.size());
                    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                        CacheItem item = entry.getValue();
                        out.writeUTF(entry.getKey());
                        out.writeUTF(item.state.name());
                        out.writeUTF(item.fileName);
                        out.writeBoolean(item.cached);
                        out.writeInt(item.progress);
                        out.writeInt(item.position);
                    }
                }
            }
        }
    }

    /** Reads an index written by write; FileNotFoundException when there is no such file. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
        synchronized (FILES) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                for (int count = in.readInt(); count > 0; --count) {
                    String uri = in.readUTF();
                    CacheItem item = new CacheItem();
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                    item.fileName = in.readUTF();
                    item.cached = in.readBoolean();
                    item.progress = in.readInt();
                    item.position = in.readInt();
                    map.items.put(uri, item);
                }
            }
        }
        return map;
    }
}
