/*
 * Cancel on the move-files prompt does nothing, so the storage path stays unchanged.
 */
package com.evsanor.pressreader.android.settings;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

final class MoveCancelListener implements OnClickListener
{
	public final void onClick(DialogInterface dialog, int which)
	{
	}
}
