/*
 * Keeps an ordered list of AudioItems with a current index, which next and previous move according
 * to the shuffle and repeat modes. Two nested builders make instances. PlaylistExpander gathers
 * entries from string arrays, downloading and parsing .pls or .m3u files over HTTP, and build
 * copies its header fields and items into a new Playlist. PlaylistLoader writes a playlist as JSON
 * to a private file and reads it back. Both builders keep a volatile state that another thread may
 * set to cancelled and check it between steps, and both start the current index at 0 when there
 * are items; readAll serves both.
 */
package com.dorvavia.Disco.Radio;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's list of audio items, with its current position, its shuffle and repeat modes and
 * the header its playlist manager keeps in the station's playlist file.
 *
 * A playlist is made by a PlaylistExpander (from a station's four resource arrays, fetching and
 * parsing the playlist files they name) or read from its saved file by a PlaylistLoader.
 */
public class Playlist
{
    /**
     * Saved by name and read back with valueOf, so renaming a constant makes older files fail to
     * load.
     */
    public enum PlaylistSource
    {
        AUTOMATIC
    }

    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Why the playlist moves on: MANUAL for the user's next button, AUTOMATIC when a track has
     * finished. Only an automatic advance repeats the track in RepeatMode.ONE_TRACK.
     */
    public enum AdvanceReason
    {
        MANUAL, AUTOMATIC
    }

    /** The playlist's identity: the class name of the station that owns it. */
    public String id;
    /** The station's own name for the playlist, such as "Radio76608/radio_playlist_...". */
    public String name;
    public int version;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public String format;
    public String comment;
    /** The assets folder that asset items are opened in; null or empty for the assets root. */
    public String folder;
    /**
     * build copies these modes from the expander, but PlaylistLoader neither writes nor reads
     * them, so a loaded playlist starts SEQUENTIAL and OFF.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Neither builder sets this field and it is not written to the playlist file, so every new
     * instance starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Filled only through the private add, by the builders; nothing here removes items, so sizes
     * and indexes stay fixed once a playlist is made.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Stays either -1 or a valid index: setCurrentIndex rejects bad indexes, and next and previous
     * only step within the list or wrap to an end.
     */
    private int currentIndex = -1;
    /**
     * One generator per playlist, used only by randomOtherIndex.
     */
    private final Random random = new Random();

    /**
     * Package-private; playlists come from the nested builders or from other classes in this
     * package.
     */
    Playlist()
    {
    }

    /**
     * Called before comparing playlists. Does nothing: a playlist needs no set-up beyond its
     * constructor.
     */
    public static void ensureInitialized()
    {
    }

