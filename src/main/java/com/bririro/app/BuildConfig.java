package com.bririro.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.orbitiptv.player.debug";
    public static final String OFFICIAL_APPLICATION_ID = "com.orbitiptv.player";
    public static final String OFFICIAL_SIGNING_CERT_SHA256 = "";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.0.16-debug";
    public static final String APP_UPDATE_CHANNEL = "stable";
    public static final int VERSION_CODE = 17;
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final long BUILD_TIMESTAMP_UTC = 0L;
    public static final String XTREAM_DEV_SERVER = "";
    public static final String XTREAM_DEV_USERNAME = "";
    public static final String XTREAM_DEV_PASSWORD = "";
    public static final String XTREAM_DEV_NAME = "";
    public static final String M3U_DEV_URL = "";
    public static final String M3U_DEV_NAME = "";
}
