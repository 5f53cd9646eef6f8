package com.britero.HolaComoEstas;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background; the result is true only if every file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final ResultListener listener;

    public FileDeleteTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // A failed delete is recorded but does not stop the loop, so the remaining paths are
            // still tried.
            if (!new File(path).delete()) success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread.
        listener.onResult(success);
    }

    public interface ResultListener {
        void onResult(boolean success);
    }
}
