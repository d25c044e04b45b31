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

/**
 * Loads serialized playlist files and expands the playlists they contain.
 * Also, saves serialized playlists and broadcasts intents to indicate when
 * operations have taken place.
 *
 * To cancel long-running tasks, send a CANCEL intent to the service;
 * onDestroy() also cancels running tasks.
 *
 * Intents are sent via LocalBroadcastManager (since this service is for the
 * local app). Broadcast intents carry the status, the filename and/or the
 * playlist id.
 *
 * Intents:
 *
 * Broadcast intents (events) received by all subscribing broadcast receivers:
 * com.dj.hotdisco.Audio530813.PlaylistManager.broadcast.PLAYLIST_LOADED
 * com.dj.hotdisco.Audio530813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
 * com.dj.hotdisco.Audio530813.PlaylistManager.broadcast.PLAYLIST_EXPANDED
 * com.dj.hotdisco.Audio530813.PlaylistManager.broadcast.PLAYLIST_SAVED
 * com.dj.hotdisco.Audio530813.PlaylistManager.broadcast.ERROR
 *
 * Intent actions (commands) received by the service:
 * com.dj.hotdisco.Audio530813.PlaylistManager.action.LOAD
 * com.dj.hotdisco.Audio530813.PlaylistManager.action.SAVE
 * com.dj.hotdisco.Audio530813.PlaylistManager.action.EXPAND
 * com.dj.hotdisco.Audio530813.PlaylistManager.action.CANCEL
 */

public class Audio530813_PlaylistManager extends IntentService {

    // Latest status of the service.
    // Also used in broadcasts so receivers can take appropriate actions.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // References to the playlist store and expander - they allow the
    // service to cancel long-running stores and expands.
    // These long-running operations are run in the worker thread.
    private volatile Playlist.PlaylistStore    store;
    /**
     * These fields are volatile because the worker thread assigns them and the main thread reads
     * them in onStartCommand() and onDestroy().
     */
    private volatile Playlist.PlaylistExpander expander;

    // Broadcasts events within the app...
    private LocalBroadcastManager broadcaster;

    /**
     * Set only by a CANCEL intent and never cleared in this instance, so every later LOAD or
     * EXPAND handled by the same instance reports a cancellation.
     */
    private volatile boolean cancelled;

    // This is the currently loaded playlist, set by onHandleIntent(), which
    // is presumed to be running on a background worker thread.
    private static Playlist currentPlaylist;

