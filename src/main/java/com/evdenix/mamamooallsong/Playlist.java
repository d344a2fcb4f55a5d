/*
 * Models one screen's list of tracks and how playback walks through it. next and previous move
 * currentIndex either straight through items or through shuffleOrder, the permutation drawn by
 * shuffle, and they obey repeatMode. PlaylistBuilder gathers tracks from parallel string arrays,
 * possibly on another thread that may cancel it, and build makes the Playlist with a fresh shuffle
 * order. PlaylistFile turns a Playlist into JSON text and back, and the Playlist(PlaylistFile,
 * Context) constructor then takes over the fields of the loaded copy.
 */
package com.evdenix.mamamooallsong;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one screen, with its play order, modes and current track. Built by
 * PlaylistBuilder, saved and loaded as JSON text by PlaylistFile.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK only holds back COMPLETED advances; a manual next still moves on.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: the user asked (MANUAL), or the track ended (COMPLETED). */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Where the tracks come from: AUTOMATIC = the app's track resource arrays. */
    public enum PlaylistSource { AUTOMATIC }

    public String id;
    public String name;
    /** Asset folder of the tracks; empty or null means the root of the assets. */
    public String folder;
    /** Class name of the activity that shows this playlist. */
    public String activityClass;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistSource source;
    public PlaylistBuilder.ExpanderState expanderState = PlaylistBuilder.ExpanderState.NONE;
    /**
     * In SEQUENTIAL mode an item's index is also its position in play order.
     */
    public List<AudioItem> items = new ArrayList<>();
    /** A permutation of the item indexes: the play order while shuffleMode is SHUFFLE. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    /**
     * Not saved or loaded by PlaylistFile, and not copied by the file constructor, so a loaded
     * playlist starts Stopped.
     */
    public AudioService.State state = AudioService.State.Stopped;
    public String settings;
    public int flags;
    public String metadata;
    public String extras;
    /**
     * -1 means there is no current track; setCurrentIndex stores any value, so it may also lie
     * outside items.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** The playlist that file read in its load. */
    public Playlist(PlaylistFile file, Context context) {
        // file.playlist is set only by a load that finished without a cancel, or by the writing
        // constructor; otherwise it is null and this line throws NullPointerException.
        Playlist loaded = file.playlist;
        id = loaded.id;
        name = loaded.name;
        folder = loaded.folder;
        activityClass = loaded.activityClass;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        source = loaded.source;
        expanderState = loaded.expanderState;
        // items and shuffleOrder are the loaded copy's own lists, not copies of them.
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        settings = loaded.settings;
        flags = loaded.flags;
        metadata = loaded.metadata;
        extras = loaded.extras;
        currentIndex = loaded.currentIndex;
    }

    /** The playlist can be expanded (refreshed) while a network connection is available. */
    public static boolean isExpandable(Context context) {
        return NetworkChecker.isAvailable();
    }

    /**
     * Called before a new playlist is compared with the audio service's one. Playlists hold no
     * state that must be settled first, so there is nothing to do.
     */
    public static void prepareSync() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The cache key of the item at index (its URL), or null for an invalid index. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** Index of the current track, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * There is no range check; after an out-of-range value getCurrentItem gives null, and next
     * starts from position 0.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Same playlist when the ids are equal, whatever the tracks and modes. */
    public boolean isSameAs(Playlist other) {
        // Two playlists whose ids are both null count as the same.
        return other != null && ListUtils.equal(id, other.id);
    }

    /** Draws a new random play order over all items. */
    public void shuffle() {
        // Builds 0..n-1 and shuffles it with Collections.shuffle's default random source. The new
        // list replaces shuffleOrder rather than reordering it, so a list shared with another
        // playlist is untouched. Call it again whenever items changes size, since indexAt reads
        // shuffleOrder by position.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order. A completed track repeats under ONE_TRACK. Past the
     * end a manual step or ALL_TRACKS wraps to the start; a completed track under OFF returns
     * false and keeps the current track.
     */
    public boolean next(AdvanceReason reason) {
        // currentIndex is left as it is, and true tells the caller to play the same track again.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
            return true;
        int n = items.size();
        if (n == 0)
            return false;
        // With no current track positionOf gives -1, so play starts at position 0.
        int position = positionOf(currentIndex) + 1;
        // Example: SEQUENTIAL with three items and currentIndex 2 gives position 3, past the end.
        // A COMPLETED advance under OFF then returns false, while MANUAL or ALL_TRACKS goes to
        // index 0.
        if (position >= n) {
            if (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        // Example: SHUFFLE with shuffleOrder [2, 0, 1] and currentIndex 0: positionOf gives 1, so
        // the next position 2 yields index 1.
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in play order; from the first (or no) track to the last. */
    public boolean previous() {
        int n = items.size();
        if (n == 0)
            return false;
        // Example: SEQUENTIAL with three items and currentIndex 0 or -1 gives position 0 or -1, so
        // the last item, index 2, becomes current.
        int position = positionOf(currentIndex);
        currentIndex = indexAt(position <= 0 ? n - 1 : position - 1);
        return true;
    }

    private boolean isShuffled() {
        return shuffleMode == ShuffleMode.SHUFFLE;
    }

    /** Position of an item index in play order, -1 when it is not in the list. */
    private int positionOf(int index) {
        // In SHUFFLE the index is looked up in shuffleOrder, which gives -1 when the order does
        // not hold it.
        if (isShuffled())
            return shuffleOrder.indexOf(index);
        return isValidIndex(index) ? index : -1;
    }

    private int indexAt(int position) {
        // In SHUFFLE, shuffleOrder must have at least as many entries as items, or get throws
        // IndexOutOfBoundsException.
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /** Collects a playlist's fields and tracks, then builds it. */
    public static class PlaylistBuilder {
        public enum ExpanderState { NONE, PENDING, RUNNING }

        /** Job state: PENDING until addTracks runs, RUNNING while it adds tracks, then NONE. */
        volatile ExpanderState state = ExpanderState.PENDING;
        /** Stored into the built playlist. */
        ExpanderState expanderState = ExpanderState.NONE;
        String id;
        String name;
        String activityClass;
        PlaylistSource source;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String settings;
        int flags;
        String metadata;
        String extras;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** A builder for the playlist the given activity shows. */
        public PlaylistBuilder(Context context) {
            // id and name stay null here, so build gives a playlist whose id is null.
            this.activityClass = context.getClass().getName();
        }

        /** Stops addTracks before its next track; may be called from any thread. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Adds one track per entry of the four parallel arrays, one at a time, until all are added
         * or cancel() was called. types holds "asset", "on_demand" or "live_stream".
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.RUNNING;
            // cancel is checked before each track, so a cancelled run keeps the tracks it added so
            // far.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // The four arrays are read at the same index, so each must be at least as long as
                // files. A type is upper-cased before the lookup, so on_demand becomes ON_DEMAND,
                // and a name with no matching TrackType throws IllegalArgumentException.
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.valueOf(types[i].toUpperCase(Locale.US))));
            }
            // The state becomes NONE both when all tracks were added and when cancel stopped the
            // loop.
            state = ExpanderState.NONE;
            return this;
        }

        /** Replaces the tracks with those of the four arrays. */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            return addTracks(files, titles, descriptions, types);
        }

        /** The playlist, with its id falling back to the name, and a fresh shuffle order. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            // Example: new PlaylistBuilder(null, "Favourites") builds a playlist whose id is
            // Favourites.
            playlist.id = id != null ? id : name;
            playlist.name = name;
            playlist.activityClass = activityClass;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.expanderState = expanderState;
            playlist.settings = settings;
            playlist.flags = flags;
            playlist.metadata = metadata;
            playlist.extras = extras;
            // A copy, so tracks added to the builder later do not change the built playlist;
            // folder is never set here and stays null.
            playlist.items = new ArrayList<>(items);
            // A shuffle order is drawn even in SEQUENTIAL mode, so a later switch to SHUFFLE finds
            // one that covers all items.
            playlist.shuffle();
            return playlist;
        }
    }

    /**
     * A playlist saved as UTF-8 JSON text together with the time it was saved. load and write
     * run on the playlist manager's worker thread; state may be set to CANCELLED from another
     * thread, and load stops at the next track.
     */
    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /**
         * PENDING until load starts, then RUNNING, then FINISHED, FAILED or, if set from another
         * thread, CANCELLED.
         */
        volatile FileState state = FileState.PENDING;
        /** When the playlist was saved, in epoch milliseconds. */
        long savedAtMillis;
        /**
         * Set by the writing constructor, or by load once all tracks are read; a cancelled or
         * failed load leaves it as it was.
         */
        private Playlist playlist;

        /** A file to load. */
        public PlaylistFile() {
        }

        /** A file to write playlist to. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the playlist from the app's private file fileName.
         *
         * @throws java.io.FileNotFoundException when no such file was saved
         * @throws IOException when it cannot be read or is not a playlist (state FAILED)
         */
        public void load(Context context, String fileName) throws IOException {
            state = FileState.RUNNING;
            try {
                // openFileInput throws FileNotFoundException when no such file exists; that is an
                // IOException, so the second catch sets FAILED.
                JSONObject json = new JSONObject(readText(context.openFileInput(fileName)));
                Playlist loaded = new Playlist();
                loaded.id = getString(json, "id");
                loaded.name = getString(json, "name");
                loaded.folder = getString(json, "folder");
                loaded.activityClass = getString(json, "activityClass");
                // The enum fields use json.getString, so a missing or null value throws
                // JSONException and fails the load, unlike the nullable fields read through the
                // getString helper.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                String source = getString(json, "source");
                loaded.source = source != null ? PlaylistSource.valueOf(source) : null;
                loaded.expanderState = PlaylistBuilder.ExpanderState.valueOf(json.getString("expanderState"));
                loaded.settings = getString(json, "settings");
                loaded.flags = json.getInt("flags");
                loaded.metadata = getString(json, "metadata");
                loaded.extras = getString(json, "extras");
                // Not checked against the number of items read.
                loaded.currentIndex = json.getInt("currentIndex");
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++)
                    loaded.shuffleOrder.add(order.getInt(i));
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    // A cancelled load returns without an exception, keeps the state CANCELLED and
                    // leaves playlist and savedAtMillis unchanged.
                    if (isCancelled())
                        return;
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(getString(track, "url"), getString(track, "title"),
                            getString(track, "description"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.album = getString(track, "album");
                    item.artist = getString(track, "artist");
                    item.year = getString(track, "year");
                    loaded.items.add(item);
                }
                // Read only after every track, so a cancel never leaves a new time beside an old
                // playlist.
                savedAtMillis = json.getLong("savedAtMillis");
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
                throw new IOException("Not a playlist file: " + fileName, e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
            // A cancel that arrives after the last track keeps the state CANCELLED, although
            // playlist has already been replaced.
            if (!isCancelled())
                state = FileState.FINISHED;
        }

        /** Writes the playlist as UTF-8 JSON text, stamped with the current time. */
        public void write(DataOutputStream out) throws IOException {
            // The time is taken before the JSON is built, so it stays set even if the write then
            // fails.
            savedAtMillis = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("savedAtMillis", savedAtMillis);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("activityClass", playlist.activityClass);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // JSONObject.put with a null value removes the key, so null fields are absent from
                // the text and getString reads them back as null.
                json.put("source", playlist.source != null ? playlist.source.name() : null);
                json.put("expanderState", playlist.expanderState.name());
                json.put("settings", playlist.settings);
                json.put("flags", playlist.flags);
                json.put("metadata", playlist.metadata);
                json.put("extras", playlist.extras);
                json.put("currentIndex", playlist.currentIndex);
                // JSONArray's collection constructor writes the order as plain numbers, which load
                // reads back with getInt.
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("url", item.url);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type.name());
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                json.put("items", tracks);
                // The whole text is written in one call; out is neither flushed nor closed here,
                // which is left to the caller.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist " + playlist.id, e);
            }
        }

        /** The string at key, or null when it is missing (null values are not written). */
        private static String getString(JSONObject json, String key) throws JSONException {
            // isNull is true both for a missing key and for a JSON null.
            return json.isNull(key) ? null : json.getString(key);
        }

        private static String readText(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    bytes.write(buffer, 0, count);
                // The bytes are decoded only after the whole stream is read, so a multibyte
                // character split across two reads stays intact.
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                // Closes the stream that openFileInput opened, on success and on failure alike.
                in.close();
            }
        }
    }
}
