/*
 * Holds a playlist's metadata and AudioItems, plus two helpers that produce one. PlaylistLoader
 * turns a playlist into a JSON file in the app's files directory and back, keeping its progress in
 * a volatile state that another thread can read or set. PlaylistExpander builds items from four
 * parallel arrays and can be cancelled midway. The loader hands back its result through
 * createPlaylist after load, and the expander through build after expand.
 */
package uk.dralarix.charles.stanley;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of AudioItems, loaded and saved by PlaylistLoader and made from the station arrays
 * by PlaylistExpander.
 */
public class Playlist {
    final String id;
    final String name;
    String title;
    String author;
    String description;
    String artwork;
    final List<AudioItem> items = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The item with the given id, or null.
     */
    AudioItem getItem(int itemId) {
        // Linear scan; when ids repeat, the first match wins.
        for (AudioItem item : items) {
            if (item.id == itemId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Reads a playlist from a file in the app's files directory, or writes one there, as JSON.
     */
    static final class PlaylistLoader {
        enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        /**
         * Volatile so another thread can set CANCELLED while load runs; load checks it before each
         * item.
         */
        volatile LoaderState state = LoaderState.IDLE;
        /**
         * The time the loaded file was saved, in milliseconds.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Throws FileNotFoundException when the file is absent.
         */
        void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            // getFileStreamPath resolves the name in the app's files directory, and a missing file
            // makes FileInputStream throw FileNotFoundException.
            File file = context.getFileStreamPath(filename);
            byte[] data = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(data);
            }
            String text = new String(data, StandardCharsets.UTF_8);

            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist(json.getString("id"), json.getString("name"));
                // optString with a null fallback keeps absent metadata null, which matches save,
                // since org.json's put with a null value drops the key.
                loaded.title = json.optString("title", null);
                loaded.author = json.optString("author", null);
                loaded.description = json.optString("description", null);
                loaded.artwork = json.optString("artwork", null);

                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    // Returning here leaves playlist and timestamp as they were and the state
                    // CANCELLED, so createPlaylist returns null.
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    JSONObject entry = items.getJSONObject(i);
                    // Item fields use optString without a fallback, which gives "" for an absent
                    // key, so an item title saved as null comes back as "".
                    AudioItem item = new AudioItem(entry.getInt("id"), entry.getString("url"),
                            entry.optString("title"), entry.optString("description"), entry.optString("type"));
                    item.artist = entry.optString("artist");
                    item.album = entry.optString("album");
                    item.comment = entry.optString("comment");
                    loaded.items.add(item);
                }
                // timestamp is required: getLong throws when it is absent, which fails the whole
                // load.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }

            // Only a load still LOADING becomes LOADED, so a cancellation that arrives after the
            // loop is kept.
            if (state == LoaderState.LOADING) {
                state = LoaderState.LOADED;
            }
        }

        /**
         * The loaded playlist; null when the load was cancelled or failed.
         */
        Playlist createPlaylist(Context context) {
            return (state == LoaderState.LOADED) ? playlist : null;
        }

        /**
         * Needs a playlist, set by the second constructor or by a successful load.
         */
        void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject()
                            .put("id", item.id)
                            .put("url", item.url)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("comment", item.comment));
                }
                // The saved timestamp is the current time; this loader's own timestamp field is
                // not updated.
                JSONObject json = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("title", playlist.title)
                        .put("author", playlist.author)
                        .put("description", playlist.description)
                        .put("artwork", playlist.artwork)
                        .put("items", items);

                // MODE_PRIVATE replaces any existing file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException | IOException e) {
                state = LoaderState.FAILED;
                // IOException passes through unchanged and JSONException is wrapped, so callers
                // handle one exception type.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
            state = LoaderState.SAVED;
        }
    }

    /**
     * Makes a playlist with one AudioItem per station of the four parallel arrays.
     */
    static final class PlaylistExpander {
        private enum State { PENDING, EXPANDING, EXPANDED, CANCELLED }

        /**
         * PENDING until the first expand; cancel may set CANCELLED from another thread, and the
         * expand loop checks it before each item.
         */
        private volatile State state = State.PENDING;
        private final String id;
        private final String name;
        String title;
        String author;
        String description;
        String artwork;
        private final List<AudioItem> items = new ArrayList<>();

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isExpanding() {
            return state == State.EXPANDING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        /**
         * Each item's id is its array index, so three files give ids 0, 1 and 2, and titles,
         * descriptions and types must be at least as long as files. A second call, or a call after
         * cancel, adds nothing because the state is no longer EXPANDING. Returns this so that
         * build can follow in one chain.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == State.PENDING) {
                state = State.EXPANDING;
            }
            for (int i = 0; i < files.length && state == State.EXPANDING; i++) {
                items.add(new AudioItem(i, files[i], titles[i], descriptions[i], types[i]));
            }
            if (state == State.EXPANDING) {
                state = State.EXPANDED;
            }
            return this;
        }

        /**
         * Builds from whatever items exist, so after a cancel the playlist holds only the items
         * added before it; the AudioItem objects are shared with the expander, not copied.
         */
        Playlist build() {
            Playlist playlist = new Playlist(id, name);
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.items.addAll(items);
            return playlist;
        }
    }
}
