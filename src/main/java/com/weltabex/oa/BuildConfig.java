package com.weltabex.oa;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.weltabex.oa";
    public static final String BUILD_TYPE = "release";
    public static final String AUTH_BASE_URL = "https://oa.example";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "1.0.8";
    public static final boolean WORK_PUSH_ENABLED = false;
}
