/*
 * Base of the player screens. It shows the tracks of the playlist manager's current playlist in a
 * one-column list and passes taps to the subclass's playTrack and showTrackInfo. onCreate
 * registers a local receiver for three manager broadcasts, then starts the load of this screen's
 * playlist file. A loaded or expanded playlist refreshes the adapter. A missing file makes the
 * receiver install an empty playlist and ask the manager to expand it from resource arrays and
 * save it. Subclasses finish their work through play, trackInfoDialog and dialog 3.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.util.concurrent.Future;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * What the two players share: the track list of their playlist manager's current playlist, which a
 * first start expands from the shipped tracks and saves, the please-wait dialog and the hand-over of
 * a loaded track to AudioService.
 */
abstract class PlayerActivity extends Activity {

    /**
     * Prefix of the extra keys in the EXPAND request sent to the manager service.
     */
    private static final String EXTRA = "com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.extra.";

    /**
     * Service class that receives the EXPAND request.
     */
    private final Class<?> manager;
    /**
     * Prefix of the manager's action and broadcast names; the receiver's checks and the filter
     * both build names from it.
     */
    private final String managerPrefix;
    private final String playlistFile;
    /**
     * Builds the intent that asks the manager to load a named playlist file.
     */
    private final BiFunction<Context, String, Intent> loadIntent;
    private final Supplier<Playlist> currentPlaylist;
    private final Consumer<Playlist> setCurrentPlaylist;
    private final TrackListAdapter adapter = new TrackListAdapter(this);
    /**
     * Set in onCreate, so it is null before then.
     */
    TrackLoader trackLoader;
    /**
     * The pending tag read, if any; onDestroy cancels it.
     */
    Future<?> infoRequest;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only the three manager broadcasts, so the action is non-null here;
            // anything but NOT_LOADED means the current playlist is ready to show.
            if (intent.getAction().equals(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED")) {
                // An empty playlist titled after the screen becomes current before the expansion
                // fills it.
                setCurrentPlaylist.accept(new Playlist(playlistFile, getTitle().toString()));
                // The save flag asks the manager to write the expanded playlist under
                // playlistFile, the same name the load in onCreate reads.
                startService(new Intent(managerPrefix + "action.EXPAND", null, PlayerActivity.this, manager)
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                        .putExtra(EXTRA + "FILENAME", playlistFile)
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else {
                adapter.setPlaylist(currentPlaylist.get());
            }
        }
    };

    PlayerActivity(Class<?> manager, String managerPrefix, BiFunction<Context, String, Intent> loadIntent,
                   Supplier<Playlist> currentPlaylist, Consumer<Playlist> setCurrentPlaylist) {
        this.manager = manager;
        this.managerPrefix = managerPrefix;
        // getClass() is the runtime subclass, so each player screen gets its own file; a subclass
        // named RadioPlayer, for example, uses RadioPlayer.playlist.
        this.playlistFile = getClass().getSimpleName() + ".playlist";
        this.loadIntent = loadIntent;
        this.currentPlaylist = currentPlaylist;
        this.setCurrentPlaylist = setCurrentPlaylist;
    }

    abstract void playTrack(AudioItem item);

    abstract void showTrackInfo(AudioItem item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackLoader = new TrackLoader(this);
        DetachingRecyclerView list = new DetachingRecyclerView(this);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);
        setContentView(list);

        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        // A filter holding a category still matches intents without categories, and also lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so a broadcast answering that load has a receiver
        // waiting.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(loadIntent.apply(this, playlistFile));
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so no broadcast reaches a destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (infoRequest != null) {
            // Passing true interrupts the reader thread if the read has begun.
            infoRequest.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Shows a message that a track listener kept, if it kept one.
     */
    final void showTrackError(String message) {
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    final void play(AudioItem item, TrackResult result) {
        // The track's Uri is the intent data, and its playlist path goes along as an extra.
        startService(new Intent(AudioService.ACTION_PLAY, result.uri, this, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_PATH, item.path));
    }

    /**
     * Dialog 2, the track's info: artist, album, genre, comment and one more line.
     */
    final Dialog trackInfoDialog(String title, String... fields) {
        // Null tags become empty strings, since formatting a null prints the word null; this
        // rewrites the caller's array in place.
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] == null) {
                fields[i] = "";
            }
        }
        return new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(getString(R.string.track_info, (Object[]) fields))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 3 is handled here; any other id goes to the platform.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.please_wait));
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
