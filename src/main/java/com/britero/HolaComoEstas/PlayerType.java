package com.britero.HolaComoEstas;

/**
 * How the player presents its tracks.
 */
public enum PlayerType {
    /**
     * The single constant, so any switch on the type sees only this case.
     */
    STREAM
}
