/*
 * Stand-in for Gigya's GSPluginFragment (Gigya, a sign-in service, can't be had): the screen a
 * Gigya plugin (a screen-set) shows; GSAPI.showPluginDialog hands it to the plugin listener.
 */
package com.gigya.socialize.android;

public class GSPluginFragment {
    /** The plugin shown, such as "accounts.screenSet". */
    public final String plugin;

    GSPluginFragment(String plugin) {
        this.plugin = plugin;
    }
}
