/*
 * Holds an unmodifiable track list with a current index and decides, from the repeat and shuffle
 * modes, which track plays next; it also builds such lists and saves them. PlaylistExpander
 * gathers AudioItems straight from resource arrays or, for "playlist" entries, by fetching and
 * parsing remote .m3u or .pls files, and build() copies its fields into a new Playlist.
 * PlaylistStore turns every field, including the shuffle permutation and current index, into JSON
 * and back, rebuilding through the same private constructor. Both helpers track progress in a
 * volatile StoreState (PENDING, RUNNING, then DONE, FAILED or CANCELLED) so that another thread
 * can cancel. Their workers set DONE or FAILED only while the state is not CANCELLED.
 */
package com.dj.hotdisco;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * A list of tracks with a current track, a repeat mode and a shuffle mode. Indexes given to and
 * returned by every method are list indexes (the row of the track in getItem order); the shuffle
 * order only decides which index next() and previous() move to. -1 means "no current track".
 *
 * <p>Advancing ({@link #next(AdvanceReason)}), for a non-empty list:
 * <ul>
 * <li>TRACK_ENDED (the player finished the current track):
 *   <ul>
 *   <li>ONE_TRACK: the current index stays; returns true (play the same track again).</li>
 *   <li>ALL_TRACKS: moves to the next track in play order; after the last one it wraps to the
 *       first of the same order; returns true.</li>
 *   <li>OFF: moves to the next track in play order and returns true; after the last one the
 *       current index becomes -1 (no current track) and it returns false: stop playing.</li>
 *   </ul></li>
 * <li>MANUAL (the user pressed next): ignores ONE_TRACK, moves to the next track in play order
 *     and wraps to the first after the last one in every repeat mode; returns true.</li>
 * </ul>
 * With no current track (-1) next() moves to the first track in play order (for any reason and
 * mode) and returns true. {@link #previous()} moves to the track before the current one in play
 * order, wrapping from the first to the last; with no current track it moves to the last. On an
 * empty list both return false and leave the current index at -1.
 *
 * <p>Play order: SEQUENTIAL is list order. SHUFFLE follows a random permutation made by
 * {@link #shuffle()} (the current track leads it); a list in SHUFFLE mode that was never shuffled
 * gets its permutation on the first next() or previous(). ALL_TRACKS repeats the same permutation.
 *
 * <p>Not synchronized: screens and the player share instances on the main thread.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How the playlist gets its tracks: AUTOMATIC = from its track arrays, expanded by its manager. */
    public enum LoadMode { AUTOMATIC }

    /** Why next() is called: a user skip or the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String name;
    public String ownerClassName;
    public String title;
    public String author;
    public String version;
    public String description;
    public String genre;
    /** Asset subfolder of the playlist's ASSET tracks (asset path = folder + "/" + uri); == id. */
    public String folder;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public LoadMode loadMode = LoadMode.AUTOMATIC;

    /**
     * Fixed at construction; every index, order entry and size check is made against this list.
     */
    private final List<AudioItem> items;
    /** Shuffle permutation: play position -> list index; null until shuffled. */
    private int[] order;
    /**
     * Always -1 or a valid list index: the constructor, setCurrentIndex, next and previous store
     * only such values.
     */
    private int currentIndex;

    private Playlist(List<AudioItem> items) {
        // Copies the caller's list before wrapping it, so later additions to the builder's list do
        // not reach this playlist.
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
        // A non-empty list starts at its first track; an empty one has no current track.
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * True on the main thread, where screens and player share playlists. The screens call it
     * before comparing playlists and go on whatever it answers: it only reports, never throws.
     */
    public static boolean checkState() {
        // Compares the calling thread's looper with the main one. A worker thread without a looper
        // gets null and so false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** True when the track types array holds a "playlist" entry with a non-empty file. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Walks only as far as the shorter array, so a type entry without a matching file entry
        // never counts.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromString(types[i]) == AudioItem.Type.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when index is not valid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Sets the current track; an invalid index (e.g. -1) leaves no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test keeps isCurrentIndex(-1) false even while there is no current track.
        return index != -1 && index == currentIndex;
    }

    /** The current item, or null when there is no current track. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The cache key of the track at index (its uri), or null when index is not valid. */
    public String getTrackKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** First index of a track with the same uri and type as item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /** First index of a track with this uri (any type), or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks with a null uri are skipped, so indexOf((String) null) returns -1.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean hasSameId(Playlist other) {
        // A null id never matches, not even another null id, so two unnamed playlists never count
        // as the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** Same id and the same tracks in the same list order (current index and modes aside). */
    public boolean isEqualTo(Playlist other) {
        if (other == this) {
            return true;
        }
        // hasSameId also rejects a null other, so the size test never sees null.
        if (!hasSameId(other) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Both lists would play the same tracks in the same order (each in its own shuffle mode). */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        // Compares by play position, so one list's shuffle permutation can match another's list
        // order. For example, [a,b,c] with order [2,0,1] plays c,a,b and matches a SEQUENTIAL
        // [c,a,b]. Ids are not compared.
        for (int pos = 0; pos < items.size(); pos++) {
            // indexAt ignores order unless the mode is SHUFFLE, so a sequential or never-shuffled
            // list compares in list order.
            if (!items.get(indexAt(pos)).isSameTrack(other.items.get(other.indexAt(pos)))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new random play order for SHUFFLE mode, led by the current track. */
    public void shuffle() {
        int n = items.size();
        int[] newOrder = new int[n];
        for (int i = 0; i < n; i++) {
            newOrder[i] = i;
        }
        // A fresh Random on every call. The loop below is a Fisher-Yates shuffle, so any
        // permutation of 0..n-1 can become the play order.
        Random random = new Random();
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = t;
        }
        // Swaps the current track into position 0 so that it leads the new order: n=4, current 2
        // and shuffled [3,1,2,0] become [2,1,3,0]. Starting at 1 skips the case where it already
        // leads; with no current track the order stays as shuffled.
        for (int pos = 1; pos < n && currentIndex != -1; pos++) {
            if (newOrder[pos] == currentIndex) {
                newOrder[pos] = newOrder[0];
                newOrder[0] = currentIndex;
                break;
            }
        }
        // Stored in every mode. indexAt reads it only in SHUFFLE mode, so the permutation survives
        // a switch to SEQUENTIAL and back.
        order = newOrder;
    }

    /**
     * Moves to the next track as described in the class comment.
     *
     * @return true when there is a current track to play, false when the list ended (repeat OFF
     *         and TRACK_ENDED after the last track; the current index is then -1) or is empty.
     */
    public boolean next(AdvanceReason reason) {
        int n = items.size();
        if (n == 0) {
            currentIndex = -1;
            return false;
        }
        boolean trackEnded = (reason == AdvanceReason.TRACK_ENDED);
        // ONE_TRACK replays only after a track ended and only when there is a current track. With
        // none, it falls through and starts at the first track.
        if (trackEnded && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // Must come before positionOf and indexAt so that a never-shuffled SHUFFLE list gets its
        // permutation first.
        prepareOrder();
        // positionOf(-1) is -1, so with no current track pos becomes 0, the first track in play
        // order.
        int pos = positionOf(currentIndex) + 1;
        // Past the end, e.g. n=3 with the current track at position 2 gives pos 3. OFF after a
        // track ended stops; every other case wraps to position 0.
        if (pos >= n) {
            if (trackEnded && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return false;
            }
            pos = 0;
        }
        currentIndex = indexAt(pos);
        return true;
    }

    /**
     * Moves to the previous track in play order, from the first to the last, from none to the last.
     *
     * @return false only for an empty list.
     */
    public boolean previous() {
        int n = items.size();
        if (n == 0) {
            currentIndex = -1;
            return false;
        }
        prepareOrder();
        // With no current track this starts from n, so pos is n-1, the last track. From position
        // 0, pos is -1 and wraps to n-1 as well.
        int pos = (currentIndex == -1 ? n : positionOf(currentIndex)) - 1;
        currentIndex = indexAt(pos < 0 ? n - 1 : pos);
        return true;
    }

    private void prepareOrder() {
        // Shuffles lazily and once: later calls keep the existing permutation until shuffle() is
        // called again.
        if (shuffleMode == ShuffleMode.SHUFFLE && order == null) {
            shuffle();
        }
    }

    /** List index of a play position. */
    private int indexAt(int pos) {
        // Falls back to identity while SEQUENTIAL or not yet shuffled.
        return (shuffleMode == ShuffleMode.SHUFFLE && order != null) ? order[pos] : pos;
    }

    /** Play position of a list index, -1 for none. */
    private int positionOf(int index) {
        // Linear search over play positions; an index of -1 ends the loop at once and returns -1.
        for (int pos = 0; pos < items.size() && index != -1; pos++) {
            if (indexAt(pos) == index) {
                return pos;
            }
        }
        return -1;
    }

    /**
     * Builds playlists: straight from the track arrays (addTracks) or, on a worker thread, with
     * every "playlist" entry fetched over HTTP and replaced by the tracks its .m3u or .pls lists
     * (expand). A failed or cancelled expansion builds null.
     */
    public static class PlaylistExpander {
        /**
         * Applies separately to connecting and to each read of every list fetch.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String name;
        public String ownerClassName;
        public String title;
        public String author;
        public String version;
        public String description;
        public String genre;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Filled by addTracks and expand, and copied by build().
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel() writes it from another thread while expand polls it between
         * entries and between lines.
         */
        private volatile PlaylistStore.StoreState state = PlaylistStore.StoreState.PENDING;
        /**
         * The fetch in progress, published so that cancel() can disconnect it and unblock a
         * waiting read; null between fetches.
         */
        private volatile HttpURLConnection connection;

        /** The owner defaults to the class of the creating screen. */
        public PlaylistExpander(Context context) {
            // Sets only the owner; id, name and the other fields stay null until assigned.
            ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == PlaylistStore.StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStore.StoreState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.StoreState.CANCELLED;
        }

        /** Stops a running expand (from any thread); build() then returns null. */
        public void cancel() {
            // The state is set before disconnecting, so when the worker's read fails it already
            // sees CANCELLED and treats the failure as the cancel.
            state = PlaylistStore.StoreState.CANCELLED;
            // Read once into a local because fetchList clears the field in its finally block,
            // which could make it null between the check and the call.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        /** Adds one item per array entry as it is (no fetching: "playlist" entries stay items). */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // One item per file entry; shorter title, description or type arrays give "" for the
            // missing entries through at().
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], AudioItem.Type.fromString(at(types, i)),
                        at(titles, i), at(descriptions, i)));
            }
            return this;
        }

        /**
         * Adds the entries of the track arrays, each "playlist" entry replaced by the tracks of the
         * list at its URL. Blocking network I/O: call on a worker thread. An entry that cannot be
         * fetched, or lists no track, fails the expansion (build() returns null).
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // An expander cancelled before it started stays cancelled and adds nothing.
            if (isCancelled()) {
                return this;
            }
            state = PlaylistStore.StoreState.RUNNING;
            try {
                // Cancellation is checked before every entry. Entries already added stay in the
                // list, but build() returns null.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Type type = AudioItem.Type.fromString(at(types, i));
                    if (type == AudioItem.Type.PLAYLIST) {
                        // fetchList throws on any failure, which ends the loop and fails the whole
                        // expansion.
                        items.addAll(fetchList(files[i], at(titles, i), at(descriptions, i)));
                    } else {
                        items.add(new AudioItem(files[i], type, at(titles, i), at(descriptions, i)));
                    }
                }
                // A cancel during the loop keeps CANCELLED instead of being overwritten with DONE.
                if (!isCancelled()) {
                    state = PlaylistStore.StoreState.DONE;
                }
            } catch (IOException e) {
                // An IOException caused by cancel()'s disconnect is not reported as a failure.
                if (!isCancelled()) {
                    e.printStackTrace();
                    state = PlaylistStore.StoreState.FAILED;
                }
            } catch (RuntimeException e) {
                // cancel() disconnects from another thread, which can break a request midway with
                // an unchecked exception from the HTTP stack: that is the cancel, not a fault
                if (!isCancelled()) {
                    throw e;
                }
            }
            return this;
        }

        /** The playlist, with folder = id; null after a failed or cancelled expand. */
        public Playlist build() {
            // Only FAILED and CANCELLED give null, so a PENDING expander filled by addTracks still
            // builds.
            if (state == PlaylistStore.StoreState.FAILED || isCancelled()) {
                return null;
            }
            Playlist p = new Playlist(items);
            p.id = id;
            p.name = name;
            p.ownerClassName = ownerClassName;
            p.title = title;
            p.author = author;
            p.version = version;
            p.description = description;
            p.genre = genre;
            // ASSET track paths are resolved against this folder, so it always equals the id.
            p.folder = id;
            p.loadMode = loadMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            return p;
        }

        private static String at(String[] array, int i) {
            // A missing trailing entry reads as "" and never throws
            // ArrayIndexOutOfBoundsException.
            return i < array.length ? array[i] : "";
        }

        private List<AudioItem> fetchList(String url, String title, String description)
                throws IOException {
            // A malformed url throws MalformedURLException, an IOException, so it fails the
            // expansion just like a network error.
            URL listUrl = new URL(url);
            HttpURLConnection c = (HttpURLConnection) listUrl.openConnection();
            // Published before any blocking call, so a cancel() from this point on can disconnect
            // it.
            connection = c;
            List<String> lines = new ArrayList<String>();
            try {
                c.setConnectTimeout(TIMEOUT_MILLIS);
                c.setReadTimeout(TIMEOUT_MILLIS);
                // Blocks until connected and the response head is read; any answer other than 200
                // fails the expansion.
                int code = c.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                String line;
                // Stops early on cancel. Lines are trimmed and blank ones dropped, so the format
                // test below sees the first non-blank line.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.length() > 0) {
                        lines.add(line);
                    }
                }
            } finally {
                // Cleared before disconnecting so that cancel() never disconnects a connection
                // this method has finished with.
                connection = null;
                c.disconnect();
            }
            // A cancelled fetch returns nothing instead of throwing; expand's loop then sees the
            // cancel and stops.
            if (isCancelled()) {
                return Collections.emptyList();
            }
            // A first line of "[playlist]", in any case, means PLS. Anything else, including a
            // bare list of locations, is read as M3U.
            List<AudioItem> tracks = (!lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0)))
                    ? parsePls(listUrl, lines, title, description)
                    : parseM3u(listUrl, lines, title, description);
            // A list with no tracks counts as a failed fetch.
            if (tracks.isEmpty()) {
                throw new IOException("no tracks in " + url);
            }
            return tracks;
        }

        /** #EXTINF:duration,title before a track line; a negative duration marks a live stream. */
        private static List<AudioItem> parseM3u(URL base, List<String> lines, String title,
                String description) throws IOException {
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            String infoTitle = null;
            boolean live = false;
            // Each line not starting with # is a track. Lines starting with # other than #EXTINF,
            // such as #EXTM3U, are skipped.
            for (String line : lines) {
                if (line.startsWith("#EXTINF:")) {
                    String info = line.substring("#EXTINF:".length());
                    int comma = info.indexOf(',');
                    // The duration comes first, so "#EXTINF:-1,Radio" marks a live stream titled
                    // "Radio", while "#EXTINF:215,Song" marks a file titled "Song".
                    live = info.trim().startsWith("-");
                    // With no comma there is no listed title, and the entry's own title is used.
                    infoTitle = comma >= 0 ? info.substring(comma + 1).trim() : null;
                } else if (!line.startsWith("#")) {
                    tracks.add(track(base, line, live, infoTitle, title, description));
                    // Reset after every track so that an #EXTINF applies only to the track line
                    // right after it.
                    infoTitle = null;
                    live = false;
                }
            }
            return tracks;
        }

        /** FileN, TitleN and LengthN keys in N order; a negative length marks a live stream. */
        private static List<AudioItem> parsePls(URL base, List<String> lines, String title,
                String description) throws IOException {
            // TreeMaps keep tracks in numeric order of N, so File2 comes before File10.
            Map<Integer, String> files = new TreeMap<Integer, String>();
            Map<Integer, String> titles = new TreeMap<Integer, String>();
            Map<Integer, String> lengths = new TreeMap<Integer, String>();
            for (String line : lines) {
                int eq = line.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                // Keys are lower-cased so that File1 and file1 match. Other keys, such as
                // NumberOfEntries or Version, fall through and are ignored.
                String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
                String value = line.substring(eq + 1).trim();
                if (key.startsWith("file")) {
                    putNumbered(files, key, "file", value);
                } else if (key.startsWith("title")) {
                    putNumbered(titles, key, "title", value);
                } else if (key.startsWith("length")) {
                    putNumbered(lengths, key, "length", value);
                }
            }
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            // Only numbers with a FileN entry make tracks; a TitleN or LengthN without one is
            // ignored.
            for (Map.Entry<Integer, String> file : files.entrySet()) {
                String length = lengths.get(file.getKey());
                boolean live = length != null && length.startsWith("-");
                tracks.add(track(base, file.getValue(), live, titles.get(file.getKey()), title, description));
            }
            return tracks;
        }

        private static void putNumbered(Map<Integer, String> map, String key, String prefix, String value) {
            try {
                // The digits after the prefix become the number. A repeated number keeps the last
                // value, and a key like "filex" is skipped.
                map.put(Integer.parseInt(key.substring(prefix.length())), value);
            } catch (NumberFormatException e) {
                // not a numbered key: ignored
            }
        }

        private static AudioItem track(URL base, String location, boolean live, String listedTitle,
                String entryTitle, String description) throws IOException {
            // Resolves relative locations against the list's URL: a list at /lists/a.pls naming
            // song.mp3 gives /lists/song.mp3 on the same host. A malformed location fails the
            // expansion.
            String uri = new URL(base, location).toString();
            // A non-empty title from the list wins; otherwise the track gets the title of the
            // array entry it came from.
            String trackTitle = (listedTitle != null && listedTitle.length() > 0) ? listedTitle : entryTitle;
            return new AudioItem(uri, live ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.REMOTE_FILE,
                    trackTitle, description);
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files dir: {"timestamp": ms of the write,
     * "playlist": {fields, modes, currentIndex, order, items: [{title, artist, album, year,
     * description, uri, type}]}}. The player state is not stored (a loaded playlist is Stopped).
     */
    public static class PlaylistStore {
        public enum StoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from any thread to stop a read or write. */
        public volatile StoreState state = StoreState.PENDING;
        /** When the playlist was written (ms since the epoch); set by read() and write(). */
        public long timestamp;
        /**
         * Null in a read store until read() succeeds.
         */
        private Playlist playlist;

        /** A store to read(). */
        public PlaylistStore() {
        }

        /** A store to write() this playlist. */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StoreState.FAILED;
        }

        /** The playlist read (or given to write). */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Reads a file written by write(). Returns early, without a playlist, when cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is no playlist file
         */
        public void read(Context context, String filename) throws IOException {
            // Replaces any earlier state, including CANCELLED, so a cancel counts only once the
            // read has started.
            state = StoreState.RUNNING;
            try {
                StringBuilder text = new StringBuilder();
                InputStream in = context.openFileInput(filename);
                try {
                    InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                    char[] buffer = new char[8192];
                    int n;
                    while ((n = reader.read(buffer)) != -1) {
                        // Checked after each chunk of up to 8192 chars. Returning here leaves the
                        // state CANCELLED, the playlist and timestamp unchanged, and the stream
                        // closed by the finally block.
                        if (isCancelled()) {
                            return;
                        }
                        text.append(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // Malformed JSON, a missing required key and an unknown enum name from valueOf are
                // all reported as one IOException below.
                JSONObject json = new JSONObject(text.toString());
                Playlist p = fromJson(json.getJSONObject("playlist"));
                // A cancel that arrives while parsing discards the result.
                if (!isCancelled()) {
                    timestamp = json.getLong("timestamp");
                    playlist = p;
                    state = StoreState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                fail();
                throw new IOException("not a playlist file: " + filename, e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         *
         * @throws InterruptedIOException when cancelled before the file was written
         * @throws IOException when the file cannot be written
         */
        public void write(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            try {
                // Captured before serializing, so the stored timestamp and the timestamp field
                // agree.
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                json.put("playlist", toJson(playlist));
                byte[] data = json.toString().getBytes("UTF-8");
                // The last cancel point before the file is touched. Once writing starts, a cancel
                // cannot stop it, and the file is written in full.
                if (isCancelled()) {
                    throw new InterruptedIOException("save cancelled: " + filename);
                }
                // MODE_PRIVATE replaces an existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                // Set even when a cancel arrived during the write, because the file now holds this
                // timestamp.
                timestamp = now;
                if (!isCancelled()) {
                    state = StoreState.DONE;
                }
            } catch (JSONException e) {
                fail();
                throw new IOException(e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        /**
         * Never overwrites CANCELLED, so a failure caused by cancelling is not reported as FAILED.
         */
        private void fail() {
            if (!isCancelled()) {
                state = StoreState.FAILED;
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            // JSONObject.put drops a key whose value is null, and fromJson's optString defaults
            // turn such a missing key back into null.
            o.put("id", p.id);
            o.put("name", p.name);
            o.put("ownerClassName", p.ownerClassName);
            o.put("title", p.title);
            o.put("author", p.author);
            o.put("version", p.version);
            o.put("description", p.description);
            o.put("genre", p.genre);
            o.put("folder", p.folder);
            o.put("repeatMode", p.repeatMode.name());
            o.put("shuffleMode", p.shuffleMode.name());
            o.put("loadMode", p.loadMode.name());
            // Restored through setCurrentIndex, so a stored index outside the items comes back as
            // -1.
            o.put("currentIndex", p.currentIndex);
            // Written only once shuffled. A missing order loads as null, and a SHUFFLE list makes
            // a new one on its next move.
            if (p.order != null) {
                JSONArray order = new JSONArray();
                for (int index : p.order) {
                    order.put(index);
                }
                o.put("order", order);
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("title", item.title);
                jsonItem.put("artist", item.artist);
                jsonItem.put("album", item.album);
                jsonItem.put("year", item.year);
                jsonItem.put("description", item.description);
                jsonItem.put("uri", item.uri);
                jsonItem.put("type", item.type.name());
                items.put(jsonItem);
            }
            o.put("items", items);
            return o;
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            JSONArray array = o.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int k = 0; k < array.length(); k++) {
                JSONObject jsonItem = array.getJSONObject(k);
                // The type is read with valueOf, so an unknown type name throws
                // IllegalArgumentException and read() reports the file as not a playlist.
                AudioItem item = new AudioItem(jsonItem.optString("uri", null),
                        AudioItem.Type.valueOf(jsonItem.getString("type")),
                        jsonItem.optString("title", null), jsonItem.optString("description", null));
                item.artist = jsonItem.optString("artist", null);
                item.album = jsonItem.optString("album", null);
                item.year = jsonItem.optString("year", null);
                items.add(item);
            }
            Playlist p = new Playlist(items);
            p.id = o.optString("id", null);
            p.name = o.optString("name", null);
            p.ownerClassName = o.optString("ownerClassName", null);
            p.title = o.optString("title", null);
            p.author = o.optString("author", null);
            p.version = o.optString("version", null);
            p.description = o.optString("description", null);
            p.genre = o.optString("genre", null);
            p.folder = o.optString("folder", null);
            // getString throws JSONException when a mode is missing, unlike the optional text
            // fields.
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            p.loadMode = LoadMode.valueOf(o.getString("loadMode"));
            p.setCurrentIndex(o.optInt("currentIndex", -1));
            JSONArray order = o.optJSONArray("order");
            // An order whose length differs from the item count is dropped: 5 items with a 4-entry
            // order load without a permutation.
            if (order != null && order.length() == items.size()) {
                p.order = new int[order.length()];
                for (int k = 0; k < order.length(); k++) {
                    p.order[k] = order.getInt(k);
                }
            }
            return p;
        }
    }
}
