package com.quasazo.config;

/**
 * The screens MainActivity shows in its fragment space; the value is the fragment tag and back
 * stack name.
 */
public enum FragmentType {
    MAIN_VIEWPAGER_FRAGMENT("MAIN_VIEWPAGER_FRAGMENT"),
    PLAYER_FRAGMENT("PLAYER_FRAGMENT"),
    PLAYER_SETTINGS_FRAGMENT("PLAYER_SETTINGS_FRAGMENT"),
    PREMIUM_FRAGMENT("PREMIUM_FRAGMENT"),
    PROFILE_FRAGMENT("PROFILE_FRAGMENT");

    private final String value;

    FragmentType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
