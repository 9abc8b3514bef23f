package com.calrovia.client;

/** Generated build constants. */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.calrovia.client";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 619;
    public static final String VERSION_NAME = "0.6.10";
    public static final String SERVICE_URL = "https://service.example";
}
