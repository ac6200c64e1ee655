/*
 * Stand-in for Janrain's JRProvider (Janrain Engage, a sign-in service, can't be had): a social
 * network the user signs in with.
 */
package com.janrain.android.engage.session;

public class JRProvider {
    public final String name;

    public JRProvider(String name) {
        this.name = name;
    }
}
