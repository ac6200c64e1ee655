/*
 * Closes the storage location dialog on cancel, leaving the saved storage path unchanged.
 */
package com.evsanor.pressreader.android.settings;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

final class StorageCancelListener implements OnClickListener
{
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
