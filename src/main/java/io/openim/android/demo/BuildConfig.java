package io.openim.android.demo;

public final class BuildConfig {

    /** Build Type: release */
    public static final String BUILD_TYPE = "release";

    /** Debug: false */
    public static final boolean DEBUG = false;

    /**
     * Secret of the carrier one-click sign-in service. Its stand-in checks no secret; whether
     * one-click sign-in is offered depends on the stand-in's environment (openim.oneclick_phone).
     */
    public static final String ALIYUN_PNVS_SECRET = "stand-in";

    /** Application package name */
    public static final String APPLICATION_ID = "io.openim.android.demo";

}
