/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step writes a PlaylistStatus both to a
 * field and to shared preferences, so the static helpers can read progress from any ContextWrapper
 * without holding the service. A playlist that loads or expands successfully becomes the static
 * current playlist, and later expand or save requests read it, so a load must succeed before
 * either of them has data. Cancel requests are caught in onStartCommand on the main thread, where
 * they set a flag and stop any loader or builder that is already running.
 */
package com.britero.HolaComoEstas;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.britero.HolaComoEstas.Playlist.PlaylistBuilder;
import com.britero.HolaComoEstas.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio262721_PlaylistManager extends IntentService {

	/**
	 * Prefix shared by the action and broadcast names; the extras use their own fixed prefix
	 * instead.
	 */
	public static String getActionPrefix() {
		return "com.britero.HolaComoEstas.Radio262721.PlaylistManager.";
	}

	public static final String ACTION_LOAD		=	getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE		=	getActionPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND	=	getActionPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL	=	getActionPrefix() + "action.CANCEL";

	public static final String BROADCAST_LOADED				= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED			= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_SAVED				= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_EXPANDED			= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR				= getActionPrefix() + "broadcast.ERROR";

	public static final String EXTRA_FILES_RES_ID			=	"com.britero.HolaComoEstas.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID			=	"com.britero.HolaComoEstas.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID	=	"com.britero.HolaComoEstas.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID		=	"com.britero.HolaComoEstas.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING	=	"com.britero.HolaComoEstas.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME				=	"com.britero.HolaComoEstas.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID			=	"com.britero.HolaComoEstas.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE				=	"com.britero.HolaComoEstas.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS					=	"com.britero.HolaComoEstas.PlaylistManager.extra.STATUS";


	/**
	 * Set only by a cancel request, and checked after load and expand return, so work that
	 * finishes after a cancel is still reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is shared with package code through the
	 * getter and setter; expand and save work on whatever it holds.
	 */
	private static  Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The loader and builder of the running job are kept in fields so the main thread (cancel,
	 * onDestroy) can flag them while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Mirrors the last value written to preferences; error and not-loaded broadcasts carry its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING.equals(readStatus(context));
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored string that names no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.britero.HolaComoEstas.Radio262721.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				s = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return s;
	}

	/**
	 * commit writes synchronously, so a readStatus call right after this returns sees the new
	 * value.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences("com.britero.HolaComoEstas.Radio262721.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	public Radio262721_PlaylistManager() {
		super("Radio262721_PlaylistManager");
	}

	/**
	 * Builds a load request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, so a file of any age loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(Radio262721_PlaylistManager.ACTION_LOAD, null, context, Radio262721_PlaylistManager.class);
		intent.putExtra(Radio262721_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio262721_PlaylistManager.EXTRA_MAX_AGE, 0l);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled; every broadcast below depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loads and builds are cancelled when the
		// service is torn down.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if ((loader.state == PlaylistLoader.LoadState.LOADING) || (loader.state == PlaylistLoader.LoadState.SAVING)) {
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if ((expander.state == PlaylistBuilder.BuildState.EXPANDING) || (expander.state == PlaylistBuilder.BuildState.BUILDING))
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status is written first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after loading returns: a cancel that arrived mid-load, or a loader
					// left busy, gives CANCELLED_LOADING even when a playlist was built.
					if ((cancelled) || ((loader != null) && loader.isBusy()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// No playlist and no cancel means loadPlaylist has already set STALE,
						// NOT_FOUND or ERROR_LOADING, and the status name tells receivers which
						// one.
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else {
							if (playlist != null) {
								// The current playlist is replaced only on success, so a failed
								// load leaves the previous one in place.
								currentPlaylist = playlist;
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Radio262721_PlaylistManager.getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = playlist.id;
					// Each resource ID defaults to 0 when its extra is absent; the four arrays
					// feed the builder as files, titles, descriptions and track types.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename counts as savable here; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean canSave = !"".equals(filename);
					final boolean saveAfterExpanding = canSave && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (!cancelled && (playlist != null)) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before building so a cancel or onDestroy can
							// reach it mid-build; it copies id, name and metadata from the current
							// playlist.
							this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								// Note: the playlist built will expand on the playlist loaded in memory.
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descrs = resources.getStringArray(descrsResId);
								final String[] types = resources.getStringArray(typesResId);
								expander.version = playlist.version;
								expander.author = playlist.author;
								expander.source = playlist.source;
								expander.folder = playlist.folder;
								expandedPlaylist = this.expander.setResources(files, titles, descrs, types).build();
							}
						}
					}
					// Cancellation takes priority over a built result, so an expansion that
					// finishes after a cancel is discarded.
					if ((cancelled) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							currentPlaylist = expandedPlaylist;
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast, so receivers see EXPANDED and then
						// SAVED or ERROR, while the status moves from EXPANDED to SAVING, then to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves the static current playlist; a null playlist or filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Radio262721_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				; // Nothing to do: onStartCommand already set cancelled to true.
			}
		}
	}

	/**
	 * Returns a playlist only on the FRESH path; every other outcome returns null and records the
	 * reason in status. The new loader goes into the field first so cancel and onDestroy can mark
	 * it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		this.loader = new PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before loading, so age is measured from the request time and not from the
				// end of a slow load.
				long start = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (loader.isBusy() || (loader.state == PlaylistLoader.LoadState.FAILED)) {
					playlist = null;
					// A busy loader is reported by the caller as cancelled; a failed one is an error.
					if (loader.state == PlaylistLoader.LoadState.FAILED) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// Example: with maxAge 86400000 and a file stamped 90000000 ms before start,
					// age is 90000000, which gives STALE. A timestamp after start gives a negative
					// age, which is also STALE. A maxAge of 0 skips the check.
					final long age = start - loader.timestamp;
					if ((maxAge > 0) && ((age < 0) || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the caller stores the playlist as current and
					// broadcasts LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass; a
				// missing file is reported as NOT_FOUND rather than as an error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel marks this saving loader; onDestroy
			// leaves it alone while status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Order matters: broadcastError reads the field, so the status must be set before each error
	 * broadcast.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		putStatus("STATUS", s);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio262721_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell kinds of failure apart by this status name; the filename and playlist id
		// are added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
