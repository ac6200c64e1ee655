/*
 * Stand-in for the resources of Janrain's library (Janrain Engage, a sign-in service, can't be
 * had): its progress dialog style is the platform's dialog style.
 */
package com.janrain.android;

public final class R {
    public static final class style {
        public static final int jr_progress_dialog_style = android.R.style.Theme_DeviceDefault_Dialog;
    }
}
