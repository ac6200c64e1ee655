/*
 * Stand-in for Gigya's GSResponseListener (Gigya, a sign-in service, can't be had): hears the
 * answer to a call such as socialize.login.
 */
package com.gigya.socialize;

public interface GSResponseListener {
    void onGSResponse(String method, GSResponse response, Object context);
}
