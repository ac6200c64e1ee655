package com.evsanor.pressreader.android.registration;

/**
 * The server refused a purchase because the account's payment card is not valid (expired,
 * declined or missing).
 */
public class NotValidCCException extends RuntimeException {
    /**
     * Unchecked, so methods that throw it need not declare it.
     */
    public NotValidCCException(String message) {
        super(message);
    }
}
