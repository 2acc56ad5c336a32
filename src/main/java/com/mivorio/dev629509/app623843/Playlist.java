package com.mivorio.dev629509.app623843;

import android.content.Context;
import android.content.res.Resources;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks with its header, asset folder, current track and repeat and shuffle
 * modes. PlaylistExpander builds it from the track arrays, PlaylistLoader saves and reads it.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /** Why the list moves on: the user asked for the next track, or the current one ended. */
    public enum AdvanceReason {MANUAL, COMPLETED}

    /** How an expander loads its entries: AUTOMATIC fetches and expands playlist entries. */
    public enum PlaylistLoadMode {AUTOMATIC}

    private static final Random random = new Random();

    public String id;
    public String title;
    public String description;
    public String author;
    public String link;
    public String imageUrl;
    /** The asset folder of the asset tracks; null or "" is the assets' root. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** The playback position in the current track, ms. */
    public int position;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** The order of play under SHUFFLE, as list indexes; made by shuffle(). */
    private List<Integer> order = new ArrayList<>();

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
    }

    /** The hook at the top of the screens' sync methods; they log nothing. */
    public static boolean isLoggingEnabled() {
        return false;
    }

    /** True when the track arrays hold a playlist entry, which a manager must expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** An index outside the list leaves no current track (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The index of this very item, -1 when it is not in the list. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    /**
     * Moves to the next track: along the list, or under SHUFFLE along the order of play. A track
     * that ended is played again under ONE_TRACK; past the last track play starts over only under
     * ALL_TRACKS, in a new order under SHUFFLE.
     * Returns false when there is no next track; the current index then stays.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int next = placeOf(currentIndex) + 1;
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                makeOrder(-1);
            }
            next = 0;
        }
        currentIndex = indexAt(next);
        return true;
    }

    /**
     * Moves to the previous track, in the order that advance follows; before the first one it
     * goes to the last only under ALL_TRACKS. Returns false when there is no previous track; the
     * current index then stays.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int previous = placeOf(currentIndex) - 1;
        if (previous < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            previous = items.size() - 1;
        }
        currentIndex = indexAt(previous);
        return true;
    }

    /**
     * Makes a random order of play with the current track first. The list keeps its order, so an
     * index names the same track in every copy of the list.
     */
    public void shuffle() {
        makeOrder(currentIndex);
    }

    /** The order of play of the list's indexes, the given one (when valid) first. */
    private void makeOrder(int first) {
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        if (isValidIndex(first)) {
            order.remove(Integer.valueOf(first));
            order.add(0, first);
        }
    }

    /**
     * Where an index stands in the order of play: the index itself under SEQUENTIAL, its place in
     * the shuffled order under SHUFFLE, made anew when it no longer fits the list. -1 for none.
     */
    private int placeOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        if (order.size() != items.size()) {
            shuffle();
        }
        return order.indexOf(index);
    }

    /** The index at a place in the order of play. */
    private int indexAt(int place) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(place) : place;
    }

    /** The same logical playlist: the same id. */
    public boolean isSameAs(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** The same instance. */
    public boolean matches(Object other) {
        return other == this;
    }

    /** Reads a stream to its end as UTF-8 text, and closes it. */
    static String readText(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Saves a playlist to, and reads one from, a JSON file in the app's private files. The file
     * holds the save time (ms since the epoch), the header, folder, modes, current track and
     * position, and the items with their fields and type.
     */
    public static class PlaylistLoader {

        public enum LoaderState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, ms since the epoch; set by open and write. */
        public long timestamp;

        private Playlist playlist;

        /** A loader that reads a file. */
        public PlaylistLoader() {
        }

        /** A loader that writes this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads and parses the file; readPlaylist then gives its playlist. */
        public void open(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject(readText(context.openFileInput(fileName)));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                end(LoaderState.DONE);
            } catch (JSONException e) {
                throw failed(new IOException(fileName + ": " + e.getMessage(), e));
            } catch (IOException e) {
                throw failed(e);
            }
        }

        /** The playlist that open read, or null when nothing was read. */
        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the current time as its save time. */
        public void write(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8));
                end(LoaderState.DONE);
            } catch (JSONException e) {
                throw failed(new IOException(fileName + ": " + e.getMessage(), e));
            } catch (IOException e) {
                throw failed(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** A cancel stays the final state. */
        private void end(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        private IOException failed(IOException e) {
            end(LoaderState.FAILED);
            return e;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("url", item.url).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("genre", item.genre)
                        .put("type", item.type.value()));
            }
            return new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                    .put("title", playlist.title).put("description", playlist.description)
                    .put("author", playlist.author).put("link", playlist.link)
                    .put("imageUrl", playlist.imageUrl).put("folder", playlist.folder)
                    .put("currentIndex", playlist.currentIndex).put("position", playlist.position)
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name()).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                AudioItem item = new AudioItem(text(entry, "url"), text(entry, "title"),
                        text(entry, "description"), AudioItem.TrackType.parse(entry.getString("type")));
                item.artist = text(entry, "artist");
                item.album = text(entry, "album");
                item.year = text(entry, "year");
                item.genre = text(entry, "genre");
                items.add(item);
            }
            Playlist playlist = new Playlist(text(json, "id"), text(json, "title"), items);
            playlist.description = text(json, "description");
            playlist.author = text(json, "author");
            playlist.link = text(json, "link");
            playlist.imageUrl = text(json, "imageUrl");
            playlist.folder = text(json, "folder");
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            playlist.position = json.getInt("position");
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            return playlist;
        }

        /** A text field; a field left out (a null when written) is null. */
        private static String text(JSONObject json, String name) throws JSONException {
            return json.isNull(name) ? null : json.getString(name);
        }
    }

    /**
     * Builds a playlist from a screen's four parallel track arrays. A playlist entry (an .m3u or
     * .pls, an asset in basePath or a URL) is fetched and parsed into its tracks when build runs.
     * A screen makes it with a Context; a manager makes it with the id and title of the playlist
     * the screen built, and it then reads assets as that screen's expander did.
     */
    public static class PlaylistExpander {

        /** The screens' expanders by the id of the playlist they built. */
        private static final Map<String, PlaylistExpander> owners = new ConcurrentHashMap<>();
        private static final Pattern PLS_KEY = Pattern.compile("(?i)(file|title)(\\d+)");

        public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The asset folder: the built playlist's folder. */
        public String basePath;
        /** The built playlist's id when none was given. */
        public String ownerClassName;
        public String description;
        public String author;
        public String link;
        public String imageUrl;
        /** The built playlist's current track; -1, none, until one is played or handed over. */
        public int currentIndex = -1;
        public int position;

        private final String id;
        private final String title;
        private final List<AudioItem> entries = new ArrayList<>();
        private Context context;
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
            PlaylistExpander owner = id == null ? null : owners.get(id);
            if (owner != null) {
                context = owner.context;
                basePath = owner.basePath;
                loadMode = owner.loadMode;
            }
        }

        public PlaylistExpander(Context context) {
            this(null, null);
            this.context = context.getApplicationContext();
        }

        /** Adds one entry per index of the four parallel arrays. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                entries.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        /** Adds the entries of the four array resources. */
        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        /**
         * The playlist of the entries, with the playlist entries expanded; null when an entry
         * could not be fetched or the expander was cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            List<AudioItem> items = new ArrayList<>();
            try {
                for (AudioItem entry : entries) {
                    if (isCancelled()) {
                        return null;
                    }
                    if (entry.type == AudioItem.TrackType.PLAYLIST) {
                        items.addAll(expand(entry));
                    } else {
                        items.add(entry);
                    }
                }
            } catch (IOException e) {
                end(PlaylistLoader.LoaderState.FAILED);
                return null;
            }
            Playlist playlist = new Playlist(id != null ? id : ownerClassName, title, items);
            playlist.folder = basePath;
            playlist.description = description;
            playlist.author = author;
            playlist.link = link;
            playlist.imageUrl = imageUrl;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.position = position;
            playlist.setCurrentIndex(currentIndex);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            if (context != null && playlist.id != null) {
                owners.put(playlist.id, this);
            }
            end(PlaylistLoader.LoaderState.DONE);
            return isCancelled() ? null : playlist;
        }

        /** Stops a build, also one waiting for a playlist entry from the network. */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        private void end(PlaylistLoader.LoaderState end) {
            if (!isCancelled()) {
                state = end;
            }
        }

        /** The tracks of a playlist entry; the entry's description goes to each of them. */
        private List<AudioItem> expand(AudioItem entry) throws IOException {
            URL base = URLUtil.isNetworkUrl(entry.url) ? new URL(entry.url) : null;
            String text = base != null ? fetch(base) : readAsset(entry.url);
            List<AudioItem> tracks = new ArrayList<>();
            for (String[] track : parse(text)) {
                String url = track[0];
                AudioItem.TrackType type = AudioItem.TrackType.ASSET;
                if (base != null || URLUtil.isNetworkUrl(url)) {
                    url = base != null ? new URL(base, url).toString() : url;
                    type = AudioItem.TrackType.REMOTE;
                }
                String name = track[1] != null && !track[1].isEmpty() ? track[1] : url.substring(url.lastIndexOf('/') + 1);
                tracks.add(new AudioItem(url, name, entry.description, type));
            }
            return tracks;
        }

        /** The (file, title) pairs of an .m3u or a .pls text; a title may be null. */
        private static List<String[]> parse(String text) {
            List<String[]> tracks = new ArrayList<>();
            String[] lines = text.split("\r?\n");
            if (text.trim().toLowerCase(Locale.ROOT).startsWith("[playlist]")) {
                Map<Integer, String[]> numbered = new TreeMap<>();
                for (String line : lines) {
                    int equals = line.indexOf('=');
                    Matcher key = PLS_KEY.matcher(equals < 0 ? "" : line.substring(0, equals).trim());
                    if (key.matches()) {
                        String[] track = numbered.get(Integer.valueOf(key.group(2)));
                        if (track == null) {
                            track = new String[2];
                            numbered.put(Integer.valueOf(key.group(2)), track);
                        }
                        track["file".equalsIgnoreCase(key.group(1)) ? 0 : 1] = line.substring(equals + 1).trim();
                    }
                }
                for (String[] track : numbered.values()) {
                    if (track[0] != null) {
                        tracks.add(track);
                    }
                }
                return tracks;
            }
            String title = null;
            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    title = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    tracks.add(new String[] {line, title});
                    title = null;
                }
            }
            return tracks;
        }

        private String readAsset(String name) throws IOException {
            if (context == null) {
                throw new IOException("No screen gave the assets of " + name);
            }
            String path = AudioService.assetPath(basePath, name);
            return readText(context.getAssets().open(path));
        }

        private String fetch(URL url) throws IOException {
            HttpURLConnection current = (HttpURLConnection) url.openConnection();
            connection = current;
            try {
                if (isCancelled()) {
                    throw new IOException("Cancelled");
                }
                int code = current.getResponseCode();
                if (code >= 400) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                return readText(current.getInputStream());
            } catch (RuntimeException e) {
                // A disconnect from cancel() can reach this thread as a runtime error.
                if (!isCancelled()) {
                    throw e;
                }
                throw new IOException("Cancelled", e);
            } finally {
                connection = null;
                current.disconnect();
            }
        }
    }
}
