/*
 * A background worker that loads, expands and saves a playlist, one queued request at a time, and
 * announces each result as a local broadcast. It also mirrors its progress into a private
 * shared-preferences status entry, which other components poll through readStatus and the
 * is-helpers. onHandleIntent dispatches on the action. Load reads a file and checks its age,
 * expand builds a new playlist from the static current playlist plus four string-array resources,
 * and save writes the current playlist to a file. Cancel requests are handled in onStartCommand,
 * which flags the running tasks while the worker thread is still busy.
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

public class Audioplayer_1616655569_6d786b74f0_PlaylistManager extends IntentService {
	/**
	 * Namespaces actions and broadcasts; with its trailing dot removed it also names the
	 * preferences file that holds the status entry.
	 */
	private static final String PREFIX = "com.renrevia.gasentradangdutofflineterpopulerbonussuper.Audioplayer_1616655569_6d786b74f0.PlaylistManager.";
	// Extras use a shorter prefix than actions and broadcasts.
	private static final String EXTRA_PREFIX = "com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.";

	/**
	 * Key of the status entry in that preferences file.
	 */
	public static final String STATUS = "STATUS";

	public static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR = PREFIX + "broadcast.ERROR";

	public static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Carries the status name in the not-loaded and error broadcasts.
	 */
	public static final String STATUS_NOT_LOADED = EXTRA_PREFIX + "extra.STATUS";
	public static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/**
	 * Shared by every instance. It is set by a successful load or expand and by
	 * setCurrentPlaylist, and it is the input for expand and save.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy read or change these fields on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set only in onStartCommand and never cleared here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1616655569_6d786b74f0_PlaylistManager() {
		super("Audioplayer_1616655569_6d786b74f0_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1616655569_6d786b74f0_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// A zero maximum age turns off the staleness check in loadPlaylist, overriding the 24-hour
		// default applied in onHandleIntent.
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	//-------- LOAD

	//-------- Load playlist from filesystem

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		// Returns the read playlist or null. newStatus starts as the current status, which is
		// LOADING when called from onHandleIntent.
		Playlist playlist = null;
		PlaylistStatus newStatus = status;

		loadTask = new Playlist.PlaylistLoader();

		try {
			final long currentTimeMillis = System.currentTimeMillis();
			loadTask.open(this, filename);
			// A cancel returns without calling setStatus, for the caller to store CANCELLED_LOADING.
			if (loadTask.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			// A failed open has already stored ERROR_LOADING; both cases return null.
			if (loadTask.isCancelled() || loadTask.isFailed()) {
				return playlist;
			}

			// If the playlist was created longer ago than the maximum age, then don't load it.
			final long ageMilliseconds = currentTimeMillis - loadTask.timestamp;
			// Only a positive maximum age is checked. Example: with a max of 86400000 and a file
			// written 90000000 ms ago, the age exceeds the max, so the status becomes STALE and
			// null is returned. A negative age, meaning a timestamp in the future, is also treated
			// as stale.
			if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
				newStatus = PlaylistStatus.STALE;
			} else {
				// On success FRESH is stored and AudioService is told before onHandleIntent stores
				// currentPlaylist and broadcasts.
				playlist = loadTask.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
		} catch (FileNotFoundException e) {
			newStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			// An IOException thrown by read also ends up here.
			newStatus = PlaylistStatus.ERROR_LOADING;
			e.printStackTrace();
		}
		// Persists STALE, NOT_FOUND or ERROR_LOADING; the playlist is still null on these paths.
		setStatus(newStatus);

		return playlist;
	}


	//-------- HELPER

	//-------- Read status -- e.g. for UI to monitor load/save state

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		// The name must match the one writeStatus uses, or the status is always reported as
		// UNKNOWN.
		final SharedPreferences prefs = context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains(STATUS)) {
			final String statusString = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			// The stored string is an enum name written by writeStatus, and valueOf maps it back
			// to the constant.
			readStatus = PlaylistStatus.valueOf(statusString);
		}
		return readStatus;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	//-------- SAVE

	//-------- Save playlist to filename

	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename or a missing playlist is reported as ERROR_SAVING, and the
		// broadcast may carry no filename.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Saving reuses the loadTask field. This is why onDestroy skips cancelling loadTask while
		// the status is SAVING.
		loadTask = new Playlist.PlaylistLoader(playlist);
		try {
			loadTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	//-------- HELPERS

	//-------- Set status -- e.g. for UI to monitor load/save state

	private void setStatus(PlaylistStatus status) {
		// broadcastError reads this field, so callers store the status before they broadcast.
		this.status = status;
		writeStatus(STATUS, status);
	}


	//-------- Broadcasting

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}


	// Create correct ERROR Intent and callback to listener.

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_NOT_LOADED, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus currentState = readStatus(context);
		return currentState == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus currentState = readStatus(context);
		return currentState == PlaylistStatus.LOADING || currentState == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus currentState = readStatus(context);
		return currentState == PlaylistStatus.SAVING || currentState == PlaylistStatus.EXPANDING;
	}

	//-------- WRITE STATUS

	private void writeStatus(String statusField, PlaylistStatus status) {
		// commit writes synchronously, so a poller sees the new status as soon as setStatus
		// returns.
		final SharedPreferences prefs = getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor;
		if (null != prefs) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusField, status.name());
				editor.commit();
			}
		}
	}

	//-------- OVERRIDES

	@Override
	public void onCreate() {
		super.onCreate();
		// Get the local broadcast manager to enable broadcasting changes to state.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Only cancel loading if not saving.
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
			// The loader is cancelled by setting its state directly; it exposes no cancel call
			// here.
			loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			// Get extras; the default maximum age is 24 hours.
			final String filename = intent.getStringExtra(FILENAME);
			// The 24-hour default applies only when the extra is absent.
			final long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);

			// Do initial checks.
			// If no filename then can't load from filesystem.
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Run "operation".
			final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

			// Do final checks and broadcast result of operation.
			if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist == null) {
				final Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is whatever loadPlaylist stored: STALE, NOT_FOUND or
				// ERROR_LOADING.
				notLoadedIntent.putExtra(STATUS_NOT_LOADED, status.name());
				notLoadedIntent.putExtra(FILENAME, filename);
				broadcaster.sendBroadcast(notLoadedIntent);
			} else {
				final Intent loadedIntent = new Intent();
				loadedIntent.setAction(PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Stored before broadcasting, so receivers calling getCurrentPlaylist see the new
				// playlist.
				currentPlaylist = playlist;

				loadedIntent.putExtra(FILENAME, filename);
				loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(loadedIntent);
				return;
			}
			return;
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Snapshot of the static field, so a concurrent setCurrentPlaylist cannot swap the
			// source mid-expansion.
			final Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String sourcePlaylistId = sourcePlaylist.id;

			// Get extras.
			final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(FILENAME);
			// Saves only when the flag is true and the filename is not empty. A null filename
			// passes this test, and savePlaylist then reports ERROR_SAVING.
			final boolean savePlaylist = !"".equals(filename) ? intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false) : false;

			// Run "operation".
			Playlist playlist = null;
			// A cancel that arrived before expansion started skips the resource reads entirely.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else if (sourcePlaylist != null) {
				final Resources resources = getResources();

				if (resources != null) {
					// The expander is seeded with the source id and title; the other metadata is
					// copied from the source below.
					expandTask = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

					if (expandTask != null) {
						// Create input arrays.
						final String files[] = resources.getStringArray(filesResId);
						final String titles[] = resources.getStringArray(titlesResId);
						final String descriptions[] = resources.getStringArray(descriptionsResId);
						final String trackTypeString[] = resources.getStringArray(trackTypesResId);

						// Populate input playlist to be expanded onto.
						expandTask.description = sourcePlaylist.description;
						expandTask.artist = sourcePlaylist.artist;
						expandTask.category = sourcePlaylist.category;
						expandTask.artwork = sourcePlaylist.artwork;

						// Expand playlist
						playlist = expandTask.expand(files, titles, descriptions, trackTypeString).build();
					}
				}
			}

			// Do final checks and broadcast result.
			if (expandTask != null && expandTask.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);
			} else if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService gets the expanded result, which holds the tracks it plays through.
				AudioService.onPlaylistExpanded(playlist);

				final Intent expandedIntent = new Intent();
				expandedIntent.setAction(PLAYLIST_EXPANDED);
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Replaces the source playlist before the broadcast, so receivers and later save
				// requests use the expanded one.
				currentPlaylist = playlist;

				expandedIntent.putExtra(PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(expandedIntent);

				// The save runs after the expanded broadcast, so the status moves from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (savePlaylist) {
					savePlaylist(playlist, filename);
				}
			}
			return;
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// savePlaylist sets SAVING again, or sets ERROR_SAVING if there is no playlist or
			// filename.
			savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy on the worker thread, so
		// the flags reach a task already in progress. The cancel intent is still passed to super
		// and queued, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loadTask != null) {
				loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			// Asks the service to stop, which leads to onDestroy, where any pending or running
			// tasks are cancelled again.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
