package com.quasazo.config;

/**
 * Playback state of the owner's player.
 */
public enum PlayerStateType {
    PLAYING("PLAYING"),
    PAUSED("PAUSED");

    private final String value;

    PlayerStateType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
