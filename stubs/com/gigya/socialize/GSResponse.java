/*
 * Stand-in for Gigya's GSResponse (Gigya, a sign-in service, can't be had): the answer to a
 * call, with its errorCode (0: done, 200001: the user cancelled) and the data it hands back.
 */
package com.gigya.socialize;

public class GSResponse {
    private final int errorCode;
    private final String errorMessage;
    private final GSObject data;

    public GSResponse(int errorCode, String errorMessage, GSObject data) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.data = data != null ? data : new GSObject();
    }

    /** The answer's number of that name; errorCode is the only one. */
    public int getInt(String key, int defaultValue) {
        return "errorCode".equals(key) ? errorCode : defaultValue;
    }

    public GSObject getData() {
        return data;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
