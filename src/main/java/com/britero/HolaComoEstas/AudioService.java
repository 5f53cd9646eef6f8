/*
 * Plays a playlist's tracks one MediaPlayer at a time, driven by start actions, and reports state,
 * track, now-playing text, pause position and errors as local broadcasts. A PLAY naming a playlist
 * it doesn't hold sends that playlist's load intent and parks the id, track and title; when the
 * playlist arrives through onPlaylistLoaded or onPlaylistExpanded, the static instance receives it
 * on the main looper and starts playing. playTrack prepares asynchronously, onPrepared starts
 * playback in the foreground, and onCompletion asks the playlist for the next track. The playback
 * state is copied into the playlist's state field whenever it changes here.
 */
package com.britero.HolaComoEstas;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Clients bind for its state and start it with
 * actions; every change goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the span from setDataSource until onPrepared; the names travel as
     * EXTRA_STATE strings.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public static final String
            ACTION_START = "com.britero.HolaComoEstas.audio.action.START",
            ACTION_PLAY = "com.britero.HolaComoEstas.audio.action.PLAY",
            ACTION_PAUSE = "com.britero.HolaComoEstas.audio.action.PAUSE",
            ACTION_STOP = "com.britero.HolaComoEstas.audio.action.STOP",
            ACTION_PREVIOUS = "com.britero.HolaComoEstas.audio.action.PREVIOUS",
            ACTION_NEXT = "com.britero.HolaComoEstas.audio.action.NEXT";
    public static final String
            EXTRA_TRACK_INDEX = "com.britero.HolaComoEstas.extra.TRACK_INDEX",
            EXTRA_PLAYER_TYPE = "com.britero.HolaComoEstas.extra.PLAYER_TYPE",
            EXTRA_PLAYLIST_ID = "com.britero.HolaComoEstas.extra.PLAYLIST_ID",
            EXTRA_TITLE = "com.britero.HolaComoEstas.extra.TITLE",
            EXTRA_PLAYLIST_LOAD_INTENT = "com.britero.HolaComoEstas.extra.PLAYLIST_LOAD_INTENT",
            EXTRA_STATE = "com.britero.HolaComoEstas.extra.STATE",
            EXTRA_NOW_PLAYING_TEXT = "com.britero.HolaComoEstas.extra.NOW_PLAYING_TEXT",
            EXTRA_SEEK_POSITION = "com.britero.HolaComoEstas.extra.SEEK_POSITION",
            EXTRA_ERROR_MESSAGE = "com.britero.HolaComoEstas.extra.ERROR_MESSAGE";
    public static final String
            BROADCAST_STATE_CHANGED = "com.britero.HolaComoEstas.broadcast.STATE_CHANGED",
            BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.britero.HolaComoEstas.broadcast.NOW_PLAYING_TEXT_CHANGED",
            BROADCAST_POSITION_CHANGED = "com.britero.HolaComoEstas.broadcast.POSITION_CHANGED",
            BROADCAST_TRACK_CHANGED = "com.britero.HolaComoEstas.broadcast.TRACK_CHANGED",
            BROADCAST_ERROR = "com.britero.HolaComoEstas.broadcast.ERROR";
    /**
     * Both startForeground calls use this id, so the notification built on resume or prepare
     * replaces the earlier one.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, so a playlist loaded or expanded elsewhere can reach it.
     */
    private static AudioService instance;

    /**
     * Kept across requests: a PLAY without EXTRA_PLAYER_TYPE keeps the last value, and every state
     * broadcast carries it.
     */
    int playerType;
    /**
     * Null until setPlaylist; while null, PREVIOUS and NEXT are ignored.
     */
    private Playlist playlist;
    /**
     * Null between tracks; playTrack releases the old player before it makes a new one.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean showSongInfo;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The playlist id and track that a PLAY waits for while the playlist loads; its title is shown
     * meanwhile.
     */
    private String waitingPlaylistId;
    /**
     * -1 asks for no particular track, so play resumes or starts the playlist's current track.
     */
    private int waitingTrackIndex = -1;
    private String waitingTitle;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // On Android O and later the "audio_player" channel used by buildNotification must exist
        // before the notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_player",
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releaseTrack();
        // Cleared only if it still points here, so it never drops a newer instance.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action and changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Waits only when both an id and a load intent are given and no playlist is held or
            // the held one has another id; otherwise the current playlist is used.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                // Plays once the playlist manager hands over that playlist.
                waitingPlaylistId = playlistId;
                waitingTrackIndex = index;
                waitingTitle = intent.getStringExtra(EXTRA_TITLE);
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // With the id cleared, no later delivery of that playlist starts playback.
                    waitingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // playTrack stops the player when the playlist has no item at the index returned
                // here.
                playTrack(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // MANUAL here and AUTOMATIC in onCompletion let the playlist tell a skip from a
                // track's end.
                playTrack(playlist.next(Playlist.AdvanceMode.MANUAL));
            }
        }
        // The service is not recreated by the system after it is killed.
        return START_NOT_STICKY;
    }

    /**
     * Resumes a paused track when asked for it or for no track; otherwise starts the track, or the
     * playlist's current one.
     */
    private void play(int index) {
        // Example: paused on track 2, a PLAY with -1 or 2 resumes, while a PLAY with 3 starts
        // track 3 afresh; with index -1 the current index is never read.
        if (state == PlaybackState.Paused && (index < 0 || index == playlist.getCurrentIndex())) {
            player.start();
            setState(PlaybackState.Playing);
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (playlist != null) {
            // Example: no track chosen yet and current index -1 gives max(-1, 0) = 0, the first
            // track.
            playTrack(index >= 0 ? index : Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    private void playTrack(int index) {
        releasePlayer();
        // A missing item, such as an index past the end or -1, stops the player instead.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            stop();
            return;
        }
        // Set before preparing, so the playlist's current index follows the track even if
        // preparing fails.
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets sit under the playlist's folder when it has one: folder "music" and URI
                // "a.mp3" open "music/a.mp3".
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Sent before prepareAsync, so listeners see Preparing and the new text before
            // onPrepared can run.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                    .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset or bad source ends here: fail stops the player and broadcasts the
            // message.
            fail(e.getMessage());
        }
    }

    private void pause() {
        // Only a playing track pauses; a PAUSE while Preparing is ignored. The position goes out
        // so the screen can show where it stopped.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED)
                    .putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition()));
        }
    }

    private void stop() {
        releaseTrack();
        // releaseTrack resets the state without telling anyone; this setState is what broadcasts
        // Stopped.
        setState(PlaybackState.Stopped);
        stopForeground(true);
    }

    /**
     * Stops with the player's error, which the screen shows as its title.
     */
    private void fail(String detail) {
        // Built before stop, because stop clears currentItem and the title would be lost.
        String message = getString(R.string.error_playing_track,
                currentItem != null ? currentItem.title : "", detail != null ? detail : "");
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    /**
     * At a track's end the playlist chooses the next one; with none the player stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int next = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
        if (next >= 0) {
            playTrack(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(String.valueOf(what));
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    private Notification buildNotification() {
        // Tapping the notification opens Radio262721 with the fromNotification extra;
        // FLAG_UPDATE_CURRENT replaces the extras of a pending intent that already exists.
        Intent intent = new Intent(this, Radio262721.class).putExtra("fromNotification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, "audio_player")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the same state so code holding only the playlist can read it.
            playlist.state = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets the default category, so receivers filtering on it match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Lets go of the current track and its player.
     */
    public void releaseTrack() {
        releasePlayer();
        currentItem = null;
        // Reset silently; callers that must report Stopped, like stop, broadcast it themselves.
        if (state != PlaybackState.Stopped) {
            state = PlaybackState.Stopped;
            if (playlist != null) {
                playlist.state = state;
            }
        }
    }

    static void onPlaylistLoaded(Playlist loaded) {
        takeWaitingPlaylist(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        takeWaitingPlaylist(expanded);
    }

    /**
     * Called on the playlist manager's thread: a service waiting for this playlist takes it and
     * plays the track it was asked for.
     */
    private static void takeWaitingPlaylist(final Playlist loaded) {
        // The instance is read once into a local, so a concurrent onDestroy clearing it cannot
        // change the check or the posted work.
        final AudioService service = instance;
        if (service != null && loaded != null && loaded.id != null
                && loaded.id.equals(service.waitingPlaylistId)) {
            // Posted to the main looper, where onStartCommand and the player callbacks also run,
            // so the playlist swap and playback happen there rather than on the manager's thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Cleared first, so getNowPlayingText shows the real track and a repeated
                    // delivery of the same playlist does not match again.
                    service.waitingPlaylistId = null;
                    service.waitingTitle = null;
                    service.setPlaylist(loaded);
                    // A waiting index of -1 plays the playlist's current track, or the first one.
                    service.play(service.waitingTrackIndex);
                }
            });
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Milliseconds into the current track, -1 without one.
     */
    public int getCurrentPosition() {
        if (currentItem == null) {
            return -1;
        }
        // While Preparing the position reads 0, since the player has not started.
        return state == PlaybackState.Playing || state == PlaybackState.Paused
                ? player.getCurrentPosition() : 0;
    }

    /**
     * The track's title, with its artist when song info is shown.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            // Before any track, the title of the playlist being waited for is shown, else the
            // no_track text.
            return waitingTitle != null ? waitingTitle : getString(R.string.no_track);
        }
        if (showSongInfo && currentItem.artist != null && currentItem.artist.length() > 0) {
            // Example: artist "A" and title "T" give "A - T"; an empty artist shows only the
            // title.
            return currentItem.artist + " - " + currentItem.title;
        }
        return currentItem.title;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Does not touch the player; the next PLAY or skip uses the new playlist.
        this.playlist = playlist;
    }

    public void setShowSongInfo(boolean showSongInfo) {
        this.showSongInfo = showSongInfo;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
