package com.evsanor.pressreader.android;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * ViewAnimator (the store's ViewFlipper of pages) as Android runs it. Robolectric's own shadow
 * doesn't wrap the shown page around when a page is put in front of it, as the store does with
 * its hub, so it would hide the hub. robolectric.properties applies it to every test.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
