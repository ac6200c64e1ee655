/*
 * Holds the sponsorship code and logo text that fetchHotzoneInfo reads.
 */
package com.evsanor.pressreader.android.core.hotzone;

public final class HotzoneInfo {
	public int sponsorship;
	public String hotzoneLogo;
}
