/*
 * Closes the cleanup choice dialog on cancel, leaving the stored cleanup setting unchanged.
 */
package com.evsanor.pressreader.android.settings;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

final class CleanupCancelListener implements OnClickListener
{
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