    public Audio530813_PlaylistManager() {
        super("Audio530813_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.dj.hotdisco.Audio530813.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }


    //------------------------------------------------------------------
    // Helper static methods for clients
    //------------------------------------------------------------------

    // Get the last status stored in shared preferences by the service.
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        String name = "com.dj.hotdisco.Audio530813.PlaylistManager";
        // This is the same file that setStatus writes.
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        if ((null != prefs) && prefs.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            ret = PlaylistStatus
                    .valueOf(prefs.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }

        return ret;
    }

    // Helper method to create intents for LOAD operations.
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(
                Audio530813_PlaylistManager.getActionPrefix() + "action.LOAD",
                null, context, Audio530813_PlaylistManager.class);
        intent.putExtra("com.dj.hotdisco.PlaylistManager.extra.FILENAME", filename);

        // A max age of 0 loads any cached playlist, no matter how old it is.
        intent.putExtra("com.dj.hotdisco.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // Returns true if the stored status says an EXPAND operation is running.
    static boolean isExpanding(ContextWrapper context)
    { return (getStatus(context) == PlaylistStatus.EXPANDING);    }

    // Returns true if the stored status says a LOAD or EXPAND operation is running.
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus s = getStatus(context);
        // EXPANDING counts as loading because EXPAND reads resources and replaces the current
        // playlist.
        return ((s == PlaylistStatus.LOADING) ||
                (s == PlaylistStatus.EXPANDING));
    }

    // Returns true if the stored status says a SAVE or EXPAND operation is running.
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus s = getStatus(context);
        // EXPANDING counts as saving because an expand may finish with a save.
        return ((s == PlaylistStatus.SAVING) ||
                (s == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running store operation, unless a save is in progress.
        if (status != PlaylistStatus.SAVING) {
            if ((null != store) &&
                    (store.isPending() || store.isRunning()))
                store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        if ((null != expander) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    // This service is a queued intent service: each intent it is given is
    // dispatched to onHandleIntent for processing.
    //
    // The service responds to intent actions (commands) sent to it by apps
    // and notifies interested parties when operations have been completed,
    // using broadcast intents that carry the results/status of the operations.
    //
    // Refer to the list of intent actions and intent types at the
    // top of this file.
    @Override
    protected void onHandleIntent(Intent workIntent) {

        if (null == workIntent) return;

        final String LOAD_ACTION = Audio530813_PlaylistManager.getActionPrefix() + "action.LOAD";
        final String PLAYLIST_LOADED_BROADCAST_ACTION = Audio530813_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
        final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = Audio530813_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

        final String EXPAND_ACTION = Audio530813_PlaylistManager.getActionPrefix() + "action.EXPAND";
        final String PLAYLIST_EXPANDED_BROADCAST_ACTION = Audio530813_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

        final String SAVE_ACTION  = Audio530813_PlaylistManager.getActionPrefix() + "action.SAVE";

        final String CANCEL_ACTION = Audio530813_PlaylistManager.getActionPrefix() + "action.CANCEL";

        final String intentAction = workIntent.getAction();

        if (LOAD_ACTION.equals(intentAction)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = workIntent.getStringExtra("com.dj.hotdisco.PlaylistManager.extra.FILENAME");
            // Default max age: one day.
            long maxAgeMillis = workIntent.getLongExtra("com.dj.hotdisco.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

            // With a null filename, the error broadcast carries no FILENAME extra.
            if ((null == filename) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist p = loadPlaylist(filename, maxAgeMillis);

            // The result is dropped when a CANCEL arrived, or when the latest store or expander
            // was cancelled, even if a playlist was read.
            if (!cancelled &&
                    // Most recent store is not cancelled.
                    (((null == store) || !store.isCancelled()) &&
                            // Most recent expand is not cancelled.
                            ((null == expander) || !expander.isCancelled()))) {

                if (null != p) {
                    // Broadcast a result bundled with the intents.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced only by a successful, uncancelled load.
                    currentPlaylist = p;  // necessary for any following EXPAND
                    broadcastIntent.putExtra("com.dj.hotdisco.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.dj.hotdisco.PlaylistManager.extra.PLAYLIST_ID", p.id);
                    broadcaster
                            .sendBroadcast(broadcastIntent);
                } else // not loaded, caller can inspect the status and take appropriate action
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS is whatever loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra("com.dj.hotdisco.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.dj.hotdisco.PlaylistManager.extra.FILENAME", filename);
                    broadcaster
                            .sendBroadcast(broadcastIntent);
                }

            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        } else if (EXPAND_ACTION.equals(intentAction)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist p = currentPlaylist;
            Playlist expandedPlaylist = null;
            if (null != p) {
                String playlistId = p.id;

                // Callers must supply all four ids. 0 is not a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                int filesId = workIntent.getIntExtra(
                        "com.dj.hotdisco.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesId = workIntent.getIntExtra(
                        "com.dj.hotdisco.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsId = workIntent.getIntExtra(
                        "com.dj.hotdisco.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesId = workIntent.getIntExtra(
                        "com.dj.hotdisco.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = workIntent
                        .getStringExtra("com.dj.hotdisco.PlaylistManager.extra.FILENAME");
                // A null FILENAME passes this test. savePlaylist then rejects it and broadcasts
                // ERROR_SAVING.
                boolean saveAfterExpanding = ((!"".equals(filename)) &&
                        workIntent
                                .getBooleanExtra(
                                        "com.dj.hotdisco.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false));

                // CANCEL OPERATION: report it once and stop here.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else {
                    Resources res = this.getResources();

                    if (null != p) {
                        if (null != res) {
                            // The field is assigned before expand() runs so that onStartCommand()
                            // or onDestroy() can cancel it midway.
                            expander = new Playlist.PlaylistExpander(
                                            p.id, p.name);

                            if (null != expander) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res
                                        .getStringArray(titlesId);
                                String[] descriptions = res
                                        .getStringArray(descriptionsId);
                                String[] trackTypes = res
                                        .getStringArray(trackTypesId);
                                expander.title = p.title;
                                expander.genre = p.genre;
                                expander.description = p.description;
                                expander.version = p.version;
                                expander.ownerClassName = p.ownerClassName;
                                expandedPlaylist = expander
                                        .expand(files, titles,
                                                descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                }

                // CANCEL OPERATION
                if ((null != expander) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                } else if (null != expandedPlaylist) {
                    // Broadcast a result bundled with the intents.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the broadcast.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Later SAVE intents write this expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(
                            "com.dj.hotdisco.PlaylistManager.extra.PLAYLIST_ID",
                            expandedPlaylist.id);
                    broadcaster
                            .sendBroadcast(broadcastIntent);

                    // Save the expanded playlist if the intent asked for it.
                    if (saveAfterExpanding) {
                        // Saving runs after the EXPANDED broadcast. Status then moves on to SAVING
                        // and then SAVED or ERROR_SAVING, with its own broadcast.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (SAVE_ACTION.equals(intentAction)) {
            setStatus(PlaylistStatus.SAVING);

            // With no successful LOAD or EXPAND, p is null and the result is ERROR_SAVING.
            Playlist p = currentPlaylist;
            String filename = workIntent
                    .getStringExtra("com.dj.hotdisco.PlaylistManager.extra.FILENAME");

            savePlaylist(p, filename);
        } else if (CANCEL_ACTION.equals(intentAction)) {
            // Cancelling is handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId) {

        if (null != intent)
        {
            // CANCEL is acted on here because onStartCommand runs on the main thread straight
            // away, while onHandleIntent may still be busy with an earlier queued intent.
            if ((Audio530813_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
            {
                cancelled = true;
                // Cancel the store if it's running, any type of store operation...
                if (null != store)
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                // Cancel the expander if it's running, any type of expander operation...
                if (null != expander)
                    expander.cancel();
                stopSelf();
            }
        }

        // The CANCEL intent is still queued, so onHandleIntent later receives it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    // Sets the status in the internal member variable as well as
    // shared preferences. The internal member variable gives code running
    // in the worker thread the most current value.
    private void setStatus(PlaylistStatus s)
    {
        // IMPORTANT: set the internal variable for access from the worker thread!!!
        status = s;
        // commit() writes synchronously, so a client that calls getStatus() after a broadcast sees
        // this value.
        SharedPreferences prefs = this.getSharedPreferences(
                "com.dj.hotdisco.Audio530813.PlaylistManager",
                Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor ed = prefs.edit();

            if (null != ed) {
                ed.putString("STATUS", s.name());
                ed.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        final String PLAYLIST_ERROR_BROADCAST_ACTION =
                Audio530813_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(PLAYLIST_ERROR_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // This is the status from the most recent setStatus call, so callers set it before
        // broadcasting.
        broadcastIntent.putExtra("com.dj.hotdisco.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) {
            broadcastIntent.putExtra("com.dj.hotdisco.PlaylistManager.extra.FILENAME", filename);
        }

        if (null != playlistId) {
            broadcastIntent.putExtra("com.dj.hotdisco.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster
                .sendBroadcast(broadcastIntent);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A fresh store replaces the field on each load, so a cancel always targets the running
        // read.
        store = new Playlist.PlaylistStore();
        Playlist p = null;

        // LOAD OPERATION
        if (null != store) {
            try {
                // The time is taken before reading, so a slow read does not add to the age.
                long now = System.currentTimeMillis();
                store.read(this, filename);

                if (store.isCancelled())
                    return p;
                if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return p;
                }

                // Example: with a max age of 86400000, a file stamped 90000000 ms ago is STALE. A
                // timestamp in the future gives a negative age, which is also STALE.
                long age = now - store.timestamp;
                // A max age of 0 or less means any age is accepted.
                if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                p = store.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(p);
                return p;
            } catch (FileNotFoundException fnfx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Reached only after an exception, with p still null.
        return p;
    }

    private void savePlaylist(Playlist p, String filename)
    {
        // A null or empty filename, or no playlist, goes straight to ERROR_SAVING.
        if ((null != p) && (null != filename) && !"".equals(filename))
        {
            // Set here too because the EXPAND path calls this method while the status is EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(p);

            // SAVE OPERATION
            if (null == store) {
                return;
            }
            try {
                store.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio530813_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(
                        "com.dj.hotdisco.PlaylistManager.extra.FILENAME", filename);
                broadcaster
                        .sendBroadcast(broadcastIntent);
                // Returning here skips the error report below, which every failed or rejected save
                // reaches.
                return;
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
