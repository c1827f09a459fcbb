package com.quasazo.config;

/**
 * Application-wide settings. The directories are filled in at start by PartyPlayerApplication.
 */
public class Config {
    public static final String PACKAGE_NAME = "com.quasazo.app";

    // Base URL of the app's server; RequestManager appends the endpoint names. Tests and the
    // start point it at the local stand-in.
    public static String API_URL = "https://api.example/partyplayer/api/v1/";

    // Root URL of the YouTube Data API, handed to the YouTube.Builder in YouTubeSearch.
    public static String YOUTUBE_API_URL = "https://www.googleapis.com/";

    public static String GOOGLE_API_KEY = "GOOGLE_API_KEY";

    // Videos cued by the owner's player while the session has no song yet.
    public static String DEFAULT_YOUTUBE_VIDEO_IDS = "qZ3kP9wLm2A,Tr7_bN4xQe1,mK8-dS2vYh0";

    public static String APP_DIR;
    public static final String CACHE_DIR_NAME = "cache";
    public static String CACHE_DIR;

    public static String DATABASE_FILE_PATH;
    public static String DATABASE_FILE_PATH_INTERNAL;
    public static String DATABASE_FILE_PATH_SD;
}
