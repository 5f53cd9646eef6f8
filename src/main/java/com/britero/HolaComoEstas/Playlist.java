/*
 * Holds one screen's tracks and the index of the current one, and moves that index through next
 * and previous according to the shuffle and repeat modes. Builder makes a playlist from plain
 * fields. PlaylistBuilder fills one from four parallel resource arrays and can be cancelled
 * between tracks. PlaylistLoader reads a JSON file into its json field, which the package
 * constructor then turns into a playlist, and writes a playlist back through toJson, so a file
 * written by save can be loaded again. Each builder's and loader's state field is volatile, so a
 * change made on another thread is seen by a running build or load.
 */
package com.britero.HolaComoEstas;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the current track and the shuffle and repeat modes that choose
 * the next one.
 */
public class Playlist {

    public enum PlaylistSource { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL is a user's skip; AUTOMATIC is the advance at the end of a track.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * Shared by all playlists; it stays null until ensureDefaults runs, and next calls that before
     * it draws.
     */
    private static Random random;

    public String id;
    public String name;
    public String title;
    public String version;
    public String author;
    public String folder;
    public String path;
    public long timestamp;
    public List<AudioItem> items;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public String sourceType;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track. setCurrentIndex does not check the value, so getItem and
     * isCurrent check it against the item count.
     */
    private int currentIndex = -1;

    private Playlist() {
        items = new ArrayList<>();
    }

