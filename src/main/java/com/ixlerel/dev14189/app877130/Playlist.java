package com.ixlerel.dev14189.app877130;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of {@link AudioItem tracks} with a current index, repeat and shuffle modes.
 * <p>A screen describes its tracks with four parallel string arrays: files, titles, descriptions
 * and track types. A track type is one of
 * <ul>
 * <li>"asset": a file in the app's assets, under the playlist's folder;</li>
 * <li>"remote": a remote file, its url is the file;</li>
 * <li>"live": a live stream url;</li>
 * <li>"feed": an RSS feed url. Expanding the playlist fetches the feed and adds each episode
 * (an item with an enclosure url) as a remote file. A playlist with a feed is updatable.</li>
 * </ul>
 * Any other type word is read as "asset".
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum LoadMode {AUTOMATIC}

    /**
     * Why the playlist moves on: the user asked for the next track, or the current one finished.
     */
    public enum AdvanceReason {MANUAL, COMPLETED}

    static final String TYPE_ASSET = "asset";
    static final String TYPE_REMOTE = "remote";
    static final String TYPE_LIVE = "live";
    static final String TYPE_FEED = "feed";

    private static final Random random = new Random();
    /**
     * The last order made by shuffle, shared so that another instance of the same playlist (the
     * service's copy) shuffles into the same order. Cleared by resetState.
     */
    private static int[] sharedOrder;
    private static String sharedOrderId;

    public String id;
    public String title;
    public String description;
    public String coverImage;
    public String author;
    public String options;
    /** Asset folder that asset urls are relative to. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** Play order made by shuffle (item indices), or null. */
    private int[] order;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    public int currentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (index >= -1 && index < items.size()) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /**
     * True for the index of a playable item (one with a url).
     */
    public boolean isSelectable(int index) {
        final AudioItem item = getItem(index);
        return item != null && !TextUtils.isEmpty(item.url);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the url of the item at position, or null.
     */
    public String uriAt(int position) {
        final AudioItem item = getItem(position);
        return item != null ? item.url : null;
    }

    public boolean matches(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isSame(Object other) {
        return this == other;
    }

    /**
     * Same id and the same items, played in the same order.
     */
    public boolean isEquivalentTo(Playlist other) {
        if (!matches(other) || other.items.size() != items.size() || !Arrays.equals(order, other.order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next track. OFF stops after the last track, ALL_TRACKS wraps to the first,
     * ONE_TRACK stays on the current track unless the user asked for the next one. SHUFFLE
     * follows the order made by {@link #shuffle()}.
     *
     * @return false when there is no next track (the index is left as it was)
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && currentIndex != -1) {
            return true;
        }
        int position = playPosition() + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the track before the current one; ALL_TRACKS wraps from the first to the last.
     *
     * @return false when there is no previous track
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = playPosition() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Makes a new random play order, or takes the order just made for another instance of this
     * playlist.
     */
    public void shuffle() {
        final int size = items.size();
        synchronized (Playlist.class) {
            if (sharedOrder != null && sharedOrder.length == size && TextUtils.equals(id, sharedOrderId)
                    && !Arrays.equals(order, sharedOrder)) {
                order = sharedOrder.clone();
                return;
            }
            order = new int[size];
            for (int i = 0; i < size; i++) {
                order[i] = i;
            }
            for (int i = size - 1; i > 0; i--) {
                int j = random.nextInt(i + 1);
                int swap = order[i];
                order[i] = order[j];
                order[j] = swap;
            }
            sharedOrder = order.clone();
            sharedOrderId = id;
        }
    }

    /**
     * Forgets the shared shuffle order, so the next shuffle makes a new one.
     */
    public static void resetState() {
        synchronized (Playlist.class) {
            sharedOrder = null;
            sharedOrderId = null;
        }
    }

    /**
     * Whether the track types name a feed: the playlist can then be updated by expanding it.
     */
    public static boolean hasFeedTracks(Context context, int trackTypesArrayId, int trackFilesArrayId) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(trackTypesArrayId);
        final String[] files = resources.getStringArray(trackFilesArrayId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_FEED.equals(typeOf(types[i])) && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    private static String typeOf(String type) {
        return type == null ? TYPE_ASSET : type.trim().toLowerCase(Locale.US);
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return true;
    }

    /** Position of the current track in the play order, -1 when none. */
    private int playPosition() {
        if (currentIndex == -1 || !isShuffled()) {
            return currentIndex;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private int trackAt(int position) {
        return isShuffled() ? order[position] : position;
    }

    /**
     * Builds a playlist from a screen's string arrays, fetching the episodes of a feed entry.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        /** The asset folder, which becomes the playlist's folder. */
        public String path;
        public String description;
        public String coverImage;
        public String author;
        public String options;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean running;
        private boolean failed;

        /**
         * Id and title come from the screen (its class name and title).
         */
        public PlaylistBuilder(Context context) {
            this(context.getClass().getName(), context instanceof Activity
                    ? String.valueOf(((Activity) context).getTitle())
                    : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())));
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder withResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            final Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        /**
         * Adds one track per file; a "feed" file is fetched and its episodes are added instead.
         * Stops between tracks once cancelled. A feed that cannot be read makes build return
         * null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    final String type = typeOf(i < types.length ? types[i] : null);
                    final String title = i < titles.length ? titles[i] : null;
                    final String description = i < descriptions.length ? descriptions[i] : null;
                    if (TYPE_FEED.equals(type)) {
                        try {
                            addFeed(files[i]);
                        } catch (IOException | XmlPullParserException e) {
                            e.printStackTrace();
                            failed = true;
                        }
                    } else {
                        final AudioItem.Source source = TYPE_REMOTE.equals(type) ? AudioItem.Source.REMOTE_FILE
                                : TYPE_LIVE.equals(type) ? AudioItem.Source.LIVE_STREAM : AudioItem.Source.ASSET;
                        items.add(new AudioItem(files[i], title, description, source));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            final HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Feed " + feedUrl + ": HTTP " + connection.getResponseCode());
                }
                final InputStream in = connection.getInputStream();
                final XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                AudioItem episode = null;
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT && !cancelled) {
                    final String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            episode = new AudioItem(null, null, null, AudioItem.Source.REMOTE_FILE);
                        } else if (episode != null && "title".equals(name)) {
                            episode.title = parser.nextText();
                        } else if (episode != null && "description".equals(name)) {
                            episode.description = parser.nextText();
                        } else if (episode != null && "enclosure".equals(name)) {
                            episode.url = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name) && episode != null) {
                        if (!TextUtils.isEmpty(episode.url)) {
                            items.add(episode);
                        }
                        episode = null;
                    }
                    event = parser.next();
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Returns null when cancelled or when a feed could not be read.
         */
        public Playlist build() {
            started = false;
            if (cancelled || failed) {
                return null;
            }
            final Playlist playlist = new Playlist(id, title);
            playlist.folder = path;
            playlist.description = description;
            playlist.coverImage = coverImage;
            playlist.author = author;
            playlist.options = options;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Tracks are being added and the playlist is not built yet. */
        public boolean isStarted() {
            return started;
        }

        /** addTracks is running. */
        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist as JSON, with the time of saving, to a file in the app's files, and loads
     * it back.
     */
    public static class PlaylistLoader {
        public enum PlaylistLoadState {IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED}

        public volatile PlaylistLoadState state = PlaylistLoadState.IDLE;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A file that is not a saved playlist leaves the loader failed.
         *
         * @throws FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            setState(PlaylistLoadState.LOADING);
            final File file = new File(context.getFilesDir(), filename);
            final byte[] bytes;
            try (InputStream in = new FileInputStream(file)) {
                bytes = new byte[(int) file.length()];
                int read = 0;
                while (read < bytes.length && !isCancelled()) {
                    int count = in.read(bytes, read, bytes.length - read);
                    if (count < 0) {
                        break;
                    }
                    read += count;
                }
            } catch (IOException e) {
                setState(PlaylistLoadState.FAILED);
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            try {
                final JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
                final long savedAt = json.getLong("timestamp");
                final Playlist loaded = fromJson(json.getJSONObject("playlist"));
                timestamp = savedAt;
                playlist = loaded;
                setState(PlaylistLoadState.LOADED);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                setState(PlaylistLoadState.FAILED);
            }
        }

        public void save(Context context, String filename) throws IOException {
            setState(PlaylistLoadState.SAVING);
            try {
                final JSONObject json = new JSONObject();
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("playlist", toJson(playlist));
                try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                setState(PlaylistLoadState.SAVED);
            } catch (JSONException e) {
                setState(PlaylistLoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(PlaylistLoadState.FAILED);
                throw e;
            }
        }

        /**
         * The playlist that was loaded, or null.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistLoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == PlaylistLoadState.FAILED;
        }

        public boolean isLoading() {
            return state == PlaylistLoadState.LOADING;
        }

        public boolean isSaving() {
            return state == PlaylistLoadState.SAVING;
        }

        /** A cancel from another thread is kept. */
        private synchronized void setState(PlaylistLoadState newState) {
            if (state != PlaylistLoadState.CANCELLED) {
                state = newState;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            final JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("coverImage", playlist.coverImage);
            json.put("author", playlist.author);
            json.put("options", playlist.options);
            json.put("folder", playlist.folder);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("loadMode", playlist.loadMode.name());
            json.put("playbackState", playlist.playbackState.name());
            json.put("currentIndex", playlist.currentIndex);
            if (playlist.order != null) {
                final JSONArray order = new JSONArray();
                for (int index : playlist.order) {
                    order.put(index);
                }
                json.put("order", order);
            }
            final JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                final JSONObject itemJson = new JSONObject();
                itemJson.put("title", item.title);
                itemJson.put("url", item.url);
                itemJson.put("description", item.description);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                itemJson.put("source", item.source.name());
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final Playlist playlist = new Playlist(string(json, "id"), string(json, "title"));
            playlist.description = string(json, "description");
            playlist.coverImage = string(json, "coverImage");
            playlist.author = string(json, "author");
            playlist.options = string(json, "options");
            playlist.folder = string(json, "folder");
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            playlist.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
            final JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                final JSONObject itemJson = items.getJSONObject(i);
                final AudioItem item = new AudioItem(string(itemJson, "url"), string(itemJson, "title"),
                        string(itemJson, "description"), AudioItem.Source.valueOf(itemJson.getString("source")));
                item.artist = string(itemJson, "artist");
                item.album = string(itemJson, "album");
                item.year = string(itemJson, "year");
                playlist.items.add(item);
            }
            final JSONArray order = json.optJSONArray("order");
            if (order != null && order.length() == items.length()) {
                playlist.order = new int[order.length()];
                for (int i = 0; i < order.length(); i++) {
                    playlist.order[i] = order.getInt(i);
                    if (playlist.order[i] < 0 || playlist.order[i] >= order.length()) {
                        throw new JSONException("Bad play order");
                    }
                }
            }
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
