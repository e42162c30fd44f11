package io.openim.android.demo;

public final class BuildConfig {

    /** Build Type: release */
    public static final String BUILD_TYPE = "release";

    /** Debug: false */
    public static final boolean DEBUG = false;

    /**
     * Secret of the carrier one-click sign-in service. Empty, so one-click sign-in stays off and
     * the login screen offers SMS code and password only.
     */
    public static final String ALIYUN_PNVS_SECRET = "";

    /** Application package name */
    public static final String APPLICATION_ID = "io.openim.android.demo";

}
