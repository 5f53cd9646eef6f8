package com.britero.HolaComoEstas;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context) {
        // A stored name that is no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
