package com.priviria.streamtv;

public final class BuildConfig {
    public static final String GROQ_API_KEY = "";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.priviria.streamtv";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.0.1";
}
