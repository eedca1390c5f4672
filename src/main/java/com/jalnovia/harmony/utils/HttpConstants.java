/*
 * Response key names and numeric status codes, mixing standard HTTP codes such as 200, 401, 408
 * and 500 with values outside that set.
 */
package com.jalnovia.harmony.utils;

public class HttpConstants {

    public static final String CODE = "code";
    public static final String MESSAGE = "msg";
    public static final int INTERNAL_SERVER_ERROR = 500;

    /**
     * Error state.
     */
    public static final int TIMEOUT = 408;
    public static final int INVALID_GRANT = 423;
    public static final int UNAUTHORIZED = 401;
    /**
     * Unlike the others this is a double; an int status compared with it is widened, and no int
     * equals 401.3.
     */
    public static final double UNSUPPORTING_CONTROL = 401.3;
    public static final int REQUESTED_HOST_UNAVAILABLE = 434;

    /**
     * Error state.
     */
    public static final int MULTIPLE_START_ACTIVITY = 1001;
    public static final int INCORRECT_CREDENTIALS = 1002;

    /**
     * OK state
     */
    public static final int OK = 200;

    public static final int RETRY_AUTO_STATE = 583;
    public static final int SET_AUTO_STATE = 584;
}
