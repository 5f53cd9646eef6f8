package com.britero.HolaComoEstas;

import android.os.AsyncTask;

/**
 * Base of the background tasks that look up a track's info, so the screen can keep and cancel
 * whichever one runs. Params is what the task runs on, Result what it hands its listener.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Told a file's tags on the main thread; a tag is null when the file lacks it or could not be
     * read. Not called once the task is cancelled.
     */
    public interface Listener {
        /**
         * UrlInfoTask passes the tags in this order, from its result indices 0 to 3.
         */
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }
}
