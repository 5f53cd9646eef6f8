package com.britero.HolaComoEstas;

/**
 * What a SHOUTCAST server reports about its stream in the /7.html status reply.
 */
public class StreamInfo {
    /**
     * All zeros and title "", so an empty reply reads as offline with no song.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int online;
    public final int currentListeners;
    public final int listenerLimit;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    private StreamInfo(int online, int currentListeners, int listenerLimit, int peakListeners,
                       int maxListeners, int bitrate, String songTitle) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.listenerLimit = listenerLimit;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The shared instance standing for a missing or unreadable reply; callers compare with ==.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * Never null; "" when the server reports no song.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a reply such as {@code <html><body>1,1,4,100,1,128,Artist - Song</body></html>}:
     * current listeners, stream status (1 = online), peak listeners, max listeners, unique
     * listeners, bitrate and song title, which may hold commas itself. The max listeners field
     * gives both listenerLimit and maxListeners; unique listeners is not used. A missing, short or
     * unparsable reply gives empty().
     */
    static StreamInfo parse(String reply) {
        if (reply == null) {
            return EMPTY;
        }
        // Tags are stripped, then split into at most 7 parts so commas in the title stay:
        // "...,128,Artist, The - Song" gives "Artist, The - Song".
        String[] fields = reply.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // An empty or tag-only reply splits into one field.
        if (fields.length < 7) {
            return EMPTY;
        }
        try {
            int currentListeners = Integer.parseInt(fields[0].trim());
            int online = Integer.parseInt(fields[1].trim());
            int peakListeners = Integer.parseInt(fields[2].trim());
            int maxListeners = Integer.parseInt(fields[3].trim());
            // fields[4], unique listeners, is skipped.
            int bitrate = Integer.parseInt(fields[5].trim());
            // The reply lists current listeners before status; the constructor takes status first.
            return new StreamInfo(online, currentListeners, maxListeners, peakListeners,
                    maxListeners, bitrate, fields[6].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }
}
