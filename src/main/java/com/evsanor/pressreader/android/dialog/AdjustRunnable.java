/*
 * Runnable that calls the page script's alert adjust routine through the dialog's runJavaScript.
 */
package com.evsanor.pressreader.android.dialog;

public final class AdjustRunnable implements Runnable {
		
		final TextViewDialog dialog;
		
		public AdjustRunnable(TextViewDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public final void run() {
			dialog.runJavaScript("$.nd.alert()._adjust()");
		}
	}
