package com.netease.npnssdk.interfaces;

/**
 * Receives the result of setting an alias.
 * The user of NPNS SDK can create a class implementing AliasCallback interface and
 * implements the function "onResult".
 */
public interface AliasCallback {
    /**
     * Result codes passed to onResult. Values jump from 9 to 10001, so compare against the
     * constants, not ranges.
     */
    public static final int SUCCEED = 0;
    public static final int WRONG_FORMAT = 1;
    public static final int WRONG_TICKET = 2;
    public static final int NO_SUCH_APP_ID = 3;
    public static final int NO_SUCH_DEVICE = 4;
    public static final int SERVER_ERROR = 9;
    public static final int SERVICE_NOT_REGISTERED = 10001;

    void onResult(int errorCode, String description);
}
