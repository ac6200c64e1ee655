package com.evsanor.pressreader.android.core;

/**
 * Which error codes of the back end's replies come with a message meant for the user. Account
 * errors (wrong credentials, no access to a service, payment needed, a conflicting registration)
 * explain themselves; malformed or unknown calls and server faults carry technical text, so the
 * app shows its own message for those.
 */
public final class HttpErrors {

    private static final int UNAUTHORIZED = 401;
    private static final int PAYMENT_REQUIRED = 402;
    private static final int FORBIDDEN = 403;
    private static final int CONFLICT = 409;

    private HttpErrors() {
    }

    /**
     * True only for 401, 402, 403 and 409. Every other code gives false, including 206 and any
     * code the server made up.
     */
    public static boolean isDisplayable(int code) {
        switch (code) {
            case UNAUTHORIZED:
            case PAYMENT_REQUIRED:
            case FORBIDDEN:
            case CONFLICT:
                return true;
            default:
                return false;
        }
    }
}
