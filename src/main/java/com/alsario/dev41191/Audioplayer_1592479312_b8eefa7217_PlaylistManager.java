package com.alsario.dev41191;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent for one request at a time on a worker thread, while
 * onStartCommand runs on the main thread. That lets an ACTION_CANCEL reach a load or expansion
 * that is already running. Status is saved to SharedPreferences so the static queries can read it
 * without the service.
 */
public class Audioplayer_1592479312_b8eefa7217_PlaylistManager extends IntentService
{
	// The names of the types of intents which this service handles.
	static final String ACTION_LOAD = 
		getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = 
		getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = 
		getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = 
		getPrefix() + "action.CANCEL";
	/**
	 * This is static, so it is shared by every instance of the service. ACTION_EXPAND and
	 * ACTION_SAVE act on it, and it is replaced only after a successful load or expansion, or
	 * through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * This is written on the main thread and read on the worker thread, hence volatile. Nothing
	 * here sets it back to false, so it stays set for the life of this instance.
	 */
	volatile private boolean cancelled;
	
	/**
	 * Both fields are volatile because onStartCommand and onDestroy read them on the main thread
	 * to cancel the running job.
	 */
	volatile private Playlist.PlaylistLoader loader = null;
	volatile private Playlist.PlaylistExpander expander = null;
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1592479312_b8eefa7217_PlaylistManager()
	{
		super(Audioplayer_1592479312_b8eefa7217_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an Intent with settings for loading a playlist.
	 * 
	 * @param context - The context in which we run.
	 * @param filename - The name of the local playlist file to load.
	 */
	static Intent createLoadIntent(Context context,
			String filename)
	{
		// Build a Intent to load a playlist.
		Intent intent = new Intent(Audioplayer_1592479312_b8eefa7217_PlaylistManager.ACTION_LOAD,
				null,
				context,
				Audioplayer_1592479312_b8eefa7217_PlaylistManager.class);
		
		// Pass the filename.
		intent.putExtra("com.alsario.dev41191.PlaylistManager.extra.FILENAME", 
				filename);

		// Pass a 0 max age, which disables the check for stale data.
		intent.putExtra("com.alsario.dev41191.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				0L);

		return intent;
	}

	/**
	 * Loads a playlist or a sub playlist.
	 *  
	 * @param filename - The name of the local playlist file to load.
	 * @param maxAgeMillisecs - How old is too old, in milliseconds.
	 * @return The playlist.
	 */
	private Playlist loadPlaylist(
			String filename,
			long maxAgeMillisecs)
	{
		// Load the playlist data.
		Playlist playlist = null;
		// This is kept in the field rather than a local so that a cancel request can reach this
		// load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so the time spent reading the file does not count toward
				// the data's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() ||
						loader.isFailed())
				{
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
							: PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				// If the loaded data is too old ...
				long ageMillisecs = now - loader.timestamp;
				// A zero max age turns the check off. For example, with a max age of 86,400,000 ms
				// and a timestamp 25 hours old, the age is 90,000,000 ms, so the data is STALE. A
				// negative age, meaning a timestamp in the future, is also treated as stale.
				if (maxAgeMillisecs > 0L &&
						(ageMillisecs < 0L ||
							ageMillisecs > maxAgeMillisecs))
				{
					// Set the status.
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				// The data wasn't too old, so load the playlist.
				playlist = loader.parse(this);
				// FRESH is set before the AudioService is told about the playlist.
				setStatus(PlaylistStatus.FRESH);
				
				// Notify the AudioService.
				AudioService.onPlaylistLoaded(playlist);
			}
			// If the play list file was not found.
			catch (FileNotFoundException e)
			{
				// Set an appropriate status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// or it would never be reached.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =  
			contextWrapper.getSharedPreferences("com.alsario.dev41191.Audioplayer_1592479312_b8eefa7217.PlaylistManager", 
				MODE_PRIVATE);
		if (preferences != null &&
				preferences.contains("STATUS"))
		{
			String statusName = preferences.getString("STATUS", 
				PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	/**
	 * The ACTION_* constants are built from this during class initialization, so it must stay
	 * static and depend on no instance state.
	 */
	public static String getPrefix()
	{
		return "com.alsario.dev41191.Audioplayer_1592479312_b8eefa7217.PlaylistManager.";
	}
	
	/**
	 * Sets the current playlist.  The current playlist is also set after 
	 * every successful load and expansion.
	 * 
	 * @param playlist The current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audioplayer_1592479312_b8eefa7217_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Saves a playlist.
	 * 
	 * @param playlist - The playlist to save.
	 * @param filename - The name of the local playlist file to save to.
	 */
	private void savePlaylist(
			Playlist playlist,
			String filename)
	{
		// A null playlist, or a null or empty filename, fails before any file access. The error
		// broadcast then carries no FILENAME extra when the filename is null.
		if (playlist == null ||
				filename == null ||
				"".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// While the status is SAVING, onDestroy leaves the loader alone.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null)
			try
			{
				// Save the playlist to local storage.
				loader.save(this, filename);
				// SAVED is recorded only when save returns without throwing.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
	}
	
	/**
	 * Sets the status of the currently executing request.
	 * @param status
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field must be set before any broadcast, because broadcastError and the NOT_LOADED
		// broadcast read it.
		this.status = status;
		
		// Persist STATUS.
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		
		intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.alsario.dev41191.PlaylistManager.extra.FILENAME", 
				filename);
		
	    broadcastManager.sendBroadcast(intent);
	}
	
	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences preferences =  
			this.getSharedPreferences("com.alsario.dev41191.Audioplayer_1592479312_b8eefa7217.PlaylistManager",
				MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = 
					preferences.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		
		intent.setAction(getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so it reflects the last setStatus call. A null filename
		// or id is left out of the intent rather than sent as a null extra.
		intent.putExtra("com.alsario.dev41191.PlaylistManager.extra.STATUS", 
				status.name());
		if (filename != null)
			intent.putExtra("com.alsario.dev41191.PlaylistManager.extra.FILENAME", 
					filename);
		if (playlistId != null)
			intent.putExtra("com.alsario.dev41191.PlaylistManager.extra.PLAYLIST_ID", 
					playlistId);
		
	    broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These reflect the last persisted status, which stays as it was if the process ended
	 * mid-request.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Is we're loading or expanding.
	 * 
	 * @return Whether the last recorded status indicated that we're either 
	 * currently loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Kill any loading/saving that we may be in the midst of.
		// But don't kill it if we're in the midst of saving playlist data.
		if (status != PlaylistStatus.SAVING &&
				loader != null)
			if (loader.isLoading() ||
					loader.isSaving())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		// Kill any expansion that we may be in the midst of.
		if (expander != null)
			if (expander.isStarted() ||
					expander.isExpanding())
				expander.cancel();
		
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
				// Update our status.
				setStatus(PlaylistStatus.LOADING);

				// Get the filename from the Intent.
				String filename = intent.getStringExtra("com.alsario.dev41191.PlaylistManager.extra.FILENAME");
				// Without the extra the max age is 86,400,000 ms, which is 24 hours.
				// createLoadIntent passes 0, so its loads are never judged stale.
				long maxAgeMillisecs = intent.getLongExtra("com.alsario.dev41191.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				if (filename == null ||
						"".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Load the playlist at filename.
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Cancellation is checked after the load returns. A cancel that arrived during the
				// load replaces FRESH or STALE with CANCELLED_LOADING, and the loaded playlist is
				// discarded.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
				{
					// Update our status.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					// Abort.
					return;
				}
				
				if (playlist != null)
				{
				    // Broadcast a message indicating that the
				    // the playlist has been successfully loaded.
					if (playlist != null)
					{
						// The current playlist is replaced only on this success path.
						Intent intentLoaded = new Intent();
						intentLoaded.setAction(
								getPrefix() + "broadcast.PLAYLIST_LOADED");
						intentLoaded.addCategory(
								Intent.CATEGORY_DEFAULT);
						// Note the current playlist.
						Audioplayer_1592479312_b8eefa7217_PlaylistManager.currentPlaylist = playlist;
						intentLoaded.putExtra("com.alsario.dev41191.PlaylistManager.extra.FILENAME", 
								filename);
						intentLoaded.putExtra("com.alsario.dev41191.PlaylistManager.extra.PLAYLIST_ID", 
								playlist.id);
					    broadcastManager.sendBroadcast(intentLoaded);
					}
					// Return.
					return;
				}

			    // Broadcast a message indicating that the
			    // the playlist was not successfully loaded.
				Intent intentNotLoaded = new Intent();
				intentNotLoaded.setAction(
						getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				intentNotLoaded.addCategory(
						Intent.CATEGORY_DEFAULT);
				// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
				// ERROR_LOADING.
				intentNotLoaded.putExtra("com.alsario.dev41191.PlaylistManager.extra.STATUS", 
						status.name());
				intentNotLoaded.putExtra("com.alsario.dev41191.PlaylistManager.extra.FILENAME", 
						filename);
			    broadcastManager.sendBroadcast(intentNotLoaded);
			    
			    // Return.
				return;
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// We assume that the current playlist is the one to expand.
				
				// Update our status.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Get the current playlist.
				Playlist playlist = null;
				Playlist currentPlaylist = 
					Audioplayer_1592479312_b8eefa7217_PlaylistManager.currentPlaylist;
				String filename = null;
				String currentPlaylistId = null;
				if (currentPlaylist != null)
				{
					currentPlaylistId = currentPlaylist.id;
					
					// Get the resource IDs to the string arrays that hold 
					// the files, titles, description, and track types of the 
					// tracks to populate the playlist with.
					int filesResId = intent.getIntExtra("com.alsario.dev41191.PlaylistManager.extra.FILES_RES_ID", 
							0);
					int titlesResId = intent.getIntExtra("com.alsario.dev41191.PlaylistManager.extra.TITLES_RES_ID", 
							0);
					int descriptionsResId = intent.getIntExtra("com.alsario.dev41191.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
							0);
					int trackTypesResId = intent.getIntExtra("com.alsario.dev41191.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
							0);
					filename = intent.getStringExtra("com.alsario.dev41191.PlaylistManager.extra.FILENAME");
					
					// A null filename passes this test, because "".equals(null) is false.
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra("com.alsario.dev41191.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
							false);

					// If we've been cancelled.
					if (cancelled)
					{
						// Update our status.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						// Abort.
						return;
					}
					else if (currentPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field so onStartCommand and onDestroy can cancel it.
							expander = new Playlist.PlaylistExpander(
								currentPlaylist.id,
								currentPlaylist.title);
							if (expander != null)
							{
								// Get the string arrays holding the files, titles, 
								// descriptions and track types out of 
								// the application resources.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Expand the playlist with this data.
								expander.author = currentPlaylist.author;
								expander.artwork = currentPlaylist.artwork;
								expander.description = currentPlaylist.description;
								expander.version = currentPlaylist.version;
								playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}

					if (expander != null && 
							expander.isCancelled())
					{
						// Update our status.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						// Abort.
						return;
					}
					
					// If the playlist was successfully expanded.
					if (playlist != null)
					{
						// Update our status.
						setStatus(PlaylistStatus.EXPANDED);
						// Notify the AudioService.
						AudioService.onPlaylistExpanded(playlist);
						
					    // Broadcast a message indicating that the
					    // the playlist has been successfully expanded.
						if (playlist != null)
						{
							// The expanded playlist becomes current before any save, so a later
							// ACTION_SAVE writes the expanded version.
							Intent intentExpanded = new Intent();
							intentExpanded.setAction(
									getPrefix() + "broadcast.PLAYLIST_EXPANDED");
							intentExpanded.addCategory(
									Intent.CATEGORY_DEFAULT);
							// Note the current playlist.
							Audioplayer_1592479312_b8eefa7217_PlaylistManager.currentPlaylist = playlist;
							intentExpanded.putExtra("com.alsario.dev41191.PlaylistManager.extra.PLAYLIST_ID", 
									playlist.id);
						    broadcastManager.sendBroadcast(intentExpanded);
						}
						
						// If the caller has requested that we save the
						// playlist after it has been successfully expanded.
						if (saveAfterExpanding)
						{
							// Save the expanded playlist.
							savePlaylist(playlist, filename);
						}
						// Return.
						return;
					}

					// Update our status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Broadcast the status.
					broadcastError(null, currentPlaylistId);
				}
				else
				{
					// Update our status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Broadcast the status.
					broadcastError(null, null);
				}
				// Return.
				return;
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Update our status.
				setStatus(PlaylistStatus.SAVING);

				// Get the current playlist.
				Playlist playlist = 
					Audioplayer_1592479312_b8eefa7217_PlaylistManager.currentPlaylist;
				// Get the filename from the Intent.
				String filename = 
						intent.getStringExtra("com.alsario.dev41191.PlaylistManager.extra.FILENAME");
				// Save the playlist to the specified filename.
				savePlaylist(playlist, filename);
				// A null current playlist, or a missing filename, ends in ERROR_SAVING.
				return;
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
				return;
			}				
		}
	}

	@Override
	public int onStartCommand(Intent intent, 
			int flags, 
			int startId)
	{
		// onStartCommand runs before the intent is queued, so a cancel takes effect while a queued
		// load is still running. stopSelf ends the service, and requests still waiting in the
		// queue are dropped.
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction()))
		{
			// Signal any loads or expansions to terminate.
			cancelled = true;
			
			// Terminate any currently executing load or expansion.
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			
			// Now that we've done all we can, terminate 
			// this IntentService.
			this.stopSelf();
		}
		// This must still be called so IntentService queues the intent. The ACTION_CANCEL branch
		// in onHandleIntent then just returns.
		return super.onStartCommand(intent, 
				flags,
				startId);
	}
}
