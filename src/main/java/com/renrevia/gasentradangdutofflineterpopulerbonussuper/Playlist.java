/*
 * Holds a playlist's metadata and track list, with two helpers that fill it. PlaylistLoader reads
 * a playlist from a JSON file in the app's files folder, or writes one back with a timestamp.
 * PlaylistExpander builds a playlist from parallel string arrays. Both report progress through
 * LoadState, and both check for CANCELLED between tracks so another thread can stop them.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. Playlist files live in the app's files folder as one JSON object.
 */
public class Playlist {

    public String id;
    public String name;
    public String title;
    public String artist;
    public String description;
    public String artwork;
    public String category;
    /**
     * Final, so the helpers fill this list in place rather than replacing it.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Loads a playlist file (open, then read) or saves one.
     */
    public static class PlaylistLoader {

        /**
         * A run moves from PENDING to RUNNING and ends in DONE or FAILED; CANCELLED comes only
         * from outside.
         */
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * The time the opened file was saved.
         */
        public long timestamp;
        /**
         * Null after the no-argument constructor until open succeeds; save needs it set.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * Throws FileNotFoundException when the file is missing and IOException when it can't be read.
         */
        public void open(Context context, String filename) throws IOException {
            // Marked running first, so the finally block can tell an unfinished run from a
            // finished or cancelled one.
            state = LoadState.RUNNING;
            try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
                // The whole file is collected as bytes and decoded once, so a multi-byte UTF-8
                // character split across two 8192-byte reads still decodes correctly.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // timestamp, id, tracks and each track's path are required and throw JSONException
                // when missing; the other keys read as an empty string when absent.
                timestamp = json.getLong("timestamp");
                Playlist loaded = new Playlist(json.getString("id"), json.optString("name"));
                loaded.title = json.optString("title");
                loaded.artist = json.optString("artist");
                loaded.description = json.optString("description");
                loaded.artwork = json.optString("artwork");
                loaded.category = json.optString("category");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // A cancel leaves the previous playlist in place and the state at CANCELLED,
                    // which the finally block keeps.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.getString("path"), track.optString("title"),
                            track.optString("description"), track.optString("type")));
                }
                // Assigned only after every track is added, so read never returns a half-filled
                // playlist from this call.
                playlist = loaded;
                state = LoadState.DONE;
            } catch (JSONException e) {
                // Wrapped so callers handle one exception type; the finally block then marks the
                // run FAILED, as it does for a read error.
                throw new IOException(e);
            } finally {
                if (state == LoadState.RUNNING) {
                    state = LoadState.FAILED;
                }
            }
        }

        /**
         * Returns what the constructor or the last successful open set, or null; the context is
         * not used.
         */
        public Playlist read(Context context) {
            return playlist;
        }

        /**
         * Overwrites the file in private mode; playlist must be non-null, or the loop below throws
         * NullPointerException.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("path", item.path)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type));
                }
                // The save time is stored as timestamp, which open reads back. org.json drops a
                // key put with a null value, so a null title, for example, comes back from open as
                // an empty string.
                JSONObject json = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("title", playlist.title)
                        .put("artist", playlist.artist)
                        .put("description", playlist.description)
                        .put("artwork", playlist.artwork)
                        .put("category", playlist.category)
                        .put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = LoadState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == LoadState.RUNNING) {
                    state = LoadState.FAILED;
                }
            }
        }
    }

    /**
     * Builds a playlist from string arrays of files, titles, descriptions and track types.
     */
    public static class PlaylistExpander {

        public String title;
        public String artist;
        public String description;
        public String artwork;
        public String category;
        /**
         * Created in the constructor and returned by build, so every build call hands back this
         * same instance.
         */
        private final Playlist playlist;
        /**
         * Uses the loader's states; FAILED is never set here.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        /**
         * Adds one track a file, stopping once cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel before the call leaves the playlist untouched.
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoadState.RUNNING;
            // files sets the count, so titles, descriptions and trackTypes must each be at least
            // as long; a second call appends more tracks after the first ones.
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Reached only when every file was added.
            state = PlaylistLoader.LoadState.DONE;
            return this;
        }

        /**
         * Copies the public fields in at each call, so fields set after an earlier build take
         * effect on the next one.
         */
        public Playlist build() {
            playlist.title = title;
            playlist.artist = artist;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.category = category;
            return playlist;
        }
    }
}
