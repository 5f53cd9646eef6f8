/*
 * Shows one radio playlist as a list with play, pause and stop controls, and drives playback
 * through a bound AudioService instead of playing audio itself. onCreate either builds the
 * playlist straight from four parallel string-array resources or, when Playlist.isExpandable says
 * so, asks Radio262721_PlaylistManager to load, expand and save it in the background; the results
 * arrive as local broadcasts handled by PlaylistManagerReceiver. onStart binds the audio service
 * and registers the receivers, and onStop saves, unbinds and unregisters them, so the receivers
 * exist only between those two calls. Playlist state is shared with the service by handing it the
 * same Playlist object, and most UI updates are gated on isPlayingThisPlaylist. Long-pressing a
 * row offers track info, sharing and sound-setting actions; the sound actions chain a
 * write-settings screen and a storage permission request, carrying the choice across them in
 * pendingRequestCode and pendingSoundType.
 */
package com.britero.HolaComoEstas;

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
import android.content.res.Resources;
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
import java.util.ArrayList;

/**
 * Listens to clicks on the play, pause and stop buttons wired in onCreate, and receives row clicks
 * and row context-menu requests from the PlaylistAdapter that updateList installs with this
 * activity as both listeners. State is spread across many fields that lifecycle methods, service
 * callbacks and receivers read and write, so reordering calls in onCreate, onStart or onStop can
 * leave fields half set.
 */
public class Radio262721 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextListener {

    private static boolean enabled = true;

    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Index handed to AppTitles.getTitle for the fallback share text; -1 means not resolved yet,
     * and onCreate fills it from AppTitles.getCurrentIndex only in that case.
     */
    int themeIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    /**
     * True when the playlist is managed by Radio262721_PlaylistManager instead of being built
     * inline; it decides whether onRestart reloads or re-expands and whether onStop saves. It
     * survives recreation through the "PlaylistIsExpandable" instance-state key.
     */
    private boolean playlistExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * autoPlay starts playback at track 0 on a fresh launch; autoPlayTrack, read from the
     * "AutoPlayTrack" launch extra, names a specific index instead, with -1 meaning none. Both are
     * consumed once by whichever of updateList or onServiceConnected first sees a playlist and a
     * service together.
     */
    private boolean autoPlay;
    private int autoPlayTrack = -1;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * needRefresh keeps the refresh item in the options menu; progressWhenReady records that a
     * spinner was wanted before the menu existed, so onCreateOptionsMenu can start it then. Both
     * are saved in instance state.
     */
    private boolean needRefresh;
    private boolean progressWhenReady;
    /**
     * Refresh item whose expanded action view serves as the busy spinner; null while the menu
     * hasn't been built or has no refresh item.
     */
    private MenuItem refreshItem;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One Toast reused by showToast, so repeated mode changes replace the text of the visible
     * toast instead of queueing new ones.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyTheme, which onCreate calls as its last step; until then these initial
     * values apply.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Background color of the music_controls bar, taken from the toolbar swatch.
     */
    private int toolbarColor;

    /**
     * pendingRequestCode is 1, 2 or 3 for ringtone, notification or alarm, and pendingSoundType
     * holds the playlist index of the chosen track. Both are set before any permission dialog or
     * screen appears, because the answer arrives in a separate callback that resumes the action
     * from them; the outcome paths reset them to -1, which means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * cacheService is filled only by cacheConnection and can be null; several cache actions in
     * onContextItemSelected then fall back to starting AudioCacheService with an intent.
     * cacheSyncTask is cancelled in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheLoadTask cacheLoadTask;
    private CacheSyncTask cacheSyncTask;

    /**
     * serviceBinding is set before bindService so onStart doesn't bind twice while a connection is
     * pending; serviceBound turns true in onServiceConnected. onStop unbinds when either is set
     * and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Comes from the LocalBinder's serviceRef, so it can be null even after connecting;
     * onServiceDisconnected leaves it in place and onDestroy clears it. Most callers check it for
     * null first.
     */
    private AudioService audioService;
    /**
     * Copy of the text last given to setTrackTitle, kept even when the title view is missing so it
     * can be saved and restored, and compared against the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Created and registered with broadcastManager in onStart, unregistered and nulled in onStop,
     * so they receive only between those calls; LocalBroadcastManager delivers only broadcasts
     * sent inside this process.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Decide which sound and share entries onCreateTrackContextMenu adds; onContextItemSelected
     * checks the same flags again before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the share item is forced into the action bar with its icon; when false it is
     * removed from the menu.
     */
    private boolean shareActionShown = true;

    /**
     * Content view of dialog 2, inflated once in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the info dialog's scroll view, restored when the dialog is prepared and
     * reset to 0 whenever new info is loaded.
     */
    int trackInfoScrollY;

    /**
     * These fields hold the text of the track info dialog, written by applyStreamInfo or by the
     * metadata listener and saved in onSaveInstanceState so the dialog can be rebuilt after
     * recreation. A null or empty value hides the matching section, except the title, which falls
     * back to track_has_no_title.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose info is being fetched while progress dialog 3 shows; saved as a parcelable, and
     * onCreate treats a restored one as a pending info request. Cleared when the fetch finishes,
     * fails or is cancelled.
     */
    AudioItem pendingItem;

    /**
     * Running info task, kept so the progress dialog's cancel and onDestroy can cancel it; cleared
     * when results arrive.
     */
    TrackInfoTask infoTask;

    /**
     * URI of the last live stream whose info came back null or empty, so isNewHtml skips asking it
     * again; saved under "LastBad7Html". volatile makes a write from the listener visible to other
     * threads.
     */
    volatile String lastBadHtml;

