package com.britero.HolaComoEstas;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, album, artist and year tags of an asset file. The task owns the descriptor it
 * runs on and closes it.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final TrackInfoTask.Listener listener;

    public AssetInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns title, album, artist and year in that order; all stay null when the file can't be
     * read.
     */
    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        String[] tags = new String[4];
        // A null or empty argument gives four null tags, and no descriptor is touched.
        AssetFileDescriptor fd = params != null && params.length > 0 ? params[0] : null;
        if (fd == null) {
            return tags;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            tags[0] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            tags[1] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags[2] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags[3] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            // Releasing and closing each have their own try, so a failure in one still runs the
            // other.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fd.close();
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
            // tags always has four slots, and any of them may be null.
            listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
