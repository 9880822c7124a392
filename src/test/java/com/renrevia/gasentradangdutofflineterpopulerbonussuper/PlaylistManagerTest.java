/*
 * Runs the same load, expand, save and cancel checks against three playlist managers, sending them
 * intents and reading back the broadcasts they send. Manager bundles each one's class, action
 * prefix and static accessors, so no test names a manager directly. setUp clears the in-memory
 * playlist, and intent() and expandIntent() build requests. results() turns the collected
 * broadcasts into short strings and clears them, so each assertion sees only what the latest
 * requests produced.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The three playlist managers, driven through their intents as the app sends them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * All three managers share this one prefix for extra names, while actions and broadcasts use
     * each manager's own prefix.
     */
    static final String EXTRA = "com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.extra.";

    /**
     * Holds one manager's class, prefix and static methods as functions. loadIntent builds a load
     * request for a file name, setCurrent and current write and read the in-memory playlist, and
     * readStatus and isExpanding read stored state through a context. toString gives the simple
     * class name, which the {0} test name shows.
     */
    static final class Manager {
        final Class<?> type;
        final String prefix;
        final BiFunction<Context, String, Intent> loadIntent;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        final Function<ContextWrapper, PlaylistStatus> readStatus;
        final Predicate<ContextWrapper> isExpanding;

        Manager(Class<?> type, String prefix, BiFunction<Context, String, Intent> loadIntent, Consumer<Playlist> setCurrent,
                Supplier<Playlist> current, Function<ContextWrapper, PlaylistStatus> readStatus,
                Predicate<ContextWrapper> isExpanding) {
            this.type = type;
            this.prefix = prefix;
            this.loadIntent = loadIntent;
            this.setCurrent = setCurrent;
            this.current = current;
            this.readStatus = readStatus;
            this.isExpanding = isExpanding;
        }

        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }

    /**
     * The three managers give their prefix through differently named methods. The third holds its
     * playlist through setLoadedPlaylist and getLoadedPlaylist rather than the current-playlist
     * pair.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {new Manager(Audioplayer_1616655561_fc3e056b22_PlaylistManager.class,
                        Audioplayer_1616655561_fc3e056b22_PlaylistManager.getActionPrefix(),
                        Audioplayer_1616655561_fc3e056b22_PlaylistManager::createLoadIntent,
                        Audioplayer_1616655561_fc3e056b22_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1616655561_fc3e056b22_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1616655561_fc3e056b22_PlaylistManager::readStatus,
                        Audioplayer_1616655561_fc3e056b22_PlaylistManager::isExpanding)},
                {new Manager(Audioplayer_1616655569_6d786b74f0_PlaylistManager.class,
                        Audioplayer_1616655569_6d786b74f0_PlaylistManager.getPrefix(),
                        Audioplayer_1616655569_6d786b74f0_PlaylistManager::createLoadIntent,
                        Audioplayer_1616655569_6d786b74f0_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1616655569_6d786b74f0_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1616655569_6d786b74f0_PlaylistManager::readStatus,
                        Audioplayer_1616655569_6d786b74f0_PlaylistManager::isExpanding)},
                {new Manager(Audioplayer_1616655570_c9b068161c_PlaylistManager.class,
                        Audioplayer_1616655570_c9b068161c_PlaylistManager.getKeyPrefix(),
                        Audioplayer_1616655570_c9b068161c_PlaylistManager::createLoadIntent,
                        Audioplayer_1616655570_c9b068161c_PlaylistManager::setLoadedPlaylist,
                        Audioplayer_1616655570_c9b068161c_PlaylistManager::getLoadedPlaylist,
                        Audioplayer_1616655570_c9b068161c_PlaylistManager::readStatus,
                        Audioplayer_1616655570_c9b068161c_PlaylistManager::isExpanding)},
        });
    }

    private final Manager manager;
    private ServiceHost host;

    public PlaylistManagerTest(Manager manager) {
        this.manager = manager;
    }

    @Before
    public void setUp() {
        // All five broadcasts a manager can send are collected.
        host = new ServiceHost(manager.prefix + "broadcast.PLAYLIST_LOADED", manager.prefix + "broadcast.PLAYLIST_NOT_LOADED",
                manager.prefix + "broadcast.PLAYLIST_EXPANDED", manager.prefix + "broadcast.PLAYLIST_SAVED",
                manager.prefix + "broadcast.ERROR");
        // The playlist is held through static methods, so each test clears it before running.
        manager.setCurrent.accept(null);
    }

    /**
     * The action is the manager's prefix followed by action. and the name, such as prefix +
     * action.LOAD. The file name may be null, as it is in the cancel request.
     */
    private Intent intent(String action, String filename) {
        return new Intent(manager.prefix + "action." + action, null, host.app, manager.type)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Points the expand request at the four resource arrays describing the shipped tracks and asks
     * for a save afterwards, which is why a successful expand also sends PLAYLIST_SAVED.
     */
    private Intent expandIntent(String filename) {
        return intent("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * The broadcasts since the last call, each as its name and STATUS extra.
     */
    private List<String> results() {
        host.broadcast("");
        List<String> results = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Cuts off the prefix and appends any STATUS. For example, a PLAYLIST_NOT_LOADED
            // broadcast with STATUS NOT_FOUND becomes broadcast.PLAYLIST_NOT_LOADED NOT_FOUND.
            results.add(intent.getAction().substring(manager.prefix.length()) + (status == null ? "" : " " + status));
        }
        // Clearing here means the next call returns only broadcasts sent after this one.
        host.broadcasts.clear();
        return results;
    }

    private static List<String> trackPaths(Playlist playlist) {
        List<String> paths = new ArrayList<>();
        for (AudioItem item : playlist.tracks) {
            paths.add(item.path);
        }
        return paths;
    }

    @Test
    public void loadWithNoFileIsNotFound() {
        // No file of that name exists, so loading reports NOT_FOUND and nothing else.
        host.deliver(manager.loadIntent.apply(host.app, "none.json"), true);
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND"), results());
    }

    @Test
    public void expandSavesAndALaterLoadIsFresh() {
        // Expanding needs a current playlist; this one starts with no tracks, and the expand adds
        // them from the resource arrays.
        manager.setCurrent.accept(new Playlist("shipped", "Shipped"));
        host.deliver(expandIntent("shipped.json"), true);
        // EXPANDED comes before SAVED.
        assertEquals(Arrays.asList("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), results());
        // AudioService plays through the expanded tracks
        assertEquals(3, ((Playlist) ReflectionHelpers.getStaticField(AudioService.class, "playlist")).tracks.size());

        // With the in-memory playlist cleared, the load has to read the file the expand saved.
        manager.setCurrent.accept(null);
        host.deliver(manager.loadIntent.apply(host.app, "shipped.json"), true);

        assertEquals(Arrays.asList("broadcast.PLAYLIST_LOADED"), results());
        assertEquals(PlaylistStatus.FRESH, manager.readStatus.apply(host.app));
        Playlist loaded = manager.current.get();
        assertEquals("shipped", loaded.id);
        // Track paths, titles and types come from the files, titles and track types arrays.
        assertArrayEquals(host.app.getResources().getStringArray(R.array.playlist_files), trackPaths(loaded).toArray());
        assertEquals("Track Two", loaded.tracks.get(1).title);
        assertEquals("raw", loaded.tracks.get(1).type);
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
        new Playlist.PlaylistLoader(new Playlist("old", "Old")).save(host.app, "old.json");
        // Sleeping 20 ms makes the file clearly older than the 5 ms maximum age given below.
        Thread.sleep(20);

        host.deliver(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L), true);

        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED STALE"), results());
    }

    @Test
    public void expandWithNoCurrentPlaylistFails() {
        // No current playlist is set, so expanding fails with ERROR_EXPANDING.
        host.deliver(expandIntent("shipped.json"), true);
        assertEquals(Arrays.asList("broadcast.ERROR ERROR_EXPANDING"), results());
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrFailsWithNone() throws Exception {
        // Saving with no current playlist fails with ERROR_SAVING.
        host.deliver(intent("SAVE", "saved.json"), true);
        assertEquals(Arrays.asList("broadcast.ERROR ERROR_SAVING"), results());

        Playlist playlist = new Playlist("saved", "Saved");
        playlist.tracks.add(new AudioItem("track_one", "Track One", "", "raw"));
        manager.setCurrent.accept(playlist);
        host.deliver(intent("SAVE", "saved.json"), true);

        assertEquals(Arrays.asList("broadcast.PLAYLIST_SAVED"), results());
        // The file is read back with a new loader, which is opened before it is read.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(host.app, "saved.json");
        assertEquals(Arrays.asList("track_one"), trackPaths(loader.read(host.app)));
    }

    @Test
    public void cancelStopsTheWorkThatFollows() {
        // The cancel request carries no file name.
        host.deliver(intent("CANCEL", null), true);

        host.deliver(manager.loadIntent.apply(host.app, "none.json"), true);
        // After a cancel, the load reports CANCELLED_LOADING as an error instead of NOT_FOUND.
        // That status is also what readStatus returns, and no expand is marked as running.
        assertEquals(Arrays.asList("broadcast.ERROR CANCELLED_LOADING"), results());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, manager.readStatus.apply(host.app));
        assertFalse(manager.isExpanding.test(host.app));
    }
}