    /**
     * The playlist of a file that the loader has read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // this() creates the empty items list that the loop below appends to.
        this();
        // A load must have completed first; before that json is null.
        JSONObject json = loader.json;
        // With a null fallback, a key missing from the file leaves its field null, not an empty
        // string.
        id = json.optString("id", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        version = json.optString("version", null);
        author = json.optString("author", null);
        folder = json.optString("folder", null);
        path = json.optString("path", null);
        sourceType = json.optString("sourceType", null);
        timestamp = loader.timestamp;
        // A missing key keeps the default; a stored name that is not a constant of the enum makes
        // valueOf throw IllegalArgumentException.
        source = PlaylistSource.valueOf(json.optString("source", source.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        state = AudioService.PlaybackState.valueOf(json.optString("state", state.name()));
        // Read as stored; it is not checked against the number of items.
        currentIndex = json.optInt("currentIndex", -1);
        JSONArray array = json.optJSONArray("items");
        // A file without an "items" array gives an empty playlist.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // The type has no fallback, so a missing or unknown type name makes valueOf throw and
            // stops the whole load.
            AudioItem audioItem = new AudioItem(item.optString("uri", null),
                    item.optString("title", null), item.optString("description", null),
                    AudioItem.AudioType.valueOf(item.optString("type")));
            audioItem.album = item.optString("album", null);
            audioItem.artist = item.optString("artist", null);
            audioItem.year = item.optString("year", null);
            items.add(audioItem);
        }
    }

    /**
     * org.json drops a key whose value is null, so null fields are left out and the constructor's
     * null fallbacks read them back as null.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id).put("name", name).put("title", title).put("version", version)
                .put("author", author).put("folder", folder).put("path", path)
                .put("sourceType", sourceType).put("timestamp", timestamp)
                .put("source", source.name()).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name()).put("state", state.name())
                .put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem audioItem : items) {
            array.put(new JSONObject().put("uri", audioItem.uri).put("title", audioItem.title)
                    .put("description", audioItem.description).put("album", audioItem.album)
                    .put("artist", audioItem.artist).put("year", audioItem.year)
                    .put("type", audioItem.type.name()));
        }
        // The loader requires the "timestamp" key written above; a file without it fails to load.
        return json.put("items", array);
    }

    /**
     * Creates the shared random source that shuffle draws from.
     */
    static synchronized void ensureDefaults() {
        // The method is synchronized, so two threads calling it together create only one Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * An app setting: an expandable playlist is loaded, expanded and saved by the playlist manager
     * and can be refreshed.
     */
    static boolean isExpandable(Context context) {
        // Read from a boolean resource, so it is fixed for each build of the app.
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public boolean isSame(Playlist other) {
        // Playlists match by id alone; two playlists with null ids count as the same.
        return other != null && NullSafe.areEqual(id, other.id);
    }

    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < getCount();
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrent(int index) {
        // Also false when currentIndex is -1, even if -1 is passed in.
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the track that follows and returns its index, or -1 when the automatic advance
     * reaches the end with repeat off. Repeating one track replays it at its end; shuffle picks
     * another track at random; the last track is followed by the first when repeating all tracks
     * or skipping by hand.
     */
    public int next(AdvanceMode mode) {
        int count = getCount();
        if (count == 0) {
            return -1;
        }
        // Repeating one track applies only at the end of a track; a skip by hand still moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            ensureDefaults();
            // The draw leaves out one slot and shifts indexes from the current one up, so the
            // current track is never picked. Example: count 5, current 2, nextInt(4) gives 0 to 3,
            // and 2 and 3 become 3 and 4.
            int index = random.nextInt(count - 1);
            currentIndex = index >= currentIndex ? index + 1 : index;
        } else if (currentIndex + 1 < count) {
            currentIndex++;
        } else if (mode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            // The index stays on the last track, so a later previous steps back from there.
            return -1;
        }
        return currentIndex;
    }

    /**
     * Moves to the track before, the first going back to the last.
     */
    public int previous() {
        int count = getCount();
        if (count > 0) {
            // Math.min pulls an index past the end back into range: with three tracks, index 7
            // becomes 2. Index 0 or -1 wraps to count - 1.
            currentIndex = currentIndex > 0 ? Math.min(currentIndex, count) - 1 : count - 1;
        }
        return currentIndex;
    }

    /**
     * Makes a playlist from its fields; the screen fills the items itself.
     */
    public static class Builder {
        public enum BuildState { BUILDING, BUILT, CANCELLED }

        private final Context context;
        public String path;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id;
        public ArrayList<AudioItem> items;
        public long timestamp;
        public BuildState buildState = BuildState.BUILDING;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The playlist is named after the app.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            // Name and title are both taken from the app's name resource.
            playlist.name = playlist.title = context.getString(R.string.app_name);
            playlist.path = path;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = timestamp;
            // The given list becomes the playlist's own list, so later changes to it show in the
            // playlist; when it is null the empty list from the constructor stays.
            if (items != null) {
                playlist.items = items;
            }
            return playlist;
        }
    }

    /**
     * Expands a playlist from the four resource arrays of its tracks: files, titles, descriptions
     * and the names of their AudioType.
     */
    public static class PlaylistBuilder {
        public enum BuildState { BUILDING, EXPANDING, BUILT, CANCELLED, FAILED }

        private final String id;
        private final String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        public String version;
        public String author;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public String folder;
        /**
         * Volatile so a cancel from another thread is seen by the loop in build.
         */
        public volatile BuildState state = BuildState.BUILDING;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder setResources(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * Null when cancelled, when the arrays are missing or of unequal lengths, or when a type
         * names no AudioType.
         */
        public Playlist build() {
            // A cancel before build returns null and keeps CANCELLED; a later build call returns
            // null again.
            if (state == BuildState.CANCELLED) {
                return null;
            }
            state = BuildState.EXPANDING;
            // Entry i of each array describes one track, so all four must have the same length.
            if (files == null || titles == null || descriptions == null || types == null
                    || files.length != titles.length || files.length != descriptions.length
                    || files.length != types.length) {
                state = BuildState.FAILED;
                return null;
            }
            Playlist playlist = new Playlist();
            for (int i = 0; i < files.length; i++) {
                // Checked before each track, so a cancel while the build runs stops it at the next
                // track and leaves CANCELLED.
                if (state == BuildState.CANCELLED) {
                    return null;
                }
                AudioItem.AudioType type;
                try {
                    // Types are stored as enum constant names, so a name that matches no constant
                    // fails the whole build.
                    type = AudioItem.AudioType.valueOf(types[i]);
                } catch (IllegalArgumentException e) {
                    state = BuildState.FAILED;
                    return null;
                }
                playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
            }
            playlist.id = id;
            playlist.name = playlist.title = name;
            playlist.version = version;
            playlist.author = author;
            playlist.source = source;
            playlist.folder = folder;
            // Set to the time of the build, not read from the resources.
            playlist.timestamp = System.currentTimeMillis();
            state = BuildState.BUILT;
            return playlist;
        }

        public void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files folder.
     */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        private final Playlist playlist;
        JSONObject json;
        /**
         * Volatile so that setting it to another value while a load runs is seen by the read loop.
         */
        public volatile LoadState state = LoadState.IDLE;
        public long timestamp;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isBusy() {
            return state == LoadState.LOADING || state == LoadState.SAVING;
        }

        /**
         * Throws FileNotFoundException when the file is missing and IOException when it can't be
         * read as a playlist. A cancel during the load leaves the state CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            byte[] data;
            try (FileInputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
                // The buffer is sized from the file's length at the start of the read.
                data = new byte[(int) in.getChannel().size()];
                int read = 0;
                // Stops at end of stream or as soon as the state stops being LOADING.
                while (read < data.length && state == LoadState.LOADING) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // A load whose state changed during the read returns here without parsing; json keeps
            // its previous value and the state stays as it was set.
            if (state != LoadState.LOADING) {
                return;
            }
            try {
                json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                // getLong throws when the key is missing, so a file without a timestamp fails like
                // one that is not JSON.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            state = LoadState.LOADED;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            // MODE_PRIVATE replaces any existing file of that name.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Needs the playlist given to the constructor; a loader made with the no-argument
                // constructor can only load.
                out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException | IOException e) {
                state = LoadState.FAILED;
                // JSON errors are wrapped, so callers catch only IOException, the same as for
                // load.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            state = LoadState.SAVED;
        }
    }
}
