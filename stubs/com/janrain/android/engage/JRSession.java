/*
 * Stand-in for Janrain's session data (Janrain Engage, a sign-in service, can't be had). The
 * stand-in's configuration is at hand at once, so it is always done.
 */
package com.janrain.android.engage;

import com.janrain.android.engage.session.JRProvider;

public class JRSession {
    private boolean skipLandingPage;

    public void setSkipLandingPage(Boolean skip) {
        skipLandingPage = skip != null && skip;
    }

    /** The network of that name, or null for no name (the user then picks one). */
    public JRProvider getProviderByName(String name) {
        return name != null ? new JRProvider(name) : null;
    }

    public boolean isGetMobileConfigDone() {
        return true;
    }
}
