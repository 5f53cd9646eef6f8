package com.britero.HolaComoEstas;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Asks a stream's host for its SHOUTCAST status reply (/7.html on the stream's host and port) and
 * hands the parsed StreamInfo to the listener; any failure gives StreamInfo.empty().
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {
    /**
     * Applies to the connect and to each read separately, so a slow reply can take longer than 10
     * s in all.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Told the result on the main thread; not called once the task is cancelled.
     */
    public interface Listener {
        void onStreamInfoLoaded(StreamInfo info);
    }

    private final StreamInfoTask.Listener listener;

    public StreamInfoTask(StreamInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            int port = streamUrl.getPort() != -1 ? streamUrl.getPort() : streamUrl.getDefaultPort();
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), port, "/7.html");
            URLConnection urlConnection = statusUrl.openConnection();
            // A scheme such as ftp yields another connection type; https passes, its connection
            // being a subclass.
            if (!(urlConnection instanceof HttpURLConnection)) {
                return StreamInfo.empty();
            }
            connection = (HttpURLConnection) urlConnection;
            // SHOUTCAST servers answer /7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamInfo.empty();
            }
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Line breaks are dropped; parse only needs the one-line body.
                    body.append(line);
                }
            } finally {
                reader.close();
            }
            return StreamInfo.parse(body.toString());
        } catch (IOException e) {
            e.printStackTrace();
            return StreamInfo.empty();
        } catch (RuntimeException e) {
            // A missing URL or one Java can't take apart.
            e.printStackTrace();
            return StreamInfo.empty();
        } finally {
            // Runs on every return path, including the early empty ones.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Runs only when the task was not cancelled.
     */
    @Override
    protected void onPostExecute(StreamInfo info) {
        // listener may be null; the result is then discarded.
        if (listener != null) {
            listener.onStreamInfoLoaded(info);
        }
    }
}
