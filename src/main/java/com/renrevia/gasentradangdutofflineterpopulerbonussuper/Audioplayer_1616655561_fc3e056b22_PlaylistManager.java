/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. LOAD reads a file through Playlist.PlaylistLoader, rejects it when it is
 * older than a maximum age, and stores the result in the static currentPlaylist. EXPAND starts
 * from currentPlaylist and builds a larger playlist from four string-array resources, then may
 * save it. SAVE writes currentPlaylist to a file. setStatus records each status both in a field
 * and in SharedPreferences, so the static helpers can read it from any context. CANCEL is handled
 * in onStartCommand on the calling thread: it sets the flag, marks the loader and expander
 * cancelled, and stops the service.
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

public class Audioplayer_1616655561_fc3e056b22_PlaylistManager extends IntentService
{
   /**
    * Name of the preferences file that holds the single STATUS entry; writeStatus writes it and
    * readStatus reads it, so both must use this name.
    */
   private static final String PREFS_NAME = "com.renrevia.gasentradangdutofflineterpopulerbonussuper.Audioplayer_1616655561_fc3e056b22.PlaylistManager";
   private static final String ACTION_PREFIX = "com.renrevia.gasentradangdutofflineterpopulerbonussuper.Audioplayer_1616655561_fc3e056b22.PlaylistManager.";
   private static final String ACTION_LOAD = "com.renrevia.gasentradangdutofflineterpopulerbonussuper.Audioplayer_1616655561_fc3e056b22.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "com.renrevia.gasentradangdutofflineterpopulerbonussuper.Audioplayer_1616655561_fc3e056b22.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = "com.renrevia.gasentradangdutofflineterpopulerbonussuper.Audioplayer_1616655561_fc3e056b22.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "com.renrevia.gasentradangdutofflineterpopulerbonussuper.Audioplayer_1616655561_fc3e056b22.PlaylistManager.action.CANCEL";
   private static final String ACTION_PLAYLIST_LOADED = "com.renrevia.gasentradangdutofflineterpopulerbonussuper.Audioplayer_1616655561_fc3e056b22.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String ACTION_PLAYLIST_NOT_LOADED = "com.renrevia.gasentradangdutofflineterpopulerbonussuper.Audioplayer_1616655561_fc3e056b22.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String ACTION_PLAYLIST_EXPANDED = "com.renrevia.gasentradangdutofflineterpopulerbonussuper.Audioplayer_1616655561_fc3e056b22.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String ACTION_PLAYLIST_SAVED = "com.renrevia.gasentradangdutofflineterpopulerbonussuper.Audioplayer_1616655561_fc3e056b22.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String ACTION_ERROR = "com.renrevia.gasentradangdutofflineterpopulerbonussuper.Audioplayer_1616655561_fc3e056b22.PlaylistManager.broadcast.ERROR";
   /**
    * The extra keys use a different prefix from the action strings, so senders and receivers must
    * use these exact constants.
    */
   private static final String EXTRA_FILENAME = "com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_STATUS = "com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID = "com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID = "com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renrevia.gasentradangdutofflineterpopulerbonussuper.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String STATUS = "STATUS";

   /**
    * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
    * runs on the worker thread, and both sides read and write these fields.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * One field serves both loading and saving; savePlaylist replaces it with a loader that wraps
    * the playlist being written.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set only by a CANCEL intent and never cleared here, so every later LOAD or EXPAND that this
    * instance handles ends as cancelled.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcaster;

   /**
    * Static, so it outlives a single service instance and the static accessors can read it; a
    * successful LOAD or EXPAND replaces it, and SAVE writes it out.
    */
   private static Playlist currentPlaylist;   
   
   public Audioplayer_1616655561_fc3e056b22_PlaylistManager()
   {      
      super("Audioplayer_1616655561_fc3e056b22_PlaylistManager");         
   }
      
   static Intent createLoadIntent(Context c, String filename)
   {     
      Intent intent = new Intent(ACTION_LOAD, null, c, Audioplayer_1616655561_fc3e056b22_PlaylistManager.class); 
      intent.putExtra(EXTRA_FILENAME, filename);
      // A maximum age of 0 turns off the staleness check in loadPlaylist, so a load started this
      // way accepts a file of any age.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

      return intent;
   }
   