    /**
     * True while the info dialog is meant to be visible; its OK button and cancel clear it, and
     * onCreate uses it to load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * From Android M on, changing system sounds needs the special WRITE_SETTINGS grant, which the
     * user gives in a settings screen; older versions return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE gives false,
     * which hides the ringtone menu entry and makes setAsSound refuse a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Requires a writable mount; MEDIA_MOUNTED_READ_ONLY gives false here, unlike the check in
     * CacheSyncTask, which accepts it because it only tests files for existence.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a spinner. When the menu hasn't been created yet,
     * progressWhenReady stays true so onCreateOptionsMenu starts the spinner once it finds the
     * item.
     */
    private void startRefreshSpinner() {
        boolean notdone = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            notdone = false;
        }
        progressWhenReady = notdone;
    }

    /**
     * Collapses the spinner and drops any deferred request, so a later menu rebuild won't start it
     * again.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Builds the share text for one track. A titled track gives its title plus a bracketed list of
     * whichever of album, artist and year are present: title "Song", album "A", no artist and year
     * "1999" yield "Song (A, 1999)", and a remote item adds a space and its URI. An untitled track
     * uses its URI alone and a null item an empty name; the name then goes into the listening_to
     * format string.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackName = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                trackName = trackTitle;
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackName += " (";
                    if (hasAlbum) {
                        trackName += trackAlbum;
                        if (hasArtist) {
                            trackName += ", " + trackArtist;
                        }
                        if (hasYear) {
                            trackName += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        trackName += trackArtist;
                        if (hasYear) {
                            trackName += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackName += trackYear;
                    }
                    trackName += ")";
                }
                if (audioItem.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += audioItem.uri;
                }
            } else {
                String trackUri = audioItem.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    trackName = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Stores the request first, since both the rationale dialog and onRequestPermissionsResult
     * finish the action later from those fields. With storage permission granted the sound is set
     * at once; otherwise the system request uses requestCode as its request code, so
     * onRequestPermissionsResult can map 1, 2 and 3 back to ringtone, notification and alarm.
     */
    private void setSoundWithPermission(int requestCode, int audioItemIndex) {
        pendingRequestCode = requestCode;
        pendingSoundType = audioItemIndex;
        String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        boolean hasPermission = ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            // True when the user has denied the permission before; the explanation dialog then
            // comes first, and only its OK button asks the system.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, perm);
            if (showRationale) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field rather than the parameter because the
                                // listener runs later; both hold the same value unless another
                                // request replaced it in the meantime.
                                ActivityCompat.requestPermissions(
                                        Radio262721.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            // Declining, or any other button, abandons the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                        }
                    }
                };

                // Back or a touch outside dismisses without pressing a button, so the pending
                // request is abandoned here too.
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };

                showPermissionDialog(message, listener, onCancel);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { perm }, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 select the RingtoneManager type, matching the context menu
            // groups handled in onContextItemSelected.
            switch (requestCode) {
                case 1:
                    setAsSound(audioItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(audioItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(audioItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Used when canWriteSettings is false. OK opens the system write-settings screen for this
     * package with request code 50; onActivityResult then checks the grant again and, if given,
     * resumes with the stored values through setSoundWithPermission, which may ask for storage
     * permission next.
     */
    private void requestWriteSettingsPermission(int requestCode, int audioItemIndex) {
        pendingRequestCode = requestCode;
        pendingSoundType = audioItemIndex;
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package in this URI must name this app's package for the screen to
                        // show this app's setting.
                        intent.setData(Uri.parse("package:com.britero.HolaComoEstas"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        };

        showPermissionDialog(message, listener, onCancel);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers dismissals that press neither button.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * True only when the cache service is connected, the path is non-empty, and the file the
     * service maps the path to exists.
     */
    private boolean isCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedFilePath(path)).exists();
    }

    /**
     * True for any non-null URI other than the last one that returned no stream info, so only the
     * most recent failed stream is remembered.
     */
    private boolean isNewHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Each run flips the current-time view between visible and invisible, flashing the time while
     * playback is paused; startBlinker posts it with the Blinker's own handler and interval.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts false, so the first run hides the time and the next shows it. The runnable reads this
     * field only when it runs, after construction, so declaring it below the Blinker does not
     * affect the first run.
     */
    private boolean blinkVisible = false;

    /**
     * The running flag keeps a second call from posting the task twice.
     */
    private void startBlinker() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Cancels pending blinks and forces the time visible so it isn't left hidden mid-blink. While
     * the time view hasn't been looked up it does nothing, leaving the running flag as it was.
     */
    private void resetBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created with the activity, so it posts to the main thread; task callbacks use it to show and
     * remove dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once a second while it plays and reposts itself through a view; when
     * playback stops the chain ends, and updatePlaybackUi starts it again. A position of -1 shows
     * "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getCurrentPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setTimeText(TimeFormat.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                    return;
                } else {
                    // Without a seek bar only the time text is updated, and the time view carries
                    // the repost.
                    int time = audioService.getCurrentPosition();
                    if (time != -1) {
                        setTimeText(TimeFormat.format(time));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the seek bar up lazily, since the controls are inflated from a ViewStub in onCreate,
     * and resets bar and time to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Compares with Playlist.isSame rather than identity, so a reloaded copy of this playlist
     * still counts. Most UI updates check this so that playback of another playlist leaves this
     * screen untouched.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSame(audioService.getPlaylist()));
    }

    /**
     * Shows exactly one of play and pause: pause only while playing and the service holds this
     * playlist, play otherwise, so another playlist playing shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingThisPlaylist = false;

        if (isPlaying && isPlayingThisPlaylist()) {
            playingThisPlaylist = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs after bindService from onStart or playTrack. It refreshes the UI, resumes the pause
     * blink, then reconciles playlists: an empty service adopts this playlist; a service already
     * holding the same playlist lends its object to this activity and its adapter; a service on
     * another playlist is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The weak reference can return null; the null checks below cover that case.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                    (audioService.getState()
                            == AudioService.PlaybackState.Paused)) {
                startBlinker();
            }
            // Without a playlist yet, autoplay waits for updateList, which runs once the playlist
            // arrives.
            if (playlist == null || audioService == null) {
                return;
            }
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
                audioService.setPlaylist(playlist);
                // The same value is written on every path that hands this playlist to the service.
                audioService.playerType = 3;
                audioService.setShowSongInfo(false);
            } else if (playlist.isSame(servicePlaylist)) {
                // Adopting the service's object keeps the current index and playback state in step
                // with the service.
                playlist = servicePlaylist;
                audioService.playerType = 3;
                audioService.setShowSongInfo(false);
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(servicePlaylist);
                }
            }
            // A specific track requested by the launching intent wins over plain autoplay; both
            // flags are cleared so playback starts only once per bind. As in updateList, either
            // starts only if canAutoplay.
            if (autoPlayTrack >= 0) {
                if (canAutoplay()) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlay = false;
            } else if (autoPlay) {
                if (canAutoplay()) {
                    playTrack(0);
                }
                autoPlay = false;
            }

        }

        // Only the flag is cleared; audioService keeps pointing at the lost service until
        // onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at "audio_cache.dat": if its map belongs to another file, that file
     * is saved and its entry dropped through the static putCacheMap before switching, and with no
     * current file it switches directly. Then, unless the "notfound_" preference is set for
     * "Radio262721_cache.dat" or that file is already current, AudioCacheLoader is started for it
     * with the MERGE_AND_DELETE extra set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;
            String cacheFilename = "audio_cache.dat";
            boolean notFound = false;
            if (cacheFilename.length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!cacheFilename.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.setCurrentFile(cacheFilename, true);
                        } else {
                            cacheService.saveCache(cacheService.currentFilename);
                            AudioCacheService.putCacheMap(cacheService.currentFilename, null);
                            cacheService.setCurrentFile(cacheFilename, false);
                        }
                    }
                } else {
                    cacheService.setCurrentFile(cacheFilename, false);
                }
            }
            String mergeFilename = "Radio262721_cache.dat";
            if (mergeFilename.length() > 0) {
                // The flag lives in the cache service's own preferences; when it is true no loader
                // is started.
                SharedPreferences prefs = cacheService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + mergeFilename, false);
                }
                if (!notFound && !mergeFilename.equals(cacheService.currentFilename)) {
                    Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                    intent.putExtra("com.britero.HolaComoEstas.extra.FILENAME", mergeFilename);
                    intent.putExtra("com.britero.HolaComoEstas.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(intent);
                }
            }
        }

        // Clears the bound flag and the load task reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge_millis;
     * the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * makes the receiver rebuild through refreshPlaylist.
     */
    private void loadPlaylist(long maxAge_millis) {
        Intent intent = new Intent(
                "com.britero.HolaComoEstas.Radio262721.PlaylistManager.action.LOAD", null, this,
                Radio262721_PlaylistManager.class);
        intent.putExtra(
                "com.britero.HolaComoEstas.PlaylistManager.extra.FILENAME", "Radio262721_playlist.json");
        intent.putExtra("com.britero.HolaComoEstas.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge_millis);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist, not the intent, so it
     * is set before the service starts; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.britero.HolaComoEstas.Radio262721.PlaylistManager.action.SAVE", null, this,
                Radio262721_PlaylistManager.class);
        intent.putExtra(
                "com.britero.HolaComoEstas.PlaylistManager.extra.FILENAME", "Radio262721_playlist.json");
        Radio262721_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Publishes a template built without items but with this screen's path, id and modes, then
     * asks the manager to fill it from the four parallel track arrays and save the result.
     * PLAYLIST_EXPANDED, or an ERROR broadcast with status ERROR_EXPANDING, ends the spinner
     * started here.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent(
                "com.britero.HolaComoEstas.Radio262721.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio262721_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Radio262721/radio_playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The same id onCreate gives an inline-built playlist.
        builder.id = getClass().getName();
        Playlist template = builder.build();
        Radio262721_PlaylistManager.setCurrentPlaylist(template);
        intent.putExtra(
                "com.britero.HolaComoEstas.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio262721_track_files);
        intent.putExtra(
                "com.britero.HolaComoEstas.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio262721_track_titles);
        intent.putExtra(
                "com.britero.HolaComoEstas.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio262721_track_descriptions);
        intent.putExtra(
                "com.britero.HolaComoEstas.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio262721_track_types);
        intent.putExtra("com.britero.HolaComoEstas.PlaylistManager.extra.FILENAME",
                "Radio262721_playlist.json");
        intent.putExtra("com.britero.HolaComoEstas.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Does nothing unless the service holds this playlist. The title is rewritten from the service
     * only when trackTitleView is null, which playTrack and onStop arrange by clearing it. While
     * playing, the one-second position polling is started.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }
        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int time = audioService.getCurrentPosition();
            if (time != -1) {
                setTimeText(TimeFormat.format(time));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }
        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
    }

    /**
     * Looks up the time view lazily and skips the update if the layout has none.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when no title view exists, so onSaveInstanceState still has it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets this playlist's current index, hands the playlist to the service and sends its play
     * action with the index; nothing plays when the adapter has no item at that index or no
     * service is connected. Binding happens here if needed, otherwise the UI refreshes at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, so the adapter must already show this playlist, which
        // updateList arranges.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setShowSongInfo(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.britero.HolaComoEstas.extra.TRACK_INDEX", index);
                startService(intent);
                // Makes the next updatePlaybackUi fetch the now-playing title from the service.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service. The receivers assign it to
     * playlist before calling, so current and fileTrackList are one object and the field-by-field
     * test compares it with the service's list. On a mismatch the service's list must still be
     * isSame with the new one, or the method returns and the service keeps its own; otherwise the
     * service's current track is located in the new list and its state copied before setPlaylist.
     */
    private void syncPlaylist(Playlist fileTrackList) {
        if (audioService != null && fileTrackList != null) {
            Playlist serviceTrackList = audioService.getPlaylist();
            if (serviceTrackList != null) {
                Playlist.ensureDefaults();
                Playlist current = playlist;
                boolean isMatch = true;
                if (current != serviceTrackList) {
                    // instanceof is false only when current is null, which counts as a mismatch.
                    if (current instanceof Playlist) {
                        if (!NullSafe.areEqual(serviceTrackList.title, current.title)
                                || !NullSafe.areEqual(serviceTrackList.id, current.id)
                                || !NullSafe.areEqual(serviceTrackList.source, current.source)
                                || !NullSafe.areEqual(serviceTrackList.folder, current.folder)
                                || !NullSafe.areEqual(serviceTrackList.shuffleMode, current.shuffleMode)
                                || !NullSafe.areEqual(serviceTrackList.sourceType, current.sourceType)
                                || !NullSafe.areEqual(serviceTrackList.repeatMode, current.repeatMode)
                                || !NullSafe.areEqual(serviceTrackList.timestamp, current.timestamp)
                                || !NullSafe.areEqual(serviceTrackList.items, current.items)
                                || !NullSafe.areEqual(serviceTrackList.path, current.path)) {
                            isMatch = false;
                        }
                    } else {
                        isMatch = false;
                    }
                }
                if (!isMatch) {
                    if (!serviceTrackList.isSame(fileTrackList)) {
                        return;
                    }

                    int currentTrack = serviceTrackList.getCurrentIndex();
                    // If the service's current track isn't at the stored index, look it up
                    // in the new playlist, first by item and then by URI.
                    if (currentTrack == -1
                            || !AudioItem.sameItem(serviceTrackList.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem serviceCurrentTrack = audioService.getCurrentItem();
                        if (serviceCurrentTrack != null) {
                            currentTrack = -1;
                            if (fileTrackList.items != null) {
                                int numTracks = fileTrackList.items.size();
                                // For example, if the service's track sat at index 2 of its list
                                // and appears at index 4 of the new one, this search sets
                                // currentTrack to 4; the URI search below runs only when no item
                                // is equal.
                                for (int i = 0; i < numTracks; i += 1) {
                                    if (serviceCurrentTrack.equals(fileTrackList.items.get(i))) {
                                        currentTrack = i;
                                        break;
                                    }
                                }
                            }
                            if (currentTrack == -1) {
                                String trackSignature = serviceCurrentTrack.uri;
                                if (fileTrackList.items != null && trackSignature != null) {
                                    int numTracks = fileTrackList.items.size();
                                    for (int i = 0; i < numTracks; i += 1) {
                                        AudioItem fileTrack = fileTrackList.items.get(i);
                                        if (trackSignature.equalsIgnoreCase(fileTrack.uri)) {
                                            currentTrack = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // A track found by neither search leaves -1, which fails isValidIndex, so the
                    // new list keeps the index it was loaded with.
                    if (fileTrackList.isValidIndex(currentTrack)) {
                        fileTrackList.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes over the service's playback state before the service receives
                // it.
                fileTrackList.state = audioService.getState();
            }
            audioService.setPlaylist(fileTrackList);
            audioService.playerType = 3;
        }
    }

    /**
     * Called from the stream listener or directly from onPrepareDialog. Task fields are cleared
     * first so a later cancel finds nothing running, and the dialog swap is posted to the main
     * handler instead of running inside the current call.
     */
    private void showStreamInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyStreamInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the info fields for a stream. With info, the title gets the current song after a blank
     * line, so item "Radio X" and song "Tune" give "Radio X", an empty line, then "Tune", and the
     * status text lists online state, listeners with limit, peak, maximum and bitrate through
     * localized formats. Without info only the item title and description remain; artist, album
     * and year are cleared either way, which hides those sections.
     */
    private void applyStreamInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // StreamInfo.empty() is compared by reference and treated like null.
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.listenerLimit))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Sets the mode on both this playlist and the service's, which may be different objects, then
     * stores its enum name under "PLAYLIST_MODE"; commit writes synchronously. A null or empty
     * message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceTrackList = null;
        if (audioService != null) {
            serviceTrackList = audioService.getPlaylist();
        }
        if (serviceTrackList != null) {
            serviceTrackList.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service changes mode through its own setRepeatMode; the enum name is stored under
     * "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Creating the Toast once and changing its text lets a new message replace one already
     * showing.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * -1 asks for the text color of the toolbar theme; any other value is used as given. If no
     * toolbar theme resolves, the previous themeColor stays. The accent color is derived from the
     * same theme with themeColor as fallback, and themeColor tints the control icons and texts.
     */
    private void applyTheme(int themeColor) {
        if (themeColor == -1) {
            int themeResourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.loadThemeColors(this, themeResourceId));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }

        accentColor = this.themeColor;
        int themeResourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.loadThemeColors(this, themeResourceId), this.themeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.themeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.themeColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Preferences file holding shuffle and repeat modes, separate from getPreferences, which holds
     * the scroll position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.britero.HolaComoEstas.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Checks, in order, writable external storage, a playlist, a valid index, a non-stream track
     * and, for ringtones only, phone service, showing a long toast for the first that fails. On
     * success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type; its outcome returns as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (!isExternalStorageMounted()) {
            String message = getString(
                    R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String message = getString(
                            R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.britero.HolaComoEstas.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.britero.HolaComoEstas.SetRingtoneService.AUDIO_FOLDER", playlist
                            .folder);
                    intent.putExtra("com.britero.HolaComoEstas.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every caller in this class passes one of the three RingtoneManager types, so the default
     * branch isn't reached from here.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads "listIndex" from this activity's preferences, 0 when absent, and scrolls there;
     * updateList calls it after every list update.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when the manager returns -1 because none is fully
     * visible, along with the playlist's state name and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.state.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The rule for autoplay: the service is stopped, or paused on a different playlist.
     */
    private boolean canAutoplay() {
        // Dereferences audioService and playlist without checks; both callers test them for null
        // first.
        return audioService.isStopped() ||
                (audioService.isPaused() && !playlist.isSame(audioService.getPlaylist()));
    }

    /**
     * The first call installs a PlaylistAdapter with this activity as its listeners; later calls
     * swap in the current playlist. After restoring the scroll, any pending autoplay runs once and
     * its flags are cleared; autoplay waits while the playlist or service is missing.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            if (canAutoplay()) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!autoPlay) {
                return;
            }
            if (canAutoplay()) {
                playTrack(0);
            }
        }
        autoPlay = false;
    }

    /**
     * A negative index is ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        Analytics.logEvent("Radio", "Play", "Radio262721");
    }

    /**
     * Each entry carries its action in the group id and the row index in the item id, which
     * onContextItemSelected reads back: 6 is track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound and 4 share. Nothing is added for an invalid index, and the info entry needs a
     * non-null item.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires phone service, matching the check in setAsSound.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio262721_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch color of -1 leaves the control bar background alone. swatchIndex goes to
     * applyTheme, where -1 selects the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchIndex) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(swatchIndex);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent screen is reachable only when the "material" theme is selected.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isThemeSelected(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. Its
     * result code is not used; the grant is checked again, and a granted one resumes the stored
     * request only if both pending fields are set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index. Prev
     * and next go to the service when it holds this playlist. Pause and stop are sent to the
     * service as intents, and the shuffle and repeat indicators switch modes with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:

                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // 0 is sent only when there is no playlist; otherwise the playlist's current
                    // index is sent as it is.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.britero.HolaComoEstas.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.britero.HolaComoEstas.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    Analytics.logEvent("Radio", "Play", "Radio262721");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * The item id is the row index from onCreateTrackContextMenu, and -1 passes to the base class.
     * Groups 1 to 3 set a sound, taking the write-settings step first when that grant is missing;
     * 4 shares; 6 opens the progress dialog whose prepare fetches track info; 11 to 19 download,
     * queue, cancel, play, pause, stop, release or delete through the audio and cache services.
     * Every handled group returns true even when its checks stop the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    // Uses describeTrack's text, or the app title in the listening_to format when
                    // that is empty; an error toast replaces the share when no track is found.
                    String trackInfo = "";
                    int error = -1;
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            trackInfo = describeTrack(track);
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to,
                                        AppTitles.getTitle(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        } else {
                            error = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        error = R.string.error_no_playlist;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem pendingItem = playlist.getItem(index);
                    if (pendingItem != null) {
                        this.pendingItem = pendingItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable()
                            && !track.type.isLiveStream()) {

                        // Distinct request codes from UniqueIds keep the PendingIntents apart,
                        // since Android treats PendingIntents with equal intents and the same
                        // request code as one, ignoring extras.
                        int actionResultCode = UniqueIds.next();
                        String title = track.title;
                        Intent playIntent = new Intent("com.britero.HolaComoEstas.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra(
                                "com.britero.HolaComoEstas.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.britero.HolaComoEstas.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.britero.HolaComoEstas.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.britero.HolaComoEstas.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio262721_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.britero.HolaComoEstas.extra.TITLE", title);
                        }

                        // The play intent also carries a pending intent that loads this playlist
                        // from its JSON file, next to the playlist id and manager action prefix;
                        // the title extra is added only when non-empty.
                        Intent playlistIntent = Radio262721_PlaylistManager.createLoadIntent(
                                this, "Radio262721_playlist.json");
                        playIntent.putExtra("com.britero.HolaComoEstas.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueIds.next(),
                                        playlistIntent, 0));

                        PendingIntent playIntentPending =
                                PendingIntent.getService(this,
                                        actionResultCode, playIntent, 0);
                        // With a connected cache service the download starts directly; otherwise
                        // AudioCacheService is started with the source URI, AUTOPLAY true and the
                        // play pending intent.
                        if (playIntentPending != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(
                                        track.uri,
                                        false, true, playIntentPending);
                            } else {
                                Intent intent = new Intent(
                                        "com.britero.HolaComoEstas.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.britero.HolaComoEstas.extra.FROM_URI",
                                        track.uri);
                                intent.putExtra("com.britero.HolaComoEstas.extra.AUTOPLAY", true);
                                intent.putExtra("com.britero.HolaComoEstas.extra.AUTOPLAY_INTENT",
                                        playIntentPending);
                                startService(intent);
                            }
                            Analytics.logEvent("Radio", "Play", "Radio262721");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    // Only downloadable, non-stream tracks can be queued, as in group 11.
                    if (track != null && track.isDownloadable()
                            && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(track.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.britero.HolaComoEstas.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.britero.HolaComoEstas.extra.FROM_URI",
                                    track.uri);
                            intent.putExtra("com.britero.HolaComoEstas.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        String fromUri = track.uri;
                        if (cacheService.cacheMap != null
                                && fromUri != null
                                && fromUri.length() > 0) {
                            CacheItem.CacheState cacheState = cacheService.cacheMap.getState(
                                    fromUri);
                            // Cancels only while the track is queued or downloading, sending the
                            // URI, the current time and the cache file name to FileDownloader.
                            if (cacheState == CacheItem.CacheState.QUEUED ||
                                    cacheState == CacheItem.CacheState.DOWNLOADING) {
                                Intent intent = new Intent(
                                        "com.britero.HolaComoEstas.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(),
                                        FileDownloader.class);
                                intent.putExtra("com.britero.HolaComoEstas.extra.FROM_URI",
                                        fromUri);
                                intent.putExtra("com.britero.HolaComoEstas.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                intent.putExtra("com.britero.HolaComoEstas.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFilename);
                                cacheService.startService(intent);

                            }
                        }
                    }
                }
                break;
            case 14:
            case 15: {
                playTrack(index);
                Analytics.logEvent("Radio", "Play", "Radio262721");
                break;
            }
            case 16:
                // Pause and stop act only on the row that is current in the playlist the service
                // is playing.
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist())
                        && playlist.isCurrent(index)) {
                    audioService.playerType = 3;
                    audioService.setShowSongInfo(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist())
                        && playlist.isCurrent(index)) {
                    audioService.playerType = 3;
                    audioService.setShowSongInfo(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case 18:
                // For the current row the service releases the track before the cache level drops
                // to 0; other rows only need the cache service. The list is redrawn only when
                // something changed.
                if (audioService != null && playlist != null) {
                    boolean unpinned = false;
                    if (playlist.isSame(audioService.getPlaylist())
                            && playlist.isCurrent(index)) {
                        audioService.playerType = 3;
                        audioService.setShowSongInfo(false);
                        audioService.releaseTrack();
                        if (cacheService != null) {
                            cacheService.setItemLevel(playlist.getItemUri(index), 0);
                        }
                        unpinned = true;
                    } else if (cacheService != null) {
                        cacheService.setItemLevel(playlist.getItemUri(index), 0);
                        unpinned = true;
                    }
                    if (unpinned) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy of the track, directly or through a DELETE intent when
                // the cache service isn't connected.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(track.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.britero.HolaComoEstas.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.britero.HolaComoEstas.extra.FROM_URI",
                                    track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the
     * RecyclerView and layout manager exist before any updateList, and saved state is read before
     * the playlist path is chosen, since showingTrackInfo and trackInfoPending decide the load's
     * max age. The playlist comes from a manager already at work, from a new manager load, or is
     * built inline; only the inline path calls updateList here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio262721_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id written in radio_controls on the inflated root.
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
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = AppTitles.getCurrentIndex(this);
        }

        // True when the info dialog was showing or its fetch was still running, so the playlist
        // load below passes a max age of 0.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // These keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay only on a fresh launch not opened from a notification, so rotation or returning
        // from the notification doesn't restart playback.
        autoPlay = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, no new request is sent and its
        // broadcast will deliver the playlist. On a fresh launch both flags are set from
        // Playlist.isExpandable, and the spinner shows if the manager is expanding.
        if (Radio262721_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Radio262721_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours; 0 is passed while track info is showing or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Inline build from four parallel string arrays, which must all exist and have
                // equal lengths; otherwise builder.items stays null. For three entries, three
                // AudioItems are added in resource order, each with its file as URI.
                // AudioType.valueOf throws IllegalArgumentException if a type string names no
                // constant.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Radio262721/radio_playlist_0";
                builder.buildState = Playlist.Builder.BuildState.BUILDING;
                int count = 0;
                int fileIndex = 0;
                Resources resources = getResources();
                String[] fileList = resources.getStringArray(
                        R.array.Radio262721_track_files);
                String[] nameList = resources.getStringArray(
                        R.array.Radio262721_track_titles);
                String[] descList = resources.getStringArray(
                        R.array.Radio262721_track_descriptions);
                String[] typeList = resources.getStringArray(
                        R.array.Radio262721_track_types);
                builder.items = null;
                builder.buildState = Playlist.Builder.BuildState.BUILDING;
                buildItems: {
                    if (fileList != null && nameList != null && descList != null
                            && typeList != null
                            && fileList.length == nameList.length
                            && fileList.length == descList.length
                            && fileList.length == typeList.length) {
                        builder.items = new ArrayList<>(fileList.length);
                        count = fileList.length;
                        for (fileIndex = 0; fileIndex < count; fileIndex += 1) {
                            // CANCELLED leaves the labelled block before the timestamp and the
                            // BUILT state are set.
                            if (builder.buildState == Playlist.Builder.BuildState.CANCELLED) {
                                break buildItems;
                            }
                            String file = fileList[fileIndex];
                            AudioItem.AudioType type = AudioItem.AudioType.valueOf(typeList[fileIndex]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = file;
                            itemBuilder.title = nameList[fileIndex];
                            itemBuilder.description = descList[fileIndex];
                            itemBuilder.type = type;
                            AudioItem track = itemBuilder.build();
                            builder.items.add(track);
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.buildState = Playlist.Builder.BuildState.BUILT;
                }
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                updateList();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAd);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyTheme(-1);
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields each time it shows; every optional section
     * hides its heading, separator and text when its field is null or empty. Dialog 3 starts the
     * info fetch for pendingItem each time it is prepared: a stream queries its status unless it
     * last failed, an asset is read through a file descriptor, and anything else through its URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(
                                            R.id.title_text);
                    if (titleTextView != null) {
                        String text = trackInfoTitle;
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.track_has_no_title);
                        }

                        titleTextView.setText(text);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View separator = trackInfoView.findViewById(R.id.artist_line);
                    TextView value = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackInfoArtist);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    value = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackInfoAlbum);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    value = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackInfoYear);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    value = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackInfoShoutcast);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    value = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackInfoDescription);
                            value.setVisibility(View.VISIBLE);

                            // Posting lets the restored offset apply after the dialog has been
                            // laid out.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }

                }
                break;

            case 3:
                final AudioItem item = pendingItem;
                // With no item the dialog is removed on a later message instead of in the middle
                // of preparing it.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                } else if (item.type.isLiveStream()) {
                    // A repeated request for the stream that last failed skips the query and shows
                    // the info with no status.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfoLoaded(StreamInfo info) {
                                // Remember streams that returned nothing so they aren't queried again.
                                if (info == null || info == StreamInfo.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showStreamInfo(item, info);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        infoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showStreamInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(final String title, final String album,
                                                      final String artist, final String year) {
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // An empty fetched title falls back to the item's title,
                                        // and the stream status text is cleared.
                                        trackInfoTitle = title != null && title.length() > 0
                                                ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                        infoTask = assetTask;
                        try {
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "radio" and URI "a.mp3" open "radio/a.mp3".
                            String assetPath = item.uri;
                            String assetBase = playlist.folder;
                            if (assetBase != null && !"".equals(assetBase)) {
                                assetPath = assetBase + "/" + assetPath;
                            }
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        applyStreamInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask urlTask = new UrlInfoTask(metadataListener);
                        infoTask = urlTask;
                        urlTask.execute(item.uri);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Managed dialogs are created once per id and reused, so trackInfoView is inflated once and
     * refilled in onPrepareDialog. OK and cancel on dialog 2 clear showingTrackInfo. Cancelling
     * the indeterminate dialog 3 while a task runs cancels it and removes the dialog, so the next
     * request builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        ProgressDialog progress = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            case 3:
                dialog = progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The refresh item stays only when needRefresh is set, and a spinner requested before the menu
     * existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the content ad into the same layout that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAd);
    }

    /**
     * Cancels any running info task and drops the pending item and the service reference before
     * the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share prefers the service's now-playing text, skipping the no_track text, and appends the
     * URI of a remote item; without a current service track it describes the playlist's current
     * track, and with neither it falls back to the app title. Shuffle items leave handled false,
     * so the base class also sees them. Refresh saves the scroll position first so updateList can
     * restore it after the rebuild.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:

                String trackInfo = "";
                if (audioService != null && audioService.hasCurrentTrack()) {

                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    trackInfo = describeTrack(track);
                }
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to,
                            AppTitles.getTitle(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                saveScrollPosition();
                refreshPlaylist();
                Analytics.logEvent("Radio", "Refresh", "Radio262721");
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving the scroll position on pause lets updateList restore it when the list is next filled.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission, and pendingSoundType holds the track
     * index. A denial does nothing, and both pending fields are cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1 :
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2 :
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3 :
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Only a manager-backed playlist reacts: status EXPANDED reruns the expansion and SAVED
     * reloads with a 24-hour max age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Radio262721_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The info dialog's scroll offset is taken from its
     * live view only while it is showing; otherwise no offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds with the START action unless a bind is done or pending, then registers each of the
     * three receivers that is missing. updatePlaybackUi does nothing while audioService is null;
     * onServiceConnected repeats it after binding.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.britero.HolaComoEstas.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.britero.HolaComoEstas.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.britero.HolaComoEstas.broadcast.STATE_CHANGED");
            filter.addAction("com.britero.HolaComoEstas.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.britero.HolaComoEstas.broadcast.POSITION_CHANGED");
            filter.addAction("com.britero.HolaComoEstas.broadcast.TRACK_CHANGED");
            filter.addAction("com.britero.HolaComoEstas.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.britero.HolaComoEstas.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.britero.HolaComoEstas.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.britero.HolaComoEstas.Radio262721.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.britero.HolaComoEstas.Radio262721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.britero.HolaComoEstas.Radio262721.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.britero.HolaComoEstas.Radio262721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.britero.HolaComoEstas.Radio262721.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves a manager-backed playlist unless the manager is already saving or expanding, cancels
     * the cache sync, unbinds, unregisters all three receivers and drops cached views so they are
     * looked up again. Nulling trackTitleView also makes the next updatePlaybackUi rewrite the
     * title.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio262721_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.britero.HolaComoEstas.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.britero.HolaComoEstas.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles manager results. For LOADED and EXPANDED, isRadioPlaylist is computed before the
     * local playlist is declared, so it tests the field still holding the old list: the service
     * adopts the new list only when it exists and holds no playlist or one isSame with the old.
     * The manager's current playlist then replaces the field with repeat reset to OFF and goes
     * through syncPlaylist and updateList. NOT_LOADED rebuilds from resources, and an ERROR with
     * status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isRadioPlaylist = true;
            if ("com.britero.HolaComoEstas.Radio262721.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSame(playlist)) {
                    isRadioPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist = Radio262721_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio262721.this.playlist = playlist;
                    Radio262721.this.playlist.repeatMode = repeatMode;
                    Radio262721.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Radio262721.this.playlist);
                    updateList();
                    // Only LOADED saves here; the expansion request sent by refreshPlaylist
                    // already carries SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (isRadioPlaylist) {
                        // audioService is non-null here, since a null service sets isRadioPlaylist
                        // to false.
                        audioService.setPlaylist(Radio262721.this.playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if ((audioService != null)
                            && (isPlayingThisPlaylist())
                            && (audioService.getState()
                            == AudioService.PlaybackState.Paused)) {
                        startBlinker();
                    }
                }
            } else if ("com.britero.HolaComoEstas.Radio262721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                refreshPlaylist();
            } else if ("com.britero.HolaComoEstas.Radio262721.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSame(playlist)) {
                    isRadioPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist = Radio262721_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio262721.this.playlist = playlist;
                    Radio262721.this.playlist.repeatMode = repeatMode;
                    Radio262721.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Radio262721.this.playlist);
                    updateList();
                    if (isRadioPlaylist) {
                        audioService.setPlaylist(Radio262721.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.britero.HolaComoEstas.Radio262721.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.britero.HolaComoEstas.Radio262721.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.britero.HolaComoEstas.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that isn't a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Everything is ignored unless the service holds this playlist. State changes update buttons,
     * progress, title and blinking and then redraw the rows; position changes move the bar and
     * time; now-playing text changes update the title; errors show their message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.britero.HolaComoEstas.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.britero.HolaComoEstas.extra.STATE");
                // The STATE extra must be present and name a PlaybackState constant, or valueOf
                // throws.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(
                        stateName);
                switch (playbackState) {
                    // Stopped clears the title only when it doesn't already show no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlinker();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows pause and zero progress; Playing restarts polling through
                    // updatePlaybackUi; Paused shows play and blinks the time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.britero.HolaComoEstas.broadcast.POSITION_CHANGED".equals(action)) {
                int time = intent.getIntExtra("com.britero.HolaComoEstas.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(time);
                    setTimeText(TimeFormat.format(time));
                } else {
                    setTimeText(TimeFormat.format(time));
                }
            } else if ("com.britero.HolaComoEstas.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.britero.HolaComoEstas.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a new text arriving while stopped blanks the title
                // unless it already shows no_track, matching the Stopped case.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.britero.HolaComoEstas.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.britero.HolaComoEstas.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.britero.HolaComoEstas.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with this playlist; owner must be assigned
     * before execute, since every member is reached through it. The Boolean result says whether
     * any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio262721 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean changed = false;
            if (playlist != null && owner.cacheService != null) {
                // Read-only storage counts here, since only the existence of cached files is
                // tested.
                String storageState = Environment.getExternalStorageState();
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean onWifi = NetworkUtils.isOnWifi();
                if (owner.audioService != null) {
                    // When another playlist is playing, thisPlaylist is false and no row of this
                    // playlist is treated as current.
                    boolean thisPlaylist = owner.playlist.isSame(owner.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (thisPlaylist) {
                        currentTrack = owner.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    int playlistSize = owner.playlist.getCount();
                    for (int i = 0; i < playlistSize && !isCancelled(); i += 1) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String itemPath = audioItem.uri;
                        boolean isCurrentItem;
                        // URIs are normalised and then compared case-insensitively.
                        if (currentTrack != null && audioItem.uri != null && currentTrack.uri != null) {
                            isCurrentItem = AudioItem.normalizeUri(audioItem.uri)
                                    .equalsIgnoreCase(AudioItem.normalizeUri(currentTrack.uri));
                        } else {
                            isCurrentItem = false;
                        }
                        if (owner.cacheService.hasItem(itemPath)) {
                            CacheItem cacheItem = owner.cacheService.getItem(itemPath);
                            // A flagged record loses its flag when its file is gone; an unflagged
                            // DOWNLOADED record gains the flag if the file exists, or drops to
                            // NONE if not.
                            if (cacheItem.flagged) {
                                // A flagged item must still have its file
                                if (!(storageAvailable && owner.isCachedFile(cacheItem.localPath))) {
                                    owner.cacheService.setItemFlag(itemPath, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && owner.isCachedFile(cacheItem.localPath)) {
                                    owner.cacheService.setItemFlag(itemPath, true);
                                } else {
                                    owner.cacheService.setItemStatus(itemPath,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheStatus = cacheItem.state;
                            // On Wi-Fi, QUEUED records of downloadable non-stream items are queued
                            // again; a PLAYING or STREAMING record that isn't the current track of
                            // this playlist becomes STOPPED.
                            if (onWifi && cacheStatus == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable()
                                        && !audioItem.type.isLiveStream()) {
                                    owner.cacheService.queueDownload(audioItem.uri);
                                }
                            } else if ((cacheStatus == CacheItem.CacheState.PLAYING ||
                                    cacheStatus == CacheItem.CacheState.STREAMING)
                                    && (!thisPlaylist || !isCurrentItem)) {
                                owner.cacheService.setItemStatus(itemPath,
                                        CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row takes STREAMING, PLAYING or PAUSED from the service.
                        if (thisPlaylist && isCurrentItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService
                                            .setItemStatus(itemPath, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService
                                            .setItemStatus(itemPath, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService
                                        .setItemStatus(itemPath, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the flag and DOWNLOADED checks run, with the same
                    // outcomes as above.
                    int playlistSize = owner.playlist.getCount();
                    for (int i = 0; i < playlistSize && !isCancelled(); i += 1) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String itemPath = audioItem.uri;
                        if (owner.cacheService.hasItem(itemPath)) {
                            CacheItem cacheItem = owner.cacheService.getItem(itemPath);
                            if (cacheItem.flagged) {
                                if (storageAvailable && owner.isCachedFile(cacheItem.localPath)) {
                                    continue;
                                }
                                owner.cacheService.setItemFlag(itemPath, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && owner.isCachedFile(cacheItem.localPath)) {
                                    owner.cacheService.setItemFlag(itemPath, true);
                                } else {
                                    owner.cacheService.setItemStatus(itemPath,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws only when the pass changed something and wasn't cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsRefresh = (Boolean) result;
            if (!isCancelled() && needsRefresh && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