    /**
     * @return true when the station's data names a playlist file (track type "playlist") that has
     * to be fetched and expanded into its streams.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Bounded by both arrays, so a type with no matching file entry is never looked at.
        for(int i = 0; i < types.length && i < files.length; i++)
        {
            // The first playlist-typed entry ends the search.
            if(AudioItem.Type.fromString(types[i]) == AudioItem.Type.PLAYLIST)
            {
                return true;
            }
        }
        return false;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the item at index, or null for an index outside the list.
     */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * @return the uri of the item at index, or null for an index outside the list.
     */
    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * @return the index of the first item that is the same as item (AudioItem.isSameAs), or -1.
     */
    public int indexOf(AudioItem item)
    {
        for(int i = 0; i < items.size(); i++)
        {
            // Equality is whatever AudioItem.isSameAs decides, so two items with different objects
            // can still match.
            if(items.get(i).isSameAs(item))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the index of the first item with this uri, or -1.
     */
    public int indexOfUri(String uri)
    {
        for(int i = 0; i < items.size(); i++)
        {
            String itemUri = items.get(i).uri;
            // Items without a uri never match, and neither does a null argument.
            if(itemUri != null && itemUri.equals(uri))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the current index, or -1 when there is no current item.
     */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * Makes index the current item. An index outside the list is ignored.
     */
    public void setCurrentIndex(int index)
    {
        // Because bad indexes are ignored, this cannot put the playlist back to -1.
        if(isValidIndex(index))
        {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index)
    {
        // -1 and out-of-range indexes are never current.
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * @return the current item, or null when there is none.
     */
    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next item. In ShuffleMode.SHUFFLE that is a random other item. After the last
     * item it goes back to the first in RepeatMode.ALL_TRACKS, and stays at the last otherwise. In
     * RepeatMode.ONE_TRACK an automatic advance stays on the current item.
     *
     * @return false when there is no next item, so the current index is unchanged.
     */
    public boolean next(AdvanceReason reason)
    {
        // An empty list has nothing to move to; the index stays -1.
        if(items.isEmpty())
        {
            return false;
        }
        // Only an automatic advance with a valid current item stays put; a manual next in
        // ONE_TRACK falls through and steps like OFF.
        if(repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.AUTOMATIC &&
            isValidIndex(currentIndex))
        {
            return true;
        }
        // Shuffle is tested before the end-of-list check, so on a non-empty list a shuffled next
        // always succeeds, whatever the repeat mode.
        if(shuffleMode == ShuffleMode.SHUFFLE)
        {
            currentIndex = randomOtherIndex();
            return true;
        }
        // With 3 items at index 2, 3 is not below 3, so the step falls through to the repeat test;
        // from -1 it lands on 0.
        if(currentIndex + 1 < items.size())
        {
            currentIndex++;
            return true;
        }
        // Example: 3 items at index 2 in ALL_TRACKS wrap to 0; in OFF the call returns false and
        // the index stays 2.
        if(repeatMode == RepeatMode.ALL_TRACKS)
        {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous item: a random other item in ShuffleMode.SHUFFLE, the last item
     * before the first in RepeatMode.ALL_TRACKS.
     *
     * @return false when there is no previous item, so the current index is unchanged.
     */
    public boolean previous()
    {
        if(items.isEmpty())
        {
            return false;
        }
        // As in next, shuffle wins over the start-of-list test, so a shuffled previous never fails
        // on a non-empty list.
        if(shuffleMode == ShuffleMode.SHUFFLE)
        {
            currentIndex = randomOtherIndex();
            return true;
        }
        // From index 0, or from -1 where the step gives -2, this fails and the repeat test
        // decides.
        if(currentIndex - 1 >= 0 && currentIndex - 1 < items.size())
        {
            currentIndex--;
            return true;
        }
        if(repeatMode == RepeatMode.ALL_TRACKS)
        {
            // Wrapping from 0 with 4 items lands on 3; starting from -1 in ALL_TRACKS also lands
            // on the last item.
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    private int randomOtherIndex()
    {
        int count = items.size();
        // One item, or no current item, leaves no index to avoid, so any index may come back,
        // including the current one.
        if(count == 1 || !isValidIndex(currentIndex))
        {
            return random.nextInt(count);
        }
        // Draws from count - 1 slots and shifts the upper part past the current index. With 5
        // items at index 2, nextInt(4) gives 0 to 3, and 2 and 3 become 3 and 4, so the result is
        // 0, 1, 3 or 4 with equal chances.
        int index = random.nextInt(count - 1);
        return index >= currentIndex ? index + 1 : index;
    }

    /**
     * @return true when other is the same station's playlist (the same id), whatever its items.
     */
    public boolean isSamePlaylist(Playlist other)
    {
        // A playlist with a null id never matches, not even another one with a null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * @return true when other is this very playlist object.
     */
    public boolean isEqualTo(Object other)
    {
        return other == this;
    }

    private void add(AudioItem item)
    {
        items.add(item);
    }

    /**
     * Reads and writes a station's playlist file, a JSON object in the app's files directory with
     * the time it was saved. load reads the file (a missing file throws FileNotFoundException) and
     * getPlaylist makes the playlist of what it read; save writes the playlist given to the
     * constructor. Another thread may set state to LoadState.CANCELLED to stop it.
     */
    public static class PlaylistLoader
    {
        public enum LoadState
        {
            PENDING, READING, WRITING, DONE, CANCELLED, FAILED
        }

        /**
         * Volatile so that a CANCELLED set by another thread is seen. load checks it only before
         * and after reading the file, and save only before writing.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in milliseconds since 1970; set by load and by save. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isPending()
        {
            return state == LoadState.PENDING;
        }

        /**
         * @return true while reading or writing the file.
         */
        public boolean isRunning()
        {
            return state == LoadState.READING || state == LoadState.WRITING;
        }

        public boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoadState.FAILED;
        }

        /**
         * Reads the playlist file and its timestamp. A file that is not a playlist file leaves the
         * loader failed; a cancel leaves it cancelled. getPlaylist then gives what was read.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        public void load(Context context, String filename) throws IOException
        {
            // A loader cancelled before load starts does nothing and throws nothing; it stays
            // CANCELLED.
            if(isCancelled())
            {
                return;
            }
            state = LoadState.READING;
            String text;
            try
            {
                // openFileInput takes a plain name in the app's private files directory, not a
                // path.
                FileInputStream in = context.openFileInput(filename);
                try
                {
                    text = readAll(in);
                }
                finally
                {
                    in.close();
                }
            }
            catch(IOException e)
            {
                // Any read error, FileNotFoundException included, leaves the loader FAILED and
                // reaches the caller, who can tell a missing file by the exception's type.
                state = LoadState.FAILED;
                throw e;
            }
            // A cancel that arrives while the file is being read throws the text away; the loader
            // stays CANCELLED and getPlaylist gives null.
            if(isCancelled())
            {
                return;
            }
            try
            {
                // The playlist and timestamp are stored only when the whole file parses, so a
                // failed parse leaves the previous values in place.
                JSONObject json = new JSONObject(text);
                Playlist read = fromJson(json);
                timestamp = json.getLong("timestamp");
                playlist = read;
                state = LoadState.DONE;
            }
            catch(JSONException | IllegalArgumentException e)
            {
                // Reached for malformed JSON, a missing "items" array or "timestamp" (getJSONArray
                // and getLong throw), or an unknown source name, which makes valueOf throw
                // IllegalArgumentException.
                state = LoadState.FAILED;
            }
        }

        /**
         * @return the playlist that load read, or null when nothing was read.
         */
        public Playlist getPlaylist(Context context)
        {
            // Only a finished load counts; a failed or cancelled one gives null even if a playlist
            // was passed to the constructor.
            return state == LoadState.DONE ? playlist : null;
        }

        /**
         * Writes the playlist given to the constructor to the file, with the current time.
         *
         * @throws IOException when the file cannot be written, and when the loader was
         * cancelled before writing.
         */
        public void save(Context context, String filename) throws IOException
        {
            if(isCancelled())
            {
                // InterruptedIOException is an IOException, so callers catch it with other write
                // errors; the state stays CANCELLED.
                throw new InterruptedIOException("Saving " + filename + " was cancelled");
            }
            state = LoadState.WRITING;
            // One timestamp serves both the file and the field, so the two always agree after a
            // save.
            long now = System.currentTimeMillis();
            byte[] bytes;
            try
            {
                // The whole JSON text is built before the file is opened, so a JSON error leaves
                // any existing file as it was.
                bytes = toJson(playlist, now).toString().getBytes("UTF-8");
            }
            catch(JSONException e)
            {
                state = LoadState.FAILED;
                throw new IOException("Cannot write the playlist as JSON", e);
            }
            try
            {
                // MODE_PRIVATE replaces the file's old contents rather than appending to them.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try
                {
                    out.write(bytes);
                }
                finally
                {
                    out.close();
                }
            }
            catch(IOException e)
            {
                state = LoadState.FAILED;
                throw e;
            }
            timestamp = now;
            // If another thread cancelled while the file was being written, the file and timestamp
            // are kept but the state stays CANCELLED.
            if(state == LoadState.WRITING)
            {
                state = LoadState.DONE;
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException
        {
            JSONObject json = new JSONObject();
            // These keys must match those fromJson reads; timestamp and items are required there,
            // the rest are optional.
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("version", playlist.version);
            // JSONObject.put with a null value removes the key, so null fields are left out of the
            // file and read back as null by optString.
            json.put("source", playlist.source != null ? playlist.source.name() : null);
            json.put("format", playlist.format);
            json.put("comment", playlist.comment);
            JSONArray items = new JSONArray();
            for(AudioItem item : playlist.items)
            {
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("uri", item.uri);
                jsonItem.put("type", item.type != null ? item.type.name() : null);
                jsonItem.put("title", item.title);
                jsonItem.put("description", item.description);
                jsonItem.put("artist", item.artist);
                jsonItem.put("album", item.album);
                // Year is kept as a string, as AudioItem holds it.
                jsonItem.put("year", item.year);
                items.put(jsonItem);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException
        {
            Playlist playlist = new Playlist();
            playlist.id = optString(json, "id");
            playlist.name = optString(json, "name");
            // optInt gives 0 when the key is missing or not a number.
            playlist.version = json.optInt("version");
            String source = optString(json, "source");
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistSource
            // constant; load catches it and fails.
            playlist.source = source != null ? PlaylistSource.valueOf(source) : null;
            playlist.format = optString(json, "format");
            playlist.comment = optString(json, "comment");
            JSONArray items = json.getJSONArray("items");
            for(int i = 0; i < items.length(); i++)
            {
                JSONObject jsonItem = items.getJSONObject(i);
                String type = optString(jsonItem, "type");
                AudioItem item = new AudioItem(optString(jsonItem, "uri"),
                    optString(jsonItem, "title"), optString(jsonItem, "description"),
                    type != null ? AudioItem.Type.fromString(type) : null);
                item.artist = optString(jsonItem, "artist");
                item.album = optString(jsonItem, "album");
                item.year = optString(jsonItem, "year");
                playlist.add(item);
            }
            // Same start as build: the first item, or -1 for an empty list.
            if(playlist.size() > 0)
            {
                playlist.currentIndex = 0;
            }
            return playlist;
        }

        /** JSONObject.optString gives "" for a missing or null value; this gives null. */
        private static String optString(JSONObject json, String key)
        {
            // isNull is true both for a missing key and for a JSON null. For {"title": null} this
            // gives null, where optString alone would give "".
            return json.isNull(key) ? null : json.optString(key);
        }
    }

    /**
     * Builds a playlist from a station's four resource arrays (files, titles, descriptions and
     * track types). fromResources takes the entries as they are. expand fetches each playlist
     * file entry (track type "playlist", a .pls or .m3u URL) over HTTP and puts the streams it
     * names in its place; cancel stops it from another thread. build makes the playlist, with the
     * header fields set on the expander.
     */
    public static class PlaylistExpander
    {
        /**
         * Applies separately to connecting and to each read, per downloaded file, so one slow file
         * can take longer than 15 s in total.
         */
        private static final int TIMEOUT_MILLISECS = 15000;

        private enum State
        {
            PENDING, RUNNING, DONE, CANCELLED, FAILED
        }

        /**
         * Header fields the caller sets before build, which copies them into the playlist.
         */
        public String id;
        public String name;
        public int version;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public String format;
        public String comment;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * fromResources and expand both append to this list, so calling both gives both sets of
         * entries, in call order.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel runs on another thread than expand.
         */
        private volatile State state = State.PENDING;
        /**
         * Holds the download under way, so that cancel can disconnect it; download clears it when
         * it finishes.
         */
        private volatile HttpURLConnection connection;

        /**
         * An expander for a station's own playlist: its id is the station's class name.
         */
        public PlaylistExpander(Context context)
        {
            // Example: an activity class com.example.Station gives the id "com.example.Station".
            this.id = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        /**
         * Stops expand: the download under way is cut off and build gives null.
         */
        public void cancel()
        {
            state = State.CANCELLED;
            HttpURLConnection c = connection;
            if(c != null)
            {
                c.disconnect();
            }
        }

        /**
         * Adds the entries of the station's resource arrays as they are; playlist file entries
         * are not fetched.
         */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
            int descriptionsResId, int typesResId)
        {
            Resources r = context.getResources();
            String[] files = r.getStringArray(filesResId);
            String[] titles = r.getStringArray(titlesResId);
            String[] descriptions = r.getStringArray(descriptionsResId);
            String[] types = r.getStringArray(typesResId);
            // The types array must have at least as many entries as files; titles and descriptions
            // may be shorter, and entry gives null for the missing ones.
            for(int i = 0; i < files.length; i++)
            {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                    AudioItem.Type.fromString(types[i])));
            }
            return this;
        }

        /**
         * Adds the entries, putting in place of each playlist file entry the streams that the
         * file names, each with the entry's title (the file's own title when the entry has none)
         * and description. Runs on the caller's thread and may take a while. When a file cannot
         * be fetched the expansion fails and build gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
            String[] types)
        {
            // Runs once: a second call, or a call after cancel, returns at once without adding
            // anything.
            if(state != State.PENDING)
            {
                return this;
            }
            state = State.RUNNING;
            try
            {
                // State is checked before each entry, so a cancel stops the loop after the entry
                // in progress.
                for(int i = 0; i < files.length && state == State.RUNNING; i++)
                {
                    AudioItem.Type type = AudioItem.Type.fromString(types[i]);
                    String title = entry(titles, i);
                    String description = entry(descriptions, i);
                    if(type == AudioItem.Type.PLAYLIST)
                    {
                        // Any download or parse error throws out of the loop. Items added so far
                        // stay in the list, but build then gives null.
                        List<String[]> streams = parsePlaylistFile(files[i], download(files[i]));
                        for(String[] stream : streams)
                        {
                            // A station title such as "Jazz" overrides the file's titles for every
                            // stream it names; with a null or empty title, each stream keeps its
                            // own, which may be null.
                            String streamTitle = title != null && title.length() > 0 ? title : stream[1];
                            items.add(new AudioItem(stream[0], streamTitle, description,
                                AudioItem.Type.STREAM));
                        }
                    }
                    else
                    {
                        // Entries that are not playlist files are kept with their own address and
                        // type.
                        items.add(new AudioItem(files[i], title, description, type));
                    }
                }
                // A cancel during the loop leaves the state CANCELLED rather than DONE.
                if(state == State.RUNNING)
                {
                    state = State.DONE;
                }
            }
            catch(IOException e)
            {
                // After a cancel, the IOException from the cut connection or the
                // InterruptedIOException is expected, so the state stays CANCELLED instead of
                // FAILED.
                if(state == State.RUNNING)
                {
                    e.printStackTrace();
                    state = State.FAILED;
                }
            }
            return this;
        }

        /**
         * @return the playlist, or null when expand failed or was cancelled.
         */
        public Playlist build()
        {
            // PENDING still builds, so an expander filled only by fromResources gives a playlist.
            if(state == State.CANCELLED || state == State.FAILED)
            {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.version = version;
            playlist.source = source;
            playlist.format = format;
            playlist.comment = comment;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The playlist gets the same AudioItem objects the expander holds.
            for(AudioItem item : items)
            {
                playlist.add(item);
            }
            if(playlist.size() > 0)
            {
                playlist.currentIndex = 0;
            }
            return playlist;
        }

        private static String entry(String[] array, int index)
        {
            // A null array, or an index past its end, gives null.
            return array != null && index < array.length ? array[index] : null;
        }

        private String download(String address) throws IOException
        {
            // openConnection does not connect yet. The connection is published first, so that a
            // cancel from now on can disconnect it.
            HttpURLConnection c = (HttpURLConnection)new URL(address).openConnection();
            connection = c;
            try
            {
                c.setConnectTimeout(TIMEOUT_MILLISECS);
                c.setReadTimeout(TIMEOUT_MILLISECS);
                // A cancel before this point throws here. A cancel after it disconnects c, which
                // makes getResponseCode or the read fail with an IOException.
                if(state != State.RUNNING)
                {
                    throw new InterruptedIOException("Expanding was cancelled");
                }
                int code = c.getResponseCode();
                // Any status but 200 fails the whole expansion.
                if(code != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException("HTTP " + code + " for " + address);
                }
                InputStream in = c.getInputStream();
                try
                {
                    return readAll(in);
                }
                finally
                {
                    in.close();
                }
            }
            finally
            {
                // Cleared before disconnecting, so cancel no longer reaches a finished connection.
                connection = null;
                c.disconnect();
            }
        }

        /**
         * Parses a .pls file (a "[playlist]" section with FileN= and TitleN= lines) or an .m3u
         * file (one address a line, "#EXTINF:seconds,title" lines before them). Relative
         * addresses are read against the playlist file's own address.
         *
         * @return the address and title (null when the file gives none) of each stream.
         */
        static List<String[]> parsePlaylistFile(String address, String text) throws IOException
        {
            List<String[]> streams = new ArrayList<String[]>();
            BufferedReader reader = new BufferedReader(new StringReader(text));
            // A malformed playlist address throws MalformedURLException, an IOException, which
            // expand treats as a failure.
            URL base = new URL(address);
            String line = reader.readLine();
            // Blank lines at the top are skipped, so the first non-blank line decides between .pls
            // and .m3u.
            while(line != null && line.trim().length() == 0)
            {
                line = reader.readLine();
            }
            if(line != null && line.trim().equalsIgnoreCase("[playlist]"))
            {
                List<String> numbers = new ArrayList<String>();
                List<String> titles = new ArrayList<String>();
                List<String> files = new ArrayList<String>();
                while((line = reader.readLine()) != null)
                {
                    line = line.trim();
                    int equals = line.indexOf('=');
                    if(equals < 0)
                    {
                        continue;
                    }
                    // Keys are matched in lower case, and "File1" becomes "file1"; keys that start
                    // with neither "file" nor "title" are ignored.
                    String key = line.substring(0, equals).trim().toLowerCase();
                    String value = line.substring(equals + 1).trim();
                    // A key of just "file" has no number and is skipped; "file12" records "12" as
                    // its number.
                    if(key.startsWith("file") && key.length() > 4)
                    {
                        numbers.add(key.substring(4));
                        files.add(value);
                        titles.add(null);
                    }
                    else if(key.startsWith("title") && key.length() > 5)
                    {
                        // Titles pair with files by number string, so "Title1" fills the title of
                        // the "File1" seen earlier.
                        int at = numbers.indexOf(key.substring(5));
                        if(at >= 0)
                        {
                            titles.set(at, value);
                        }
                        else
                        {
                            // A title that comes before any file with its number gets an entry of
                            // its own with a null file.
                            numbers.add(key.substring(5));
                            files.add(null);
                            titles.add(value);
                        }
                    }
                }
                // Streams keep the order in which their numbers first appeared; entries without a
                // file, or with an empty one, are dropped.
                for(int i = 0; i < files.size(); i++)
                {
                    if(files.get(i) != null && files.get(i).length() > 0)
                    {
                        streams.add(new String[] {new URL(base, files.get(i)).toString(), titles.get(i)});
                    }
                }
            }
            else
            {
                String title = null;
                // The for has no initializer, so the first non-blank line already read is
                // processed, not lost.
                for(; line != null; line = reader.readLine())
                {
                    line = line.trim();
                    if(line.length() == 0)
                    {
                        continue;
                    }
                    if(line.startsWith("#"))
                    {
                        if(line.toUpperCase().startsWith("#EXTINF:"))
                        {
                            // Example: "#EXTINF:-1,Morning Show" gives the title "Morning Show";
                            // without a comma the title is null.
                            int comma = line.indexOf(',');
                            title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        }
                        // Other comment lines, such as "#EXTM3U", are skipped and leave any
                        // pending title in place.
                        continue;
                    }
                    // Every other line is a stream address. Its pending #EXTINF title is used once
                    // and then cleared, so the next address gets null unless it has its own.
                    streams.add(new String[] {new URL(base, line).toString(), title});
                    title = null;
                }
            }
            return streams;
        }
    }

    /**
     * Reads the stream to its end and decodes all the bytes as UTF-8; the caller closes the
     * stream.
     */
    private static String readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 at the end of the stream, which ends the loop.
        while((count = in.read(buffer)) > 0)
        {
            bytes.write(buffer, 0, count);
        }
        return bytes.toString("UTF-8");
    }
}
