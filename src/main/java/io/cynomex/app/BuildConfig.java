package io.cynomex.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "io.cynomex.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "1.3.3";

    public static final String API_BASE_URL = "https://tunnel-api.example/api/v1";
    public static final String BOT_URL = "https://t.me/tunnel_example_bot";
}
