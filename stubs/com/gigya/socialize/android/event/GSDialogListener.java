/*
 * Stand-in for Gigya's GSDialogListener (Gigya, a sign-in service, can't be had): hears that a
 * plugin's dialog closed, and whether with an error.
 */
package com.gigya.socialize.android.event;

import com.gigya.socialize.GSObject;

public interface GSDialogListener {
    void onDismiss(boolean hasError, GSObject errorObject);
}
