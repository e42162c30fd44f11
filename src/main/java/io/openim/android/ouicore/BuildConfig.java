package io.openim.android.ouicore;

public final class BuildConfig {

    /** Build Type: release */
    public static final String BUILD_TYPE = "release";

    /** Debug: false */
    public static final boolean DEBUG = false;

    public static final boolean ENDPOINT_DISCOVERY_STAGING = false;

    /** Web API key for AMap. */
    public static final String AMAP_WEB_KEY = "YOUR_AMAP_WEB_KEY";

    /**
     * Android SDK key for AMap. This build's map SDK is its stand-in (stubs/com/amap), which checks
     * no key; a build against the real SDK sets the app's key here.
     */
    public static final String AMAP_ANDROID_KEY = "stand-in";

    public static final boolean HTTPDNS_ENABLED = true;

    public static final String HTTPDNS_ACCOUNT = "YOUR_HTTPDNS_ACCOUNT";

    public static final String HTTPDNS_ACCESS_KEY = "YOUR_HTTPDNS_ACCESS_KEY";

    public static final String HTTPDNS_SECRET = "YOUR_HTTPDNS_SECRET";

    /** Artifact package name */
    public static final String LIBRARY_PACKAGE_NAME = "io.openim.android.ouicore";

}
