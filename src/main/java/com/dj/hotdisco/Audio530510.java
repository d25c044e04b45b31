/*
 * Shows an audio playlist in a RecyclerView with player controls, and drives a bound AudioService
 * for playback and an AudioCacheService for downloads, through start intents and direct calls.
 * onCreate builds the playlist at once from resource arrays, or asks Audio530510_PlaylistManager
 * to load or expand it. The manager answers with local broadcasts, which PlaylistManagerReceiver
 * turns into a new adapter and a playlist handed to the service. onStart binds the audio service
 * and registers three local receivers, and onStop undoes both; AudioServiceReceiver keeps the
 * title, seek bar, play/pause buttons and a blinking time display in step with the player.
 * Long-pressing a track can set it as a ringtone (after settings and storage permission steps),
 * share it, or open a track info dialog filled by background tasks. Shuffle and repeat modes
 * persist in shared preferences and are pushed to both the local playlist and the service's
 * playlist.
 */
package com.dj.hotdisco;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * PlaylistAdapter receives this activity three times in its constructor, so item clicks and
 * context menu creation for rows come back here, while onClick handles the control buttons found
 * in onCreate.
 */
public class Audio530510 extends AndromoActivity
		implements View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener {

	/**
	 * -1 marks the label resource as not yet resolved; onCreate fills it once from AppLabels, and
	 * the share actions use it for the fallback "listening to" text.
	 */
	int defaultLabelRes = -1;
	/**
	 * These five flags gate the share toolbar action and the four long-press menu entries; they
	 * start true and hold that value throughout this class.
	 */
	private boolean shareActionEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Last text put into the title view; it is saved across recreation and compared with
	 * R.string.no_track to tell whether a real title is showing.
	 */
	private String statusText;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The visibility the next blink tick applies to the current time view; each tick flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * A non-null receiver means it is registered with the local broadcast manager; onStart creates
	 * and registers each one, and onStop unregisters and clears it.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True only for a fresh launch that did not come from the notification; cleared once the first
	 * auto play is attempted, so a configuration change does not start playback again.
	 */
	private boolean autoPlayPending;
	/**
	 * Whether the playlist is built through the PlaylistManager (load, expand, save) instead of
	 * straight from resource arrays; saved across recreation and checked in onStop and onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the activity is being kept across a configuration change and reset in onPause.
	 */
	private boolean configRetained;
	/**
	 * Records that the refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu applies it once the item is found.
	 */
	private boolean refreshPending;
	/**
	 * Whether the refresh menu item stays in the toolbar menu; true only for expandable playlists.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshItem;
	/**
	 * Root of the track info dialog's layout, set in onCreateDialog(2) and read by onPrepareDialog
	 * and onSaveInstanceState to fill sections and read the scroll offset.
	 */
	private View trackInfoView;
	private int toolbarColor;
	/**
	 * accentColor tints play, pause, previous, next, the title and both time labels; dimColor
	 * tints shuffle and repeat while they are off.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int dimColor = 0xDFFFFFFF;
	/**
	 * Content and state of the track info dialog (id 2); every field is written to the saved state
	 * bundle and read back in onCreate so the dialog survives recreation.
	 */
	boolean trackInfoShowing;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private static boolean defaultFlag = true;
	/**
	 * The running metadata task, cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	PendingTask trackInfoTask;
	/**
	 * The item whose track info is being fetched; onPrepareDialog(3) reads it to start the fetch,
	 * and a non-null value after restore means a fetch was still in progress.
	 */
	AudioItem pendingItem;
	/**
	 * Ringtone request kept while the settings screen or permission prompt is open: type 1
	 * ringtone, 2 notification sound, 3 alarm sound, and the track index; -1 in both means nothing
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Uri of a live stream whose status page could not be read, so later lookups go straight to
	 * the plain dialog; volatile makes a write from another thread visible to the main thread.
	 */
	volatile String lastBadHtml;
	private PlaylistSyncTask syncTask;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheRefreshTask cacheTask;
	/**
	 * Player type read from PodcastPreferences in each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * A single Toast is reused so a new mode message replaces the one on screen instead of queuing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * serviceBound is set by the connection callback and serviceBinding from bindService until
	 * onStop; checking both keeps onStart from binding twice and lets onStop unbind a bind that
	 * has not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra; -1 means no specific track, and
	 * it wins over autoPlayPending when the service connects.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that created the
	 * activity and can change dialogs and views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * The service hands itself over through ServiceBinder.serviceReference; controls are refreshed
	 * before playlists are exchanged so they reflect the bound service.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName cn, IBinder service) {
			// The binder carries the service instance; the result may be null, which the later
			// checks and refreshControls allow for.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Controls are refreshed before the playlist exchange so the seek bar and title
			// already reflect the service's state.
			Audio530510.this.refreshControls();

			// A service paused on this playlist gets the blinking time display back, since onStop
			// stopped the blink.
			if (audioService != null && Audio530510.this.isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				Audio530510.this.startBlink();
			}

			// Three outcomes: the service holds a non-empty playlist with our id, so its instance
			// (with current track and state) replaces ours; it holds a different non-empty
			// playlist, which is left alone; or it holds none, so ours is handed over.
			if (playlist != null && audioService != null) {
				Playlist pl = audioService.getPlaylist();
				if (pl != null && pl.size() != 0) {
					if (playlist.hasSameId(pl)) {
						// same playlist, so retrieve
						// current track and other state
						playlist = pl;
						// Clears any pending seek position and the resume-on-load flag on the
						// service after adopting its playlist.
						audioService.pendingSeek = 0;
						audioService.setResumeOnLoad(false);
						// update our playlist
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(pl);
						}
					}
				} else {
					// service has no playlist, so send it our playlist
					audioService.setPlaylist(playlist);
					audioService.pendingSeek = 0;
					audioService.setResumeOnLoad(false);
				}
				// An explicit track from the intent wins over the generic auto play; both flags
				// are cleared so a later reconnect does not start playback again. Example:
				// launched with AutoPlayTrack 4 plays track 4, otherwise a fresh launch plays
				// track 0.
				if (autoPlayTrack >= 0) {
					Audio530510.this.playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					Audio530510.this.playTrack(0);
					autoPlayPending = false;
				}
			}
			// Shuffle and repeat icons are drawn from the saved modes once the service is known.
			Audio530510.this.updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName cn) {
			// Only the bound flag is cleared; serviceBinding stays as it was so onStop still
			// unbinds the connection.
			serviceBound = false;
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// The service first switches to the shared cache file, then merges this activity's own
			// cache file into it.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio530510_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// A disconnected cache service also drops the cache refresh task reference.
			cacheTask = null;
		}
	};

	/**
	 * Each tick alternates the current time view between visible and invisible; the period is set
	 * inside BlinkTimer. stopBlink restores visibility after the last tick.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// blink the current time
			if (Audio530510.this.currentTimeView != null) {
				if (Audio530510.this.blinkVisible) {
					Audio530510.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio530510.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio530510.this.blinkVisible = !Audio530510.this.blinkVisible;
			}
		}
	});

	/**
	 * Runs every second while the service plays: it copies the player position into the seek bar
	 * and time label, and re-posts itself only while isPlaying is true, so pausing or stopping
	 * ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					// position is unknown
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService == null) {
				return;
			}
			// If they just hit play without choosing a specific
			// song to start on, then we will start on the current
			// song. If there are no songs in the playlist, the
			// service will do nothing.
			audioService.setPlaylist(playlist);
			audioService.pendingSeek = 0;
			int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.dj.hotdisco.extra.TRACK_INDEX", trackIndex);
			startIntent.putExtra("com.dj.hotdisco.extra.PLAYER_TYPE", 0);
			this.startService(startIntent);
			getEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.pause) {
			if (audioService == null) {
				return;
			}
			// tell service to pause
			Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			this.startService(pauseIntent);
		} else if (id == R.id.stop) {
			if (audioService == null) {
				return;
			}
			// tell service to stop
			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			this.startService(stopIntent);
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				// tell service to skip to previous track
				Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				this.startService(previousIntent);
			} else if (playlist != null) {
				// move to previous track without playing
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				// tell service to skip to next track
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				this.startService(nextIntent);
			} else if (playlist != null) {
				// move to next track without playing
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// shuffle is simple on/off, not cycling
			Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// repeat cycles from off to repeat single to repeat all
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			// Example: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS back to OFF,
			// each with its toast.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	// clicking the item plays the track
	@Override
	public final void onItemClick(int index) {
		// Negative indexes, such as a row with no adapter position, are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	// pressing and holding the item opens a context menu
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Each entry's group id encodes the action and its item id carries the track index, which
		// onContextItemSelected decodes: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share,
		// 6 track info. Example: long-pressing row 5 gives every entry item id 5. Nothing is added
		// for an invalid index or a missing playlist.
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					// Only a track that exists gets its title as header and the track info entry;
					// otherwise a generic header is shown.
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (Audio530510.this.ringtoneMenuEnabled) {
					// ringtones require Telephony
					if (hasTelephony()) {
						menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (Audio530510.this.notificationMenuEnabled) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (Audio530510.this.alarmMenuEnabled) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (Audio530510.this.shareMenuEnabled) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// The item is stored before showDialog(3) because onPrepareDialog for the progress dialog
		// reads pendingItem to start the fetch.
		if (groupId == 6) {
			// show track info
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLive();
					// start getting the track info
					Audio530510.this.pendingItem = audioItem;
					Audio530510.this.showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1: {
				// set ringtone
				if (Audio530510.this.ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						// need to check permissions
						requestPermissionThenSet(1, itemId);
					} else {
						requestWriteSettingsThenSet(1, itemId);
					}
					return true;
				}
				break;
			}
			case 2: {
				// set notification sound
				if (Audio530510.this.notificationMenuEnabled) {
					if (canWriteSettings()) {
						// need to check permissions
						requestPermissionThenSet(2, itemId);
					} else {
						requestWriteSettingsThenSet(2, itemId);
					}
					return true;
				}
				break;
			}
			case 3: {
				// set alarm sound
				if (Audio530510.this.alarmMenuEnabled) {
					if (canWriteSettings()) {
						// need to check permissions
						requestPermissionThenSet(3, itemId);
					} else {
						requestWriteSettingsThenSet(3, itemId);
					}
					return true;
				}
				break;
			}
			// Share text comes from describeItem; the intent is sent only when an item was found,
			// otherwise a toast explains why.
			case 4: {
				if (Audio530510.this.shareMenuEnabled) {
					// share this track
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null) {
							String status = Audio530510.this.describeItem(audioItem);
							if (status.length() == 0) {
								status = Audio530510.this.getString(
										R.string.listening_to,
										AppLabels.getLabel(Audio530510.this, Audio530510.this.defaultLabelRes));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, status);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			}
			// Group 11 caches a track and then plays it: the PLAY intent is wrapped in a
			// PendingIntent, together with a nested PendingIntent that loads the saved playlist
			// file, so the service can rebuild the list before playing. Live streams and items
			// that cannot be cached are skipped.
			case 11: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					boolean canCache = audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive();
					if (canCache) {
						// build intent that plays the track once it is cached
						int requestCode = IdGenerator.nextId();
						Playlist pl = this.playlist;
						String title = audioItem.title;
						Intent cacheQueueIntent = new Intent("com.dj.hotdisco.audio.action.PLAY", null, this, AudioService.class);
						cacheQueueIntent.putExtra("com.dj.hotdisco.extra.TRACK_INDEX", itemId);
						cacheQueueIntent.putExtra("com.dj.hotdisco.extra.PLAYER_TYPE", 0);
						if (pl != null) {
							cacheQueueIntent.putExtra("com.dj.hotdisco.extra.PLAYLIST_ID", pl.id);
						}
						cacheQueueIntent.putExtra("com.dj.hotdisco.extra.PLAYLIST_MANAGER_PREFIX",
								Audio530510_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							cacheQueueIntent.putExtra("com.dj.hotdisco.extra.TITLE", title);
						}
						// intent that loads the playlist
						Intent loadIntent = Audio530510_PlaylistManager.createLoadIntent(this, "Audio530510_" + "playlist.json");
						int code = IdGenerator.nextId();
						PendingIntent loadPendingIntent = PendingIntent.getService(this, code, loadIntent, 0);
						// attach the load intent to the cache queue intent
						cacheQueueIntent.putExtra("com.dj.hotdisco.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
						// convert to a pending intent in order to give
						// the intent to the cache service
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, cacheQueueIntent, 0);
						// A missing PendingIntent is reported with a toast and the item still
						// counts as handled.
						if (pendingIntent == null) {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG)
									.show();
							return true;
						}
						// hand the pending intent to the cache service
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
						} else {
							// if the service is not available, start it
							Intent cacheIntent = new Intent(
									"com.dj.hotdisco.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.dj.hotdisco.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.dj.hotdisco.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.dj.hotdisco.extra.AUTOPLAY_INTENT", pendingIntent);
							this.startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;
			}
			// Group 12 downloads a cacheable, non-live track without playing it: a synchronous
			// call when the service is bound, otherwise a DOWNLOAD intent with AUTOPLAY false.
			case 12: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					boolean canCache = audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive();
					if (canCache) {
						String uri = audioItem.uri;
						if (cacheService != null) {
							// call synchronous method of the service if it is available
							cacheService.downloadFile(uri);
							return true;
						}
						// if the service is not available, start it
						Intent cacheIntent = new Intent(
								"com.dj.hotdisco.AudioCache.action.DOWNLOAD",
								null,
								this.getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra("com.dj.hotdisco.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.dj.hotdisco.extra.AUTOPLAY", false);
						this.startService(cacheIntent);
						return true;
					}
				}
				break;
			}
			// Group 13 cancels a download only through a bound cache service.
			case 13: {
				if (this.playlist != null && cacheService != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			}
			// Groups 14 and 15 both play the selected track.
			case 14:
			case 15: {
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			// Groups 16 and 17 pause or stop only when the selected row is the current track of
			// the playlist the service holds.
			case 16: {
				if (audioService != null && this.playlist != null
						&& playlist.hasSameId(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					audioService.pendingSeek = 0;
					audioService.setResumeOnLoad(false);
					// tell service to pause
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					this.startService(pauseIntent);
					return true;
				}
				break;
			}
			case 17: {
				if (audioService != null && this.playlist != null
						&& playlist.hasSameId(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					audioService.pendingSeek = 0;
					audioService.setResumeOnLoad(false);
					// tell service to stop
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(stopIntent);
					return true;
				}
				break;
			}
			// Group 18 rewinds a track: for the current track of the service's playlist it seeks
			// the player to 0 and zeroes the stored progress; for any other track it only zeroes
			// the stored progress, which needs the cache service.
			case 18: {
				if (audioService != null && this.playlist != null) {
					boolean notifyChanged = false;
					if (playlist.hasSameId(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						// the selected track is the current track
						audioService.pendingSeek = 0;
						audioService.setResumeOnLoad(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(this.playlist.getTrackKey(itemId), 0);
						}
						notifyChanged = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(this.playlist.getTrackKey(itemId), 0);
						notifyChanged = true;
					}
					if (notifyChanged) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			// Group 19 deletes the cached file synchronously through a bound cache service,
			// otherwise through a DELETE intent that starts the service.
			case 19: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						String uri = audioItem.uri;
						if (cacheService != null) {
							// call synchronous method of the service if it is available
							cacheService.deleteCachedFile(uri);
							return true;
						}
						// asynchronously start the cache service to remove the item
						Intent cacheIntent = new Intent(
								"com.dj.hotdisco.AudioCache.action.DELETE",
								null,
								this.getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra("com.dj.hotdisco.extra.FROM_URI", audioItem.uri);
						this.startService(cacheIntent);
						return true;
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		// Cases that matched a group but did nothing still end here and report the item handled;
		// only item id -1 and unknown groups go to super.
		return true;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dj.hotdisco.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dj.hotdisco.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio530510_activity_title);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get an instance of the broadcast manager for dispatching private broadcasts
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// set Toolbar title
		setToolbarTitle(R.string.Audio530510_activity_title);

		boolean showingTrackInfo = false;

		// show player controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id instead of replacing it with an inflated
			// id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		// previous button
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		// next button
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		// shuffle button
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		// repeat button
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// get ref to the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once; a recreated instance starts again from -1 and resolves it again.
		if (this.defaultLabelRes == -1) {
			this.defaultLabelRes = AppLabels.getDefaultLabelRes(this);
		}

		// Restores dialog and flag state; showingTrackInfo also becomes true when a fetch was
		// still pending, which lowers the playlist max age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.trackInfoShowing = showingTrackInfo;
			// The key matches the one written in onSaveInstanceState.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// the item we are getting track info for
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				showingTrackInfo = true;
			}
			// track info fields
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				// The saved title is put back so the control bar shows it before the service
				// reconnects.
				this.setTrackTitle(this.statusText);
			}
			// read saved flags
			this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = this.getIntent();
		// a recreated screen has used the intent's auto play request already
		if (intent != null && savedInstanceState == null) {
			// get auto play request from the intent
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// auto-play only when newly created and not opened from the notification
		this.autoPlayPending = (savedInstanceState == null && !fromNotification);

		// While the manager is loading or expanding, a fresh start only computes whether the list
		// is expandable and waits for the manager's broadcast to create the adapter; a recreated
		// screen keeps its restored flags.
		if (Audio530510_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// check whether the playlist can be expanded
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio530510_track_types,
						R.array.Audio530510_track_files);
				// stop here and wait for the PlaylistManager broadcast
				// to create the Adapter with the resulting Playlist
				this.refreshNeeded = this.playlistExpandable;
			}
			// The refresh spinner is shown only while an expansion runs.
			if (Audio530510_PlaylistManager.isExpanding(this)) {
				this.showRefreshItem();
			}
		} else {
			// check whether the playlist can be expanded
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio530510_track_types,
					R.array.Audio530510_track_files);
			if (this.playlistExpandable) {
				// show the refresh action
				this.refreshNeeded = true;

				// use a max age of zero while track info is shown or pending
				boolean ageZero = !this.trackInfoShowing && !showingTrackInfo;

				// ask to asynchronously refresh the playlist if necessary
				this.loadPlaylist(ageZero ? 86400000L : 0L);
			} else {
				// local playlist is used as-is
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio530510/" + "playlist" + "_971103_591227_530510";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
						R.array.Audio530510_track_files,
						R.array.Audio530510_track_titles,
						R.array.Audio530510_track_descriptions,
						R.array.Audio530510_track_types);
				trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackExpander.shuffleMode = this.getSavedShuffleMode();
				trackExpander.repeatMode = this.getSavedRepeatMode();
				trackExpander.ownerClassName = this.getClass().getName();
				playlist = trackExpander.build();
				this.refreshAdapter();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// add ads
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColor to take the text color from the toolbar theme.
		this.applyThemeColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The view is looked up lazily and cached; if the layout lacks it the text is dropped
	 * silently.
	 */
	private void setCurrentTimeText(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	private void setTotalTimeText(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	// play the specified track
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// verify that the track exists
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.pendingSeek = 0;
			audioService.setResumeOnLoad(false);

			Intent startIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			startIntent.putExtra("com.dj.hotdisco.extra.TRACK_INDEX", trackIndex);
			this.startService(startIntent);

			// Clearing titleView makes refreshControls replace the title with the service's now
			// playing text.
			titleView = null;
			// Without a connection the same start intent is used to bind, and onServiceConnected
			// refreshes the controls instead of this method.
			if (!serviceBound) {
				serviceBinding = true;
				this.bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			// service is already bound, so refresh controls
			this.refreshControls();
		}
	}

	/**
	 * Keeps statusText in step with the view so the title can be saved and compared later.
	 */
	private void setTrackTitle(String s) {
		statusText = s;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(s);
		}
	}

	/**
	 * Hands the manager a playlist carrying only the id, load mode, saved modes and owner class
	 * through a static setter, then starts the EXPAND action with the resource ids of the four
	 * track arrays and the file name; the manager answers with PLAYLIST_EXPANDED or ERROR, and
	 * saves the result because SAVE_AFTER_EXPANDING is true.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dj.hotdisco.Audio530510.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Audio530510_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio530510/" + "playlist" + "_971103_591227_530510";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = this.getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = this.getClass().getName();

		// hand the playlist to the PlaylistManager
		Audio530510_PlaylistManager.setCurrentPlaylist(expander.build());
		// add the arrays for reading the expanded playlist
		intent.putExtra("com.dj.hotdisco.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio530510_track_files);
		intent.putExtra("com.dj.hotdisco.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio530510_track_titles);
		intent.putExtra("com.dj.hotdisco.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio530510_track_descriptions);
		intent.putExtra("com.dj.hotdisco.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio530510_track_types);
		// add the playlist filename
		intent.putExtra("com.dj.hotdisco.PlaylistManager.extra.FILENAME", "Audio530510_" + "playlist.json");
		intent.putExtra("com.dj.hotdisco.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshItem();
	}

	/**
	 * First call creates the adapter, later calls swap its playlist. The list then scrolls to the
	 * row saved by savePlaylistState, and auto play runs only when the service is connected and a
	 * playlist exists.
	 */
	private void refreshAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		// create an adapter for the RecyclerView
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist,
					R.layout.audio_list_row_audio530510));
		} else {
			// replace the existing playlist
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// scroll to the last viewed position
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int scrollPos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollPos);
			}
		}

		if (playlist != null && audioService != null) {
			if (this.autoPlayTrack >= 0) {
				// play the requested track if nothing is playing,
				// or if the service is paused on another playlist
				boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
				// && binds tighter than ||: play when the service is stopped, or when it is paused
				// on another playlist. Example: paused on this playlist, nothing starts and the
				// paused track is kept.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					this.playTrack(this.autoPlayTrack);
				}
				// The requested track is cleared whether or not it was played.
				this.autoPlayTrack = -1;
			} else {
				if (!this.autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					this.playTrack(0);
				}
			}
			// prevent play on next config change
			this.autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file holds the shuffle and repeat modes so they persist across launches.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.dj.hotdisco.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to OFF; a stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = this.getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		// The fallbacks apply when no preferences object is available.
		if (mode == null) {
			// try repeat mode of current playlist
			if (this.playlist != null) {
				mode = playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				// get mode that represents both off and default
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = this.getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			// try playlist mode of current playlist
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				// get mode that represents both sequential and default
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * A phone type of NONE means no telephony; a missing telephony manager counts as having
	 * telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)
				this.getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Saving on pause records the scroll row, player state and current track before the screen
		// may be killed.
		super.onPause();
		// the user left this activity so save track and location
		this.savePlaylistState();
		this.configRetained = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// save the item we are getting track info for
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
		if (trackInfoShowing && this.trackInfoView != null) {
			View scroll = this.trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				this.trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		// save flags
		outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		// save the track title text
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu itemSubMenu = item.getSubMenu();
			if (itemSubMenu != null) {
				int selectItemId;
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					selectItemId = R.id.shuffle_mode_off;
				} else {
					selectItemId = R.id.shuffle_mode_on;
				}
				MenuItem selectItem = itemSubMenu.findItem(selectItemId);
				if (selectItem != null) {
					selectItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu itemSubMenu = item.getSubMenu();
			if (itemSubMenu != null) {
				int selectItemId;
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
					case OFF: {
						selectItemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						selectItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						selectItemId = R.id.repeat_mode_all;
						break;
					}
					default: {
						selectItemId = R.id.repeat_mode_off;
						break;
					}
				}
				MenuItem selectItem = itemSubMenu.findItem(selectItemId);
				if (selectItem != null) {
					selectItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		switch (item.getItemId()) {
			// State is saved before the new expansion so the scroll row and current track persist.
			case R.id.refresh: {
				// update player service's state
				this.savePlaylistState();
				// expand the playlist again
				this.expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// The share text is built from the service's now playing text plus the current item's
			// uri when the service has a track, otherwise from the local current item through
			// describeItem, and falls back to "listening to" the app label when both give nothing.
			case R.id.share: {
				// start an intent to share what is playing
				String status = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						status = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl()) {
						if (status.length() > 0) {
							status += " ";
						}
						status += audioItem.uri;
					}
				} else if (playlist != null) {
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						// there is a current track so build a status string
						AudioItem audioItem = playlist.getCurrentItem();
						status = describeItem(audioItem);
					}
				}
				if (status.length() == 0) {
					status = getString(
							R.string.listening_to,
							AppLabels.getLabel(this, defaultLabelRes));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, status);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			// This entry only shows the "no current track" toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				// turn on shuffle
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}
			// The repeat entries do nothing without a playlist, and then super receives the item.
			case R.id.repeat_mode_all: {
				// turn on repeat all
				if (this.playlist == null) {
					break;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist == null) {
					break;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist == null) {
					break;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
				break;
			}
			case R.id.stop: {
				// tell service to stop
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(stopIntent);
				}
				handled = true;
				break;
			}
			default: {
				break;
			}
		}

		if (handled) {
			return true;
		} else {
			// pass handling to super
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		this.streamMode = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent startIntent = new Intent("com.dj.hotdisco.audio.action.START",
					null,
					this,
					AudioService.class);
			startIntent.putExtra("com.dj.hotdisco.extra.PLAYER_TYPE", 0);
			this.bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The null checks keep a second onStart without an onStop from registering a receiver
		// twice.
		if (this.audioReceiver == null) {
			// register a LocalBroadcastReceiver to receive custom broadcasts from the AudioService
			IntentFilter filter = new IntentFilter("com.dj.hotdisco.broadcast.STATE_CHANGED");
			filter.addAction("com.dj.hotdisco.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dj.hotdisco.broadcast.POSITION_CHANGED");
			filter.addAction("com.dj.hotdisco.broadcast.TRACK_CHANGED");
			filter.addAction("com.dj.hotdisco.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			// register a LocalBroadcastReceiver to receive custom broadcasts from the SetRingtoneService
			IntentFilter filter = new IntentFilter("com.dj.hotdisco.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dj.hotdisco.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			// register a LocalBroadcastReceiver to receive custom broadcasts from the PlaylistManager
			IntentFilter filter = new IntentFilter("com.dj.hotdisco.Audio530510.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dj.hotdisco.Audio530510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dj.hotdisco.Audio530510.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dj.hotdisco.Audio530510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dj.hotdisco.Audio530510.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// sync the UI with the current state of the service, if any
		this.refreshControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (this.playlistExpandable) {
			if (!Audio530510_PlaylistManager.isSavingOrExpanding(this)) {
				// queue a request to save latest playlist state if necessary
				this.savePlaylist();
			}
		}

		if (this.syncTask != null) {
			this.syncTask.cancel(true);
			this.syncTask = null;
		}
		// A bind still waiting for its connection, or whose service disconnected, is released too.
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		// onServiceConnected starts the blink again after a restart.
		this.stopBlink();
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Cached views are dropped so they are looked up again after a restart.
		this.titleView = null;
		this.seekBar = null;
		this.hideRefreshItem();
	}

	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// creates the toolbar menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflate the menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem item;
		if (this.shareActionEnabled) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.refreshNeeded) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.refreshPending) {
				this.showRefreshItem();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// set the player control background color
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		// set text color to show noticeable contrast on background
		applyThemeColor(textColor);
	}

	/**
	 * -1 takes the accent from the toolbar theme's text color; when the theme has no toolbar
	 * style, accentColor keeps its previous value. The dim color is the theme's secondary text
	 * color with the accent as fallback.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			// try getting color from theme's toolbar style
			int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeAttrs.getTextColor(ThemeAttrs.obtainTheme(this, themeId));
				this.accentColor = color;
			}
		} else {
			this.accentColor = color;
		}
		// color = secondary text color if one exists
		this.dimColor = this.accentColor;
		int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.dimColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.obtainTheme(this, themeId), this.accentColor);
		}

		// set play and pause icon colors
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor,
					PorterDuff.Mode.SRC_IN);
		}

		// set track title text color
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		// set time current text color
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}

		// set previous and next icon colors
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		// set shuffle and repeat icon colors
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.dimColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.dimColor,
					PorterDuff.Mode.SRC_IN);
		}

		// set time total text color
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		Context context = this;
		switch (id) {
			case 3: {
				// progress dialog while loading track info
				ProgressDialog progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog cancels the fetch, forgets the item and
						// removes the dialog so it is built afresh next time.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			case 2: {
				// track info dialog with sections and paragraphs
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int i) {
								// Both closing paths clear trackInfoShowing so the dialog is not
								// restored after recreation.
								trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								trackInfoShowing = false;
							}
						})
						.create();
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.trackInfoShowing && this.trackInfoView != null) {
				String title;
				TextView textView;

				// set track info dialog title
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						title = this.trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}

				// toggle artist section
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View underline = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (underline != null) {
						underline.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// toggle album section
				heading = trackInfoView.findViewById(R.id.album_heading);
				underline = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (underline != null) {
						underline.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// toggle year section
				heading = trackInfoView.findViewById(R.id.year_heading);
				underline = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (underline != null) {
						underline.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// toggle stream info section
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				underline = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (underline != null) {
						underline.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// toggle description section
				heading = trackInfoView.findViewById(R.id.description_heading);
				underline = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// restore the saved scroll position
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (underline != null) {
						underline.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = this.pendingItem;
			if (item != null) {
				// start getting metadata in order to display track info dialog
				if (item.type.isLive()) {
					if (hasNewHtml(item.uri)) {
						this.pendingItem = item;
						MetadataTask task = new MetadataTask(new LiveTrackInfoCallback(this, item));
						this.trackInfoTask = task;
						task.execute(item.uri);
						return;
					}
					this.showTrackInfo(item, TrackResult.empty());
					return;
				}
				this.pendingItem = item;
				TrackInfoCallback listener = new TrackInfoCallback(this, item);
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					this.trackInfoTask = task;
					try {
						String filename = item.uri;
						// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an empty or
						// null folder leaves the uri as it is.
						String folder = this.playlist.folder;
						if (folder != null && !"".equals(folder)) {
							filename = folder + "/" + filename;
						}
						AssetFileDescriptor afd = getAssets().openFd(filename);
						task.execute(afd);
					} catch (IOException ioe) {
						ioe.printStackTrace();
						this.trackInfoTask = null;
						this.pendingItem = null;
						final Handler handler = this.handler;
						if (handler != null) {
							// report metadata could not be obtained
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									String message = getString(R.string.metadata_is_not_available, item.title);
									Toast.makeText(Audio530510.this, message, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
					return;
				}
				CacheCheckTask task = new CacheCheckTask(listener);
				this.trackInfoTask = task;
				task.execute(item.uri);
				return;
			}
			// No pending item, as after a recreation where the fetch had finished, means the
			// progress dialog is removed at once through the handler.
			final Handler handler = this.handler;
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Fetch state is cleared immediately, while the dialog changes run on the handler so callers
	 * from any thread are served.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult info) {
		this.trackInfoTask = null;
		this.pendingItem = null;
		final Handler handler = this.handler;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String shoutcast;
					// The empty result is compared by identity and counts as "no online info".
					// Example: item "Radio X" with online title "Live Set" gives a title of "Radio
					// X", a blank line, then "Live Set".
					if (info != null && info != TrackResult.empty()) {
						String newline = System.getProperty("line.separator");
						// show online title along with the track title if present
						trackInfoTitle = (info.getTitle().length() > 0)
								? item.title + newline + newline + info.getTitle()
								: item.title;

						// Status text lines: online or offline, current and reported listeners,
						// peak listeners, maximum listeners, bitrate.
						StringBuilder infoBuilder = new StringBuilder();
						// online status
						int status;
						if (info.streamStatus != 0) {
							status = R.string.metadata_status_online;
						} else {
							status = R.string.metadata_status_offline;
						}
						infoBuilder.append(getString(status));
						// current listeners
						infoBuilder.append(newline);
						infoBuilder.append(getString(R.string.metadata_current_listeners,
								info.currentListeners, info.reportedListeners));
						// peak listeners
						infoBuilder.append(newline);
						infoBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						// max listeners
						infoBuilder.append(newline);
						infoBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						// bitrate
						infoBuilder.append(newline);
						infoBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));
						shoutcast = infoBuilder.toString();
					} else {
						// no online info was obtained
						Audio530510.this.trackInfoTitle = item.title;
						shoutcast = "";
					}

					Audio530510.this.trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked so values from a previously shown track
					// do not remain.
					Audio530510.this.trackInfoArtist = "";
					Audio530510.this.trackInfoAlbum = "";
					Audio530510.this.trackInfoYear = "";
					Audio530510.this.trackInfoDescription = item.description;
					Audio530510.this.trackInfoScrollY = 0;
					Audio530510.this.trackInfoShowing = true;
					Audio530510.this.showDialog(2);

					Audio530510.this.hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds "title (artist, album, year)" using only the parts present, adds the uri when the
	 * item has a url, and wraps the result in the "listening to" string. Example: title "T",
	 * artist "A", album "B", no year gives "T (A, B)". Without a title the uri alone is used; with
	 * neither the wrapped text is empty.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				// use title metadata
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					// use extra metadata
					description += title + " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum) {
							description += ", " + album;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasAlbum) {
						description += album;
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}
					description += ")";
				} else {
					// use title only
					description = title;
				}
				// append the track URI if it has one
				if (item.hasUrl()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			} else {
				// use the track URI only
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					description = item.uri;
				}
			}
		}
		description = getString(R.string.listening_to, description);
		return description;
	}

	/**
	 * Reconciles the cache service's records for every track with the files on disk and the
	 * player's state, returning whether anything changed so onPostExecute can redraw the rows; it
	 * needs both a playlist and a cache service, and the loops stop once the task is cancelled.
	 */
	final class PlaylistSyncTask extends AsyncTask {
		Audio530510 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				boolean networkAvailable = NetworkState.isOnline();
				boolean wifiAvailable = NetworkState.isWifiConnected();
				if (this.activity.audioService != null) {
					boolean playlistPlaying = this.activity.playlist.hasSameId(this.activity.audioService.getPlaylist());
					// Outside the playing playlist an empty item is compared, so no track counts
					// as now playing.
					AudioItem nowPlayingItem = playlistPlaying
							? this.activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int trackCount = this.activity.playlist.size();
					int i = 0;
					while (i < trackCount && !isCancelled()) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean nowPlaying = item.isSameTrack(nowPlayingItem);
							if (this.activity.cacheService.isLoaded(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
								// A cached entry whose file is missing loses its cached flag.
								if (cacheItem.cached) {
									boolean cacheFileExists = false;
									if (networkAvailable && this.activity.cacheService != null) {
										String cacheFilePath = cacheItem.filePath;
										if (cacheFilePath != null && cacheFilePath.length() > 0) {
											cacheFilePath = this.activity.cacheService.getCacheFilePath(cacheFilePath);
											cacheFileExists = new File(cacheFilePath).exists();
										}
									}
									if (!cacheFileExists) {
										// we are missing the cache file
										this.activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean cacheFileExists = false;
									if (networkAvailable && this.activity.cacheService != null) {
										String cacheFilePath = cacheItem.filePath;
										if (cacheFilePath != null && cacheFilePath.length() > 0) {
											cacheFilePath = this.activity.cacheService.getCacheFilePath(cacheFilePath);
											cacheFileExists = new File(cacheFilePath).exists();
										}
									}
									if (!cacheFileExists) {
										this.activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
									} else {
										// the downloaded file is present
										this.activity.cacheService.setItemFlag(uri, true);
									}
									changed = true;
								}

								CacheItem.Status cacheState = cacheItem.status;

								// A queued, cacheable, non-live track starts downloading only on
								// wifi.
								if (wifiAvailable
										&& cacheState == CacheItem.Status.QUEUED) {
									// queued to be cached, so ask for cache
									if (item.isCacheable()) {
										if (!item.type.isLive()) {
											this.activity.cacheService.downloadFile(item.uri);
										}
									}
								} else if (cacheState == CacheItem.Status.PLAYING
										|| cacheState == CacheItem.Status.STREAMING) {
									// cache says it is playing or streaming
									if (!playlistPlaying || !nowPlaying) {
										// playlist is not playing or item is not currently playing
										this.activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
								// if the track is playing, set the cache state to match
								if (playlistPlaying && nowPlaying) {
									if (this.activity.audioService.isPlaying()) {
										if (this.activity.audioService.isStreaming()) {
											this.activity.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
										} else {
											this.activity.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
										}
										changed = true;
									} else if (this.activity.audioService.isPaused()) {
										this.activity.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
										changed = true;
									}
								}
							} else if (playlistPlaying && nowPlaying) {
								// set cache state to match audioService
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
									} else {
										this.activity.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
									}
									changed = true;
								} else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
						i++;
					}
				} else {
					// check cache state of every track
					int trackCount = this.activity.playlist.size();
					int i = 0;
					while (i < trackCount && !isCancelled()) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (this.activity.cacheService.isLoaded(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean cacheFileExists = false;
									if (networkAvailable && this.activity.cacheService != null) {
										String cacheFilePath = cacheItem.filePath;
										if (cacheFilePath != null && cacheFilePath.length() > 0) {
											cacheFilePath = this.activity.cacheService.getCacheFilePath(cacheFilePath);
											cacheFileExists = new File(cacheFilePath).exists();
										}
									}
									if (!cacheFileExists) {
										// we are missing the cache file
										this.activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									// check whether the cache file still exists
									boolean cacheFileExists = false;
									if (networkAvailable && this.activity.cacheService != null) {
										String cacheFilePath = cacheItem.filePath;
										if (cacheFilePath != null && cacheFilePath.length() > 0) {
											cacheFilePath = this.activity.cacheService.getCacheFilePath(cacheFilePath);
											cacheFileExists = new File(cacheFilePath).exists();
										}
									}
									if (!cacheFileExists) {
										this.activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
									} else {
										// the downloaded file is present
										this.activity.cacheService.setItemFlag(uri, true);
									}
									changed = true;
								}
							}
						}
						i++;
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled()) {
				if (changed) {
					if (this.activity.recyclerView != null) {
						RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this playlist, so another playlist's
	 * playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Audio530510 activity = Audio530510.this;
			// don't interfere with current playing track
			if (!activity.isPlayingThisPlaylist()) {
				return;
			}
			if ("com.dj.hotdisco.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.dj.hotdisco.extra.STATE");
				intent.getIntExtra("com.dj.hotdisco.extra.PLAYER_TYPE", 0);
				// The state name is mapped back to the enum; each state sets the play/pause
				// buttons, the blink and, for Preparing and Stopped, resets the position to 0:00.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
				switch (state) {
					case Preparing: {
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						// hide play button
						activity.updatePlayControls(true);
						// remove blink from time current
						activity.stopBlink();
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTimeText("0:00");
						activity.updatePlayControls(false);
						activity.stopBlink();
						// A stopped player clears the title only when a real title, not the "no
						// track" text, is showing.
						boolean statusSet = (activity.statusText != null
								&& !activity.statusText.equals(activity.getString(R.string.no_track)));
						if (statusSet) {
							activity.setTrackTitle("");
						}
						break;
					}
					case Playing: {
						// show pause button
						activity.refreshControls();
						activity.updatePlayControls(true);
						// remove blink from time current
						activity.stopBlink();
						break;
					}
					case Paused: {
						// show play button
						activity.updatePlayControls(false);
						// blink the time current
						activity.startBlink();
						break;
					}
					default:
						break;
				}
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dj.hotdisco.broadcast.POSITION_CHANGED".equals(action)) {
				// update the seekbar to match the player position
				if (activity.seekBar != null) {
					int seekPosition = intent.getIntExtra("com.dj.hotdisco.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.dj.hotdisco.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// now playing text has changed
				String nowPlaying = intent.getStringExtra("com.dj.hotdisco.extra.NOW_PLAYING_TEXT");
				// Empty text shows "no track"; with the player stopped and a real title showing,
				// the new text is replaced by an empty title.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = activity.getString(R.string.no_track);
				} else {
					if (activity.audioService != null
							&& activity.audioService.getState() == AudioService.PlayerState.Stopped) {
						boolean statusSet = (activity.statusText != null
								&& !activity.statusText.equals(activity.getString(R.string.no_track)));
						if (statusSet) {
							nowPlaying = "";
						}
					}
				}
				// update the track title
				activity.setTrackTitle(nowPlaying);
			} else if ("com.dj.hotdisco.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.dj.hotdisco.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dj.hotdisco.extra.ERROR_MESSAGE");
				// An error message replaces the track title.
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), the playlist's player
	 * state name and current index in the activity's private preferences; commit writes
	 * synchronously.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topItem == -1) {
				topItem = 0;
			}
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", topItem);
					if (playlist != null) {
						// save player state and track number
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * The playlist goes to the manager through its static setter before the SAVE intent, because
	 * the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dj.hotdisco.Audio530510.PlaylistManager.action.SAVE",
				null,
				this,
				Audio530510_PlaylistManager.class);
		intent.putExtra("com.dj.hotdisco.PlaylistManager.extra.FILENAME", "Audio530510_" + "playlist.json");
		Audio530510_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * maxAge is in milliseconds; the manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
	 * which starts an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		// ask the PlaylistManager to asynchronously load the playlist
		Intent intent = new Intent("com.dj.hotdisco.Audio530510.PlaylistManager.action.LOAD",
				null,
				this,
				Audio530510_PlaylistManager.class);
		intent.putExtra("com.dj.hotdisco.PlaylistManager.extra.FILENAME", "Audio530510_" + "playlist.json");
		// try loading existing file if it is not too old
		intent.putExtra("com.dj.hotdisco.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	// hands the loaded playlist to the service, keeping its current track and state
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.checkState();
				if (!current.isEqualTo(this.playlist)) {
					if (!current.hasSameId(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// Example: the service is on a track whose uri sits at index 3 in the new
					// list, so the new list's current index becomes 3; if it is not found the
					// index stays -1 and the current index is left alone.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOf(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.pendingSeek = 0;
		}
	}

	/**
	 * Reacts to the playlist manager's results; the loaded or expanded playlist comes from the
	 * manager's static getter, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dj.hotdisco.Audio530510.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playlist is ready
				boolean playlistPlaying = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().hasSameId(playlist)));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist pl = Audio530510_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					// Saved modes override whatever the stored file had.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					Audio530510.this.updateModeIcons();
					// Saving right after loading writes the merged modes and service state back to
					// the file.
					savePlaylist();
					if (playlistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.pendingSeek = 0;
					}
					Audio530510.this.refreshControls();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						// blink the time current
						startBlink();
					}
				}
			} else if ("com.dj.hotdisco.Audio530510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio530510.this.expandPlaylist();
			} else if ("com.dj.hotdisco.Audio530510.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// expanded playlist is ready
				boolean playlistPlaying = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().hasSameId(playlist)));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist pl = Audio530510_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					Audio530510.this.updateModeIcons();
					if (playlistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.pendingSeek = 0;
					}
				}
				// The spinner is hidden even when the manager returned no playlist.
				Audio530510.this.hideRefreshItem();
			} else if ("com.dj.hotdisco.Audio530510.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// playlist was saved
			} else if ("com.dj.hotdisco.Audio530510.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.dj.hotdisco.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only an expansion error hides the spinner; a status name that matches no
					// constant makes valueOf throw.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							Audio530510.this.hideRefreshItem();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * The seek bar is looked up again each time. With no service or another playlist playing,
	 * every control resets to its idle state and the method stops; otherwise the bar, times and
	 * title follow the service.
	 */
	private void refreshControls() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// is this the current track and playlist?
			if (this.audioService == null || !Audio530510.this.isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayControls(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlink();
				// remove play icon from current item
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			this.seekBar.setEnabled(true);

			// yes, show current track
			if (this.audioService.hasTrack()) {
				int seekBarMax = this.audioService.getDuration();
				this.seekBar.setMax(seekBarMax);
				// The title is replaced only when the view was dropped, nothing was shown, or "no
				// track" was showing, so an error text set by the receiver stays.
				if (this.titleView == null ||
						this.statusText == null ||
						this.statusText.equals(this.getString(R.string.no_track))) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}
				int seek = this.audioService.getPosition();
				String seekString;
				if (seek != -1) {
					this.seekBar.setProgress(seek);
					// update the time field
					seekString = TimeFormatter.format(seek);
				} else {
					this.seekBar.setProgress(0);
					// update the time field
					seekString = "0:00";
				}
				this.setCurrentTimeText(seekString);
				seekBarMax = this.audioService.getDuration();
				// An unknown duration of -1 shows 0:00.
				String maxText = seekBarMax != -1 ? TimeFormatter.format(seekBarMax) : "0:00";
				this.setTotalTimeText(maxText);
				// is this service playing?
				if (this.audioService.isPlaying()) {
					// Starts the one-second progress loop; progressUpdater re-posts itself only
					// while the service keeps playing.
					this.seekBar.postDelayed(this.progressUpdater, 1000);
				}
			} else {
				// no track, so not playing
				this.seekBar.setProgress(0);
			}

			// set a listener to handle user actions
			this.seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public final void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// The listener outlives this call, so it checks again whether this
							// playlist is playing before seeking; the time label follows the drag
							// either way.
							if (fromUser && audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								Audio530510.this.setCurrentTimeText(TimeFormatter.format(progress));
							}
						}

						@Override
						public final void onStartTrackingTouch(
								SeekBar seekBar) {
						}

						@Override
						public final void onStopTrackingTouch(
								SeekBar seekBar) {
						}
					}
			);

			// update player control state
			this.updatePlayControls(this.audioService.isPlaying());
		}
	}

	/**
	 * Starting is left to BlinkTimer; onServiceConnected and the Paused broadcast call this.
	 */
	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Skipped until the time view has been looked up; otherwise the timer stops and the time is
	 * left visible even if the last tick hid it.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons() {
		this.updateShuffleIcon(this.getSavedShuffleMode());
		this.updateRepeatIcon(this.getSavedRepeatMode());
	}

	/**
	 * OFF and ALL_TRACKS use the same drawable and differ only in tint, dim versus accent;
	 * ONE_TRACK switches to the single-repeat drawable.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.dimColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					// replace graphic and change color
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(this.accentColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					// replace graphic and change color
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(this.accentColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					// default to off
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.dimColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The mode goes to the service, the local playlist, the icon and the REPEAT_MODE preference;
	 * menu callers pass a null message so no toast is shown.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIcon(repeatMode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			this.showToast(msg);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only changes the tint to the accent color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.dimColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					// change color
					imageButton.setColorFilter(this.accentColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					// default to sequential
					imageButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.dimColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The local playlist is shuffled first; the service's playlist is shuffled only when its order
	 * differs from the local one. Example: after the service adopted this same list, the orders
	 * match and it is not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// This local variable hides the playlist field; this.playlist still refers to the field.
		Playlist playlist = null;
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist == null || !playlist.hasSameOrder(this.playlist)) {
					playlist.shuffle();
				}
			}
		}
		this.updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			this.showToast(msg);
		}
	}

	/**
	 * The reused toast is created once with empty text and then retargeted for each message.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(msg);
				this.toast.show();
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise records the request
	 * for onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			this.refreshPending = false;
		} else {
			this.refreshPending = true;
		}
	}

	/**
	 * The pending flag is cleared even when no item exists, so a later menu creation does not show
	 * the spinner.
	 */
	private void hideRefreshItem() {
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.refreshPending = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.onActivityRestart();

			PlaylistStatus status = Audio530510_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Before Android M no write-settings grant exists, so the result is true there.
	 */
	private boolean canWriteSettings() {
		boolean ok = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				// write settings permission has not been granted
				ok = false;
			}
		}
		return ok;
	}

	/**
	 * The type and track index are kept in fields because the confirm dialog and the settings
	 * screen return through callbacks; OK opens the system write-settings screen for this package
	 * with request code 50, and negative or cancel clears the pending request.
	 */
	private void requestWriteSettingsThenSet(final int type, final int index) {
		pendingRequestCode = type;
		pendingTrackIndex = index;
		int messageRes = R.string.write_settings_permission_request;
		showConfirmDialog(getString(messageRes),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent settingsIntent;
								settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settingsIntent.setData(Uri.parse("package:com.dj.hotdisco"));
								Audio530510.this.startActivityForResult(
										settingsIntent,
										50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(
							DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * When storage permission is missing, the request code is the type (1 to 3) so
	 * onRequestPermissionsResult knows which sound to set; the rationale path uses the stored
	 * pendingRequestCode, which holds the same value. When permission is already granted the sound
	 * is set at once and the pending request cleared.
	 */
	private void requestPermissionThenSet(final int type, final int index) {
		int messageRes;
		pendingRequestCode = type;
		pendingTrackIndex = index;
		// check whether storage permission has been granted
		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		) != PackageManager.PERMISSION_GRANTED) {
			// don't yet have permission to write external storage
			boolean explain = ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (explain) {
				messageRes = R.string.file_save_permission_request;
				showConfirmDialog(getString(messageRes),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										String[] permission = new String[1];
										// ask for write storage permission
										permission[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
										ActivityCompat.requestPermissions(
												Audio530510.this,
												permission,
												pendingRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(
									DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				String[] permission = new String[1];
				// ask for write storage permission
				permission[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				ActivityCompat.requestPermissions(
						this,
						permission,
						type);
			}
		} else {
			// user has already granted permission
			switch (type) {
				case 3: {
					setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
					break;
				}
				case 2: {
					setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 1: {
					setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				default:
					break;
			}
			// clear for later requests
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// response for ringtone permission request
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// response for notification sound permission request
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// response for alarm sound permission request
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				// pass to super
				super.onRequestPermissionsResult(
						requestCode,
						permissions,
						grantResults);
				break;
			}
		}
		// clear for later requests
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// check new permission for modifying system settings
			boolean canWrite = canWriteSettings();
			if (canWrite) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestPermissionThenSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				// permission denied
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		// pass to super
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, not a live
	 * stream, and telephony for ringtones only; each failure shows its own toast, and notification
	 * or alarm sounds need no telephony. On success SetRingtoneService receives the item, the
	 * playlist folder and the type.
	 */
	private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
		// set ringtone only if storage is available
		String storageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
			// notify user the ringtone cannot be set
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// get the selected item
		AudioItem item = null;
		if (this.playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				item = this.playlist.getItem(trackIndex);
			}
		} else {
			// error: no playlist
			Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (item != null) {
			Intent intent;
			// check if the item is a live stream
			boolean live = item.type.isLive();
			if (live) {
				Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream,
								getTypeName(ringtoneType)),
						Toast.LENGTH_LONG).show();
				return;
			}

			if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
				// start service to set specified ringtone on specified file
				intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.dj.hotdisco.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.dj.hotdisco.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
				intent.putExtra("com.dj.hotdisco.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				this.startService(intent);
			} else {
				// ringtones require Telephony
				Toast.makeText(this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
			}
		} else {
			// no selected item
			Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used in this class and throws
	 * IllegalArgumentException for any other value.
	 */
	private String getTypeName(int ringtoneType) {
		int typeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeName = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeName = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeName = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(typeName);
	}

	/**
	 * The same listener serves both buttons, and the callers tell them apart by the button
	 * constant.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * False for a null uri or for the uri recorded as unreadable.
	 */
	private boolean hasNewHtml(String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	/**
	 * Compares playlists by id, so a reloaded list with the same id still counts as the one the
	 * service is playing.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playingThisPlaylist;
		if (this.audioService != null && this.playlist != null &&
				this.playlist.hasSameId(this.audioService.getPlaylist())) {
			playingThisPlaylist = true;
		} else {
			playingThisPlaylist = false;
		}
		return playingThisPlaylist;
	}

	/**
	 * Exactly one of play and pause is visible when both exist; pause shows only when playing and
	 * the service holds this playlist.
	 */
	private void updatePlayControls(boolean isPlaying) {
		boolean playingThisList;
		if (isPlaying) {
			playingThisList = this.isPlayingThisPlaylist();
		} else {
			playingThisList = false;
		}
		// show pause button only if this is the current playlist
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThisList) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisList) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows the live stream's status as track info. A status page that cannot be read (codes -1
	 * and -3) remembers the stream's uri in lastBadHtml, so later lookups skip the request, and
	 * opens the dialog with the title and description only; any other error reports the failure.
	 */
	static final class LiveTrackInfoCallback implements MetadataTask.TrackListener {
		final Audio530510 activity;
		final AudioItem item;

		LiveTrackInfoCallback(final Audio530510 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackResult trackResult) {
			// showTrackInfo does its view work through the activity's handler, so this may be
			// called off the main thread.
			activity.showTrackInfo(item, trackResult);
		}

		@Override
		public final void onError(String url, int code) {
			if (code == -3 || code == -1) {
				activity.lastBadHtml = url;
				activity.handler.post(new TrackInfoCallback(activity, item));
			} else {
				activity.handler.post(new TrackInfoFailed(activity));
			}
		}
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. A metadata title wins over the item's title;
	 * null metadata blanks artist, album and year so values from an earlier track don't remain.
	 * Run as a Runnable, it opens the dialog with the title and description only.
	 */
	static final class TrackInfoCallback implements ResolveListener, Runnable {
		final Audio530510 activity;
		final AudioItem item;

		TrackInfoCallback(final Audio530510 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onResolved(ResolvedTrack metadata) {
			// Clearing pendingItem stops onSaveInstanceState from saving the item, so a recreation
			// does not fetch again.
			activity.removeDialog(3);
			activity.trackInfoTask = null;
			activity.trackInfoTitle = item.title;
			if (metadata != null) {
				if (metadata.title != null && metadata.title.length() > 0) {
					activity.trackInfoTitle = metadata.title;
				}
				activity.trackInfoArtist = metadata.artist;
				activity.trackInfoAlbum = metadata.album;
				activity.trackInfoYear = metadata.year;
			}
			else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;

			activity.pendingItem = null;

			activity.trackInfoShowing = true;
			activity.trackInfoScrollY = 0;
			activity.showDialog(2);
		}

		@Override
		public final void run() {
			onResolved(null);
		}
	}

	static final class TrackInfoFailed implements Runnable {
		final Audio530510 activity;

		TrackInfoFailed(final Audio530510 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			// Run through the handler: clears the fetch state, removes the progress dialog and
			// reports that track info could not be obtained.
			activity.trackInfoTask = null;
			activity.pendingItem = null;
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
