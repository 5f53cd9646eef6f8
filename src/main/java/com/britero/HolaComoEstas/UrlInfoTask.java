package com.britero.HolaComoEstas;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title, album, artist and year tags of a file given by URL or path.
 */
public class UrlInfoTask extends TrackInfoTask<String, String[]> {
    private final TrackInfoTask.Listener listener;

    public UrlInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns title, album, artist and year in that order; all stay null when the file can't be
     * read.
     */
    @Override
    protected String[] doInBackground(String... params) {
        // Always four entries, so onPostExecute can index them without checks.
        String[] tags = new String[4];
        // No argument gives a null url rather than an index error.
        String url = params != null && params.length > 0 ? params[0] : null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            tags[0] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            tags[1] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags[2] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags[3] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // Released on every path, failing or not.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return tags;
    }

    /**
     * Runs only when the task was not cancelled.
     */
    @Override
    protected void onPostExecute(String[] tags) {
        if (listener != null) {
            listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
