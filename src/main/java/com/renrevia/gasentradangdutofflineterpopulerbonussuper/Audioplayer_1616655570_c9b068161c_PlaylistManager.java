/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action, and reports each outcome to receivers in this app through
 * LocalBroadcastManager. A static field holds the playlist most recently loaded or expanded:
 * expand and save read it, and the loaded and expanded broadcast helpers replace it. Every status
 * change is written to private shared preferences under "STATUS", so other components can poll it
 * through readStatus and the isLoading, isExpanding and isSaving helpers. A CANCEL intent is seen
 * in onStartCommand on the main thread, before queuing, so it can flag the loader or expander that
 * onHandleIntent is using through volatile fields.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// IntentService for handling actions such as loading/expanding/saving
// playlist
public class Audioplayer_1616655570_c9b068161c_PlaylistManager extends IntentService {

  /**
   * Set in onCreate, which runs before any intent is handled, so every broadcast helper can use it
   * without a null check.
   */
  private LocalBroadcastManager localBroadcastManager;

  // Common prefix of the actions handled by this service
  public static String getKeyPrefix() {
    // Matches the action and broadcast names below, but not the extra keys, which use a shorter
    // prefix without the player segment.
    return "com.renrevia.gasentradangdutofflineterpopulerbonussuper.Audioplayer_1616655570_c9b068161c.PlaylistManager.";
  }

  // Indicates current status of Playlist
  private volatile PlaylistStatus status;

  // Used to load and save playlists
  private volatile Playlist.PlaylistLoader loader;

  // Used to expand a playlist with further tracks
  private volatile Playlist.PlaylistExpander expander;

  // Flag to indicate if the operation should be cancelled
  private volatile boolean cancelled;

  // Singleton containing loaded playlist
  private static Playlist loadedPlaylist = null;

