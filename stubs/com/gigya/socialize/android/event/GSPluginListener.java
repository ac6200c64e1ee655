/*
 * Stand-in for Gigya's GSPluginListener (Gigya, a sign-in service, can't be had): hears a
 * plugin's screen load, its events and its errors.
 */
package com.gigya.socialize.android.event;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.android.GSPluginFragment;

public interface GSPluginListener {
    void onLoad(GSPluginFragment pluginFragment, GSObject eventObj);

    void onEvent(GSPluginFragment pluginFragment, GSObject eventObj);

    void onError(GSPluginFragment pluginFragment, GSObject eventObj);
}
