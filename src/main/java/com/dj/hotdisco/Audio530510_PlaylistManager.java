/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Progress is kept in a status field and also
 * persisted under "STATUS" in private SharedPreferences, so the static helpers can read it from
 * any Context. The active playlist lives in a static field shared with callers and updated by this
 * service. CANCEL is handled in onStartCommand on the main thread, so it can reach a store or
 * expander that the worker is still using.
 */
package com.dj.hotdisco;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio530510_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread assigns these and the main thread reads them in
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	/**
	 * Broadcasts read the status name from this field, so it must be set before an error or
	 * not-loaded broadcast is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so the playlist outlives any single service instance; LOAD and EXPAND replace it on
	 * the worker thread.
	 */
	private static Playlist currentPlaylist;

	public Audio530510_PlaylistManager() {
		super("Audio530510_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.dj.hotdisco.Audio530510.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when the key is absent; PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.dj.hotdisco.Audio530510.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist; a LOAD intent without this extra
	 * gets a default of 86400000 ms.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.dj.hotdisco.Audio530510.PlaylistManager.action.LOAD", null, context,
                                 Audio530510_PlaylistManager.class);
		intent.putExtra("com.dj.hotdisco.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.dj.hotdisco.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A load in progress is marked cancelled, but one running while the status is SAVING is left
	 * alone.
	 */
	@Override
	public void onDestroy() {
		Playlist.PlaylistStore store;
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			store = playlistStore;
			if (store.isPending() || store.isRunning()) {
				playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}

		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * CANCEL is acted on here, before queuing, so it takes effect while onHandleIntent is still
	 * busy with an earlier intent. The intent is still queued, and its branch in onHandleIntent
	 * does nothing. The cancelled flag is not cleared anywhere in this class, so later LOAD and
	 * EXPAND intents in the same instance report cancellation.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dj.hotdisco.Audio530510.PlaylistManager.action.CANCEL".equals(action)) {
				// cancel a playlist save or expand operation
				this.cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if ("com.dj.hotdisco.Audio530510.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			// load a saved playlist and broadcast the result
			final String filename = intent.getStringExtra("com.dj.hotdisco.PlaylistManager.extra.FILENAME");
			final long maxAgeMillisecs = intent.getLongExtra("com.dj.hotdisco.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				Playlist p = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before the null result, so a cancelled load sends an
				// ERROR broadcast with CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
				if (this.cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if (p == null) {
					// p may be null because of an error, or because the playlist has expired
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dj.hotdisco.Audio530510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell these cases apart.
					broadcastIntent.putExtra("com.dj.hotdisco.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.dj.hotdisco.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				}
				if (p != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dj.hotdisco.Audio530510.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending so that a receiver calling getCurrentPlaylist sees the
					// new playlist.
					currentPlaylist = p;
					broadcastIntent.putExtra("com.dj.hotdisco.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.dj.hotdisco.PlaylistManager.extra.PLAYLIST_ID", p.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				return;
			}
		}
		else if ("com.dj.hotdisco.Audio530510.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// expand the current playlist from the given resource arrays and broadcast the result
			Playlist p = null;
			Playlist playlist = currentPlaylist;
			if (playlist != null) {
				final String id = playlist.id;
				// Each id must name a string array resource; getStringArray throws
				// Resources.NotFoundException otherwise, including for the default 0.
				final int filesResId = intent.getIntExtra("com.dj.hotdisco.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.dj.hotdisco.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.dj.hotdisco.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.dj.hotdisco.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.dj.hotdisco.PlaylistManager.extra.FILENAME");
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				final boolean willSave = (!"".equals(filename) &&
					intent.getBooleanExtra("com.dj.hotdisco.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander takes the id and name here; the other metadata is copied
						// onto its fields before expand runs.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypesStr = res.getStringArray(trackTypesResId);
							playlistExpander.title = playlist.title;
							playlistExpander.author = playlist.author;
							playlistExpander.description = playlist.description;
							playlistExpander.genre = playlist.genre;
							playlistExpander.ownerClassName = playlist.ownerClassName;
							p = playlistExpander.expand(files, titles, descriptions, trackTypesStr).build();
						}
					}
				}

				// Cancellation is checked first, so an expanded playlist is not published if the
				// expander was cancelled.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told and the broadcast goes out before the optional save, so
					// listeners do not wait for the file write.
					AudioService.onPlaylistExpanded(p);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dj.hotdisco.Audio530510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = p;
					broadcastIntent.putExtra("com.dj.hotdisco.PlaylistManager.extra.PLAYLIST_ID", p.id);
					broadcaster.sendBroadcast(broadcastIntent);

					if (willSave)
						savePlaylist(p, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
				return;
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
		}
		else if ("com.dj.hotdisco.Audio530510.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist sets SAVING again itself, and reports ERROR_SAVING when there is no
			// current playlist or no file name.
			setStatus(PlaylistStatus.SAVING);
			// save the current playlist
			final String filename = intent.getStringExtra("com.dj.hotdisco.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		}
		else if ("com.dj.hotdisco.Audio530510.PlaylistManager.action.CANCEL".equals(action)) {
		}
	}

	/**
	 * Keeps the store in the field so CANCEL can reach it. When the read is cancelled it returns
	 * null with the status unchanged. A failed read gives ERROR_LOADING, an out-of-range age gives
	 * STALE, and success gives FRESH.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillisecs) {
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore == null)
			return null;
		try {
			long currentTime = System.currentTimeMillis();
			playlistStore.read(this, filename);
			if (playlistStore.isCancelled())
				return null;
			else if (playlistStore.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			long timeDiff = currentTime - playlistStore.timestamp;
			// Example: with a max age of 86400000 ms, a timestamp 90000000 ms old is STALE, and so
			// is a timestamp in the future (negative difference). A max age of 0 or less skips the
			// check.
			if (maxAgeMillisecs > 0 && (timeDiff < 0 || timeDiff > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			Playlist playlist = playlistStore.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is notified on the worker thread; the caller stores the result in
			// currentPlaylist afterwards.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistStore(playlist);
		if (playlistStore == null)
			return;
		try {
			playlistStore.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.dj.hotdisco.Audio530510.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.dj.hotdisco.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(broadcastIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status extra comes from the field, so every caller sets the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dj.hotdisco.Audio530510.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dj.hotdisco.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.dj.hotdisco.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.dj.hotdisco.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.dj.hotdisco.Audio530510.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made after this returns already
				// sees the new value.
				prefsEditor.commit();
			}
		}
	}
}