   /**
    * Returns null when the file is missing, stale, unreadable, cancelled or failed. A cancel
    * leaves the status for the caller to set; a failure is ERROR_LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      loader = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      
      if (loader != null)
      {
         try
         {
            // The time is taken before open, so the file's age is measured from when loading
            // began.
            long now = System.currentTimeMillis();
            loader.open(this, filename);         
            // A failure is recorded here, but a cancel returns without a status change, leaving
            // LOADING for onHandleIntent to replace with CANCELLED_LOADING.
            if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.isFailed()) return playlist;         
            long ageMillis = now - loader.timestamp;
            
            // The file is rejected when it is too old or its timestamp lies in the future. With
            // maxAgeMillis 86400000 and a timestamp 25 hours old, ageMillis is 90000000, which is
            // greater, so the status becomes STALE. With maxAgeMillis 0 the file is always
            // accepted.
            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
            {
               setStatus(PlaylistStatus.STALE);
               return playlist;
            }                   
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the new playlist before onHandleIntent sends the LOADED
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
         }
         
         catch (FileNotFoundException e)
         {
            // This catch must come before the IOException catch, because FileNotFoundException is
            // a subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
         }
         
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }    
      return playlist;
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcaster = LocalBroadcastManager.getInstance(this);   
   }
      
   @Override
   public void onDestroy()
   {      
      // While the status is SAVING, the loader field holds the saving loader, so it is left alone
      // here rather than marked cancelled.
      if (status != PlaylistStatus.SAVING && loader != null)
      {
         if (loader.isPending() || loader.isRunning())
         {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         }
      }
      if (expander != null && (expander.isPending() || expander.isRunning()))
      {
         expander.cancel();
      }
      super.onDestroy();      
   }
   
   @Override
   protected void onHandleIntent(Intent intent)
   {      
      if (intent != null)
      {        
         final String action = intent.getAction();      
         
         if (ACTION_LOAD.equals(action))
         {
            // LOADING is recorded first, so isLoading reports true for the whole request,
            // including the early error return.
            setStatus(PlaylistStatus.LOADING); 
            
            // get filename and maximum age of file to accept
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, the default maximum age is one day in milliseconds.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            Playlist playlist;
            
            // A null or empty filename ends with ERROR_LOADING; broadcastError drops a null
            // filename but includes an empty one.
            if (filename == null || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }           
            // load local file
            playlist = loadPlaylist(filename, maxAgeMillis);
            
            // Cancellation is checked after the load and wins over any result. An expander left
            // from an earlier EXPAND in this instance also counts.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            }    
            if (playlist != null)
            {            
               Intent loadedIntent = new Intent();
               loadedIntent.setAction(ACTION_PLAYLIST_LOADED);      
               loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);                  
 
               // currentPlaylist is replaced before the broadcast, so receivers that call
               // getCurrentPlaylist see the new playlist.
               currentPlaylist = playlist;
               loadedIntent.putExtra(EXTRA_FILENAME, filename);
               loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);            
               
               broadcaster.sendBroadcast(loadedIntent);               
               return;
            }            
            // file missing, stale or unreadable
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);      
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
            // The status name tells receivers why the file was rejected, for example NOT_FOUND,
            // STALE or ERROR_LOADING.
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());         
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(notLoadedIntent);
            
            return;
         }
         else if (ACTION_EXPAND.equals(action)) 
         {
            setStatus(PlaylistStatus.EXPANDING); 
            Playlist playlist = currentPlaylist;
            // The id is captured up front so the later error broadcasts can name the playlist
            // being expanded.
            String playlistId = (playlist != null) ? playlist.id : null;
            
            if (playlist == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);      
               return;
            }
            // get resource ID for files            
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            // get resource ID for titles
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            // get resource ID for descriptions
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            // get resource ID for track types
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            // get filename
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // get whether to write file
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);    
            Playlist expandedPlaylist = null;
            
            // A cancel that arrived earlier stops the request before any resources are read.
            if (cancelled)
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlist.id);
               return;
            }                     
            else if (playlist != null)
            {
               Resources resources = getResources();
               
               if (resources != null)
               {
                  // The expander is stored in the field so that CANCEL and onDestroy can reach it
                  // while expand runs.
                  expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                  
                  if (expander != null)
                  {
                     // The four arrays are passed to expand side by side, one per piece of track
                     // data.
                     String[] files = resources.getStringArray(filesResId);            
                     String[] titles = resources.getStringArray(titlesResId);
                     String[] descriptions = resources.getStringArray(descriptionsResId);
                     String[] trackTypes = resources.getStringArray(trackTypesResId);
                     
                     // expand playlist            
                     expander.title = playlist.title;
                     // The loaded playlist's metadata is copied onto the expander so the expanded
                     // playlist keeps it.
                     expander.artist = playlist.artist;
                     expander.description = playlist.description;
                     expander.artwork = playlist.artwork;
                     
                     expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                  }
               }
            }
            // A cancel during expansion takes precedence over any result expand returned.
            if (expander != null && expander.isCancelled())
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
               
               return;
            }
            // expandedPlaylist stays null when resources is null, which is reported as
            // ERROR_EXPANDING.
            if (expandedPlaylist == null)
            {               
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
            else
            {               
               setStatus(PlaylistStatus.EXPANDED);  
               // AudioService receives the expanded playlist before currentPlaylist is replaced
               // and the broadcast is sent.
               AudioService.onPlaylistExpanded(expandedPlaylist);
                              
               Intent expandedIntent = new Intent();
               expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);      
               expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

               currentPlaylist = expandedPlaylist;
               expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
               broadcaster.sendBroadcast(expandedIntent);                  
               // The save runs after the EXPANDED broadcast, so receivers see that first and then
               // SAVED or ERROR. A null filename still passes the empty-string test above, so
               // savePlaylist then rejects it with ERROR_SAVING.
               if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
            }
            return;
         }
         else if (ACTION_SAVE.equals(action))
         {
            // The status is set here and again inside savePlaylist, and becomes ERROR_SAVING when
            // currentPlaylist or the filename is missing.
            setStatus(PlaylistStatus.SAVING); 
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // cancelling is handled in onStartCommand
         }
      }
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         
         // This runs on the main thread before the intent is queued, so a cancel takes effect
         // while the worker is still busy. super still queues the CANCEL intent, which
         // onHandleIntent then ignores.
         if (ACTION_CANCEL.equals(action))
         {
            cancelled = true;
            if (loader != null)
            {
               loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null)
            {
               expander.cancel();
            }
            // stopSelf with no id ends the service even when other intents are still waiting;
            // onDestroy then cancels whatever is pending or running.
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }
   
   /**
    * Every status change goes through this method, so the field and the stored value stay in step.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      writeStatus(STATUS, status);
   }
   
   // test whether playlist is expanding
   static boolean isExpanding(ContextWrapper context)
   {
      // The status is read from preferences rather than from a service instance, so callers need
      // no binding. The stored value keeps the last status written, even after the service has
      // stopped.
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   // test whether playlist is loading or expanding
   static boolean isLoading(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      
      // EXPANDING also counts as loading, so callers treat both phases as busy.
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;      
   }
   
   // test whether playlist is saving or expanding
   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;      
   }   
      
   public static String getActionPrefix()
   {
      return ACTION_PREFIX;         
   }
   
   /**
    * The status name is always included; the filename and playlist id extras are added only when
    * they are non-null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent errorIntent = new Intent();
      errorIntent.setAction(ACTION_ERROR);      
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);      
      errorIntent.putExtra(EXTRA_STATUS, status.name());

      if (filename != null)
      {
         errorIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null)
      {
         errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcaster.sendBroadcast(errorIntent);
   }

   private void broadcastSaved(String filename)
   {
      Intent savedIntent = new Intent();
      savedIntent.setAction(ACTION_PLAYLIST_SAVED);      
      savedIntent.addCategory(Intent.CATEGORY_DEFAULT);      
      savedIntent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(savedIntent);
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * With no stored entry the result is UNKNOWN. valueOf expects one of the enum names that
    * writeStatus stores.
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      
      if (prefs != null)
      {
         if (prefs.contains(STATUS))
         {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));      
         }
      }
      return status;
   }   

   private void savePlaylist(Playlist playlist, String filename)
   {
      // A null playlist or a null or empty filename skips the write and goes straight to
      // ERROR_SAVING and an error broadcast.
      if (playlist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING); 
         // A new loader wraps the playlist and replaces the loader field, so onDestroy's SAVING
         // check is what keeps this save from being marked cancelled.
         loader = new Playlist.PlaylistLoader(playlist);
         
         try
         {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);            
            return;
         }
         catch (IOException e) 
         {
            // An IOException falls through to the ERROR_SAVING status and the error broadcast
            // below.
            e.printStackTrace();
         }         
      }      
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }
      
   private void writeStatus(String key, PlaylistStatus status)
   {
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                                
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         
         if (editor != null)
         {
            editor.putString(key, status.name());
            // commit writes synchronously, so readStatus called from another thread sees the new
            // value once setStatus returns.
            editor.commit();
         }
      }
   }
}