  public Audioplayer_1616655570_c9b068161c_PlaylistManager() {
    // The name passed to super names the worker thread that runs onHandleIntent.
    super("Audioplayer_1616655570_c9b068161c_PlaylistManager");
    // In-memory only until the first setStatus, so readStatus still returns whatever an earlier
    // instance stored.
    status = PlaylistStatus.UNKNOWN;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // The cancel intent stops an in-progress load, expand or save
    // and stops the service.
    if (null != intent) {
      // This runs on the main thread while onHandleIntent may be busy on the worker thread, which
      // is why cancellation is done here and not in the queued branch.
      String action = intent.getAction();
      if ("com.renrevia.gasentradangdutofflineterpopulerbonussuper.Audioplayer_1616655570_c9b068161c.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (null != loader) {
          // The loader is cancelled by setting its state directly; loadPlaylist and the LOAD
          // branch then see isCancelled().
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (null != expander) {
          expander.cancel();
        }
        // stopSelf leads to onDestroy, which cancels the loader and expander again if they are
        // still pending or running.
        stopSelf();
      }
    }

    // The CANCEL intent is still queued by super and reaches onHandleIntent, where its branch does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {

      final String action = intent.getAction();

      if ("com.renrevia.gasentradangdutofflineterpopulerbonussuper.Audioplayer_1616655570_c9b068161c.PlaylistManager.action.LOAD".equals(action)) {
        // Load the playlist file stored in local storage
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.extra.FILENAME");
        // Without the extra, files older than 86400000 ms (24 hours) count as stale;
        // createLoadIntent passes 0, which turns the age check off.
        final long maxAge = intent.getLongExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (null == filename || "".equals(filename)) {
          // A null filename sends the error broadcast with no filename extra, while an empty one
          // sends it with an empty filename extra.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // If the load operation was cancelled, broadcast the
          // cancellation to the receiver.
          if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
            // CANCELLED_LOADING replaces whatever status loadPlaylist set, so receivers see the
            // cancellation and not, for example, NOT_FOUND.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (null == playlist) {
            // A null result that was not cancelled (NOT_FOUND, STALE or ERROR_LOADING) goes out as
            // PLAYLIST_NOT_LOADED, carrying the status that loadPlaylist set.
            final Intent localIntent = new Intent();
            localIntent.setAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.Audioplayer_1616655570_c9b068161c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.extra.STATUS", status.name());
            localIntent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.extra.FILENAME", filename);
            localBroadcastManager.sendBroadcast(localIntent);
          } else {
            // Besides broadcasting, this makes the playlist the static loaded playlist used by
            // later EXPAND and SAVE intents.
            broadcastLoaded(filename, playlist);
          }
        }
      } else if ("com.renrevia.gasentradangdutofflineterpopulerbonussuper.Audioplayer_1616655570_c9b068161c.PlaylistManager.action.EXPAND".equals(action)) {
        // Expand the loaded playlist with the tracks listed in the
        // given string-array resources.
        setStatus(PlaylistStatus.EXPANDING);
        // Note: This playlist does not contain all the tracks
        final Playlist loaded = loadedPlaylist;
        if (null == loaded) {
          // With no playlist loaded or set, the error carries neither a filename nor a playlist
          // id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          // Kept so the error broadcasts below still name the playlist being expanded.
          String loadedPlaylistId = loaded.id;
          final int filesResId = intent.getIntExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descsResId = intent.getIntExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int typesResId = intent.getIntExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.extra.FILENAME");
          // A null filename passes this test; savePlaylist then rejects it and reports
          // ERROR_SAVING.
          boolean save = (!("".equals(filename)) && intent.getBooleanExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          Playlist playlist;
          // If expand operation was cancelled, inform the user
          if (cancelled) {
            // Returns at once, so neither the expander nor the loaded playlist is touched.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loaded.id);
            return;
          } else {
            Resources res = getResources();
            if (null == res) {
              playlist = null;
            } else {
              // Stored in the field so that onStartCommand and onDestroy can cancel it while
              // expand runs.
              expander = new Playlist.PlaylistExpander(
                  loaded.id,
                  loaded.name);
              if (null == expander) {
                playlist = null;
              } else {
                String[] filenames = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descs = res.getStringArray(descsResId);
                String[] types = res.getStringArray(typesResId);

                // The expanded playlist takes its metadata from the loaded one; only the tracks
                // come from the resource arrays.
                expander.description = loaded.description;
                expander.category = loaded.category;
                expander.artist = loaded.artist;
                expander.artwork = loaded.artwork;
                playlist = expander.expand(filenames, titles, descs, types).build();
              }
            }
          }
          // Checked after build so a cancel that arrives during expand still wins over a
          // result.
          if (null != expander && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylistId);
          } else if (null == playlist) {
            // Reached when no Resources object was available.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, loadedPlaylistId);
          } else {
            // Make AudioService aware of the expanded playlist
            setStatus(PlaylistStatus.EXPANDED);
            // The audio service is told first, so it already has the expanded playlist when
            // receivers react to the broadcast.
            AudioService.onPlaylistExpanded(playlist);
            // Replaces the static loaded playlist with the expanded one, so a later SAVE writes
            // the expanded tracks.
            broadcastExpanded(playlist);
            if (save) {
              // Status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING, and a second
              // broadcast follows.
              savePlaylist(playlist, filename);
            }
          }
        }
      } else if ("com.renrevia.gasentradangdutofflineterpopulerbonussuper.Audioplayer_1616655570_c9b068161c.PlaylistManager.action.SAVE".equals(action)) {
        // Save the specified playlist to local storage
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is currently held statically; if none, savePlaylist reports
        // ERROR_SAVING.
        Playlist playlist = loadedPlaylist;
        String filename = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
      } else if ("com.renrevia.gasentradangdutofflineterpopulerbonussuper.Audioplayer_1616655570_c9b068161c.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Create an intent to load a playlist from a file.
   * @param context
   * @param filename
   * @return The Intent for loading the playlist.
   */
  static Intent createLoadIntent(Context context, String filename) {
    // Explicit intent, so it is delivered only to this service.
    final Intent intent = new Intent("com.renrevia.gasentradangdutofflineterpopulerbonussuper.Audioplayer_1616655570_c9b068161c.PlaylistManager.action.LOAD",
        null,
        context,
        Audioplayer_1616655570_c9b068161c_PlaylistManager.class);
    intent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 skips the freshness check in loadPlaylist, so a stored file of any age is
    // read.
    intent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Load playlist from local storage
   * @param filename
   * @param maxAge maximum age of local file in milliseconds
   * @return The playlist.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    // Returns null on cancel, failure, stale file or missing file, with the status recording which
    // case happened.
    Playlist playlist = null;
    // Kept in the field so a CANCEL or onDestroy can mark it cancelled during open or read.
    loader = new Playlist.PlaylistLoader();
    if (null != loader) {
      try {
        long now = System.currentTimeMillis();
        // Load locally stored playlist file
        loader.open(this, filename);
        // On cancellation no status is set here, leaving LOADING until the caller sets
        // CANCELLED_LOADING.
        if (!loader.isCancelled() && !loader.isFailed()) {
          long age = now - loader.timestamp;
          // Example: maxAge 86400000 and a timestamp 25 hours ago give an age of 90000000, so the
          // result is STALE and null; a timestamp in the future (negative age) is also stale;
          // maxAge 0 or less accepts any age.
          if ((maxAge > 0) && (age < 0 || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            // read the playlist
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // Inform audio service that a new playlist is available
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch(FileNotFoundException e) {
        playlist = null;
        // A missing file is not treated as an error: the caller reports it as PLAYLIST_NOT_LOADED.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        playlist = null;
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Set status of playlist and store it in a shared preference.
   * @param s
   */
  private void setStatus(PlaylistStatus s) {
    // The field feeds broadcastError and onDestroy; the stored copy feeds readStatus from other
    // components.
    status = s;
    putStatus("STATUS", s);
  }

  /**
   * Store a status under the given key in a shared preference.
   */
  private void putStatus(String key, PlaylistStatus s) {
    SharedPreferences prefs = getSharedPreferences(
        "com.renrevia.gasentradangdutofflineterpopulerbonussuper.Audioplayer_1616655570_c9b068161c.PlaylistManager",
        Context.MODE_PRIVATE);
    if (null != prefs) {
      SharedPreferences.Editor editor = prefs.edit();
      if (null != editor) {
        editor.putString(key, s.name());
        // commit writes synchronously on the worker thread, so the value is stored once this
        // returns.
        editor.commit();
      }
    }
  }

  /**
   * Get status of playlist from a shared preference.
   * @param context
   * @return the status
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    // UNKNOWN is returned when no status has ever been stored.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
        "com.renrevia.gasentradangdutofflineterpopulerbonussuper.Audioplayer_1616655570_c9b068161c.PlaylistManager",
        Context.MODE_PRIVATE);
    if (null != prefs && prefs.contains("STATUS")) {
      String statusName = prefs.getString("STATUS",
          PlaylistStatus.UNKNOWN.name());
      // valueOf throws IllegalArgumentException if the stored text is not the name of a
      // PlaylistStatus constant.
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }


  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    // EXPANDING counts as loading.
    return (status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(final ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }


  static boolean isSaving(final ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    // EXPANDING also counts as saving.
    return (status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING);
  }

  static void setLoadedPlaylist(Playlist playlist) {
    // Lets other code choose the playlist that later EXPAND and SAVE intents work on.
    loadedPlaylist = playlist;
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * Save the playlist to local storage
   * @param playlist
   * @param filename
   */
  private void savePlaylist(Playlist playlist, String filename) {
    IOException savingException = null;
    if (null == playlist || null == filename || "".equals(filename)) {
      // Invalid input skips the loader entirely and ends in ERROR_SAVING below.
      savingException = new IOException("Cannot save playlist - no playlist specified");
    } else {
      // Set here as well because the EXPAND path calls this method directly.
      setStatus(PlaylistStatus.SAVING);
      // Replaces any earlier loader; while status is SAVING, onDestroy leaves this one running.
      loader = new Playlist.PlaylistLoader(playlist);
      try {
        if (null != loader) {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        }
      } catch (IOException e) {
        e.printStackTrace();
        savingException = e;
      }
    }
    if (null != savingException) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  // Broadcast the loaded playlist
  private void broadcastLoaded(String filename, Playlist playlist) {
    if (null != playlist) {
      final Intent localIntent = new Intent();
      localIntent.setAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.Audioplayer_1616655570_c9b068161c.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Replaces the static loaded playlist before receivers are told.
      loadedPlaylist = playlist;
      localIntent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.extra.FILENAME", filename);
      localIntent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      localBroadcastManager.sendBroadcast(localIntent);
    }
  }

  // Broadcast the expanded playlist
  private void broadcastExpanded(Playlist playlist) {
    if (null != playlist) {
      final Intent localIntent = new Intent();
      localIntent.setAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.Audioplayer_1616655570_c9b068161c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      loadedPlaylist = playlist;
      localIntent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      // Broadcasts the Intent to receivers in this app.
      localBroadcastManager.sendBroadcast(localIntent);
    }
  }

  // Broadcast the saved playlist
  private void broadcastSaved(String filename) {
    final Intent localIntent = new Intent();
    localIntent.setAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.Audioplayer_1616655570_c9b068161c.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(localIntent);
  }

  // Broadcast information about the error on loading/expanding/saving playlist
  private void broadcastError(String filename, String playlistId) {
    final Intent localIntent = new Intent();
    localIntent.setAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.Audioplayer_1616655570_c9b068161c.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status tells receivers whether loading, expanding or saving failed or was
    // cancelled.
    localIntent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.extra.STATUS", status.name());
    if (null != filename) {
      localIntent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.extra.FILENAME", filename);
    }
    if (null != playlistId) {
      localIntent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    // Broadcasts the Intent to receivers in this app.
    localBroadcastManager.sendBroadcast(localIntent);
  }

  @Override
  public void onDestroy() {
    // Cancel a running loader unless a save is in progress,
    // and cancel a running expander.
    if (status != PlaylistStatus.SAVING && null != loader && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (null != expander && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }
}
