package org.lorvavex.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "org.lorvavex.app";
    public static final String BUILD_TYPE = "release";
    public static final String SERVER_URL = "https://app-server.example";
    public static final int VERSION_CODE = 24;
    public static final String VERSION_NAME = "1.0";
    public static final boolean PLAY_STORE = false;
}
