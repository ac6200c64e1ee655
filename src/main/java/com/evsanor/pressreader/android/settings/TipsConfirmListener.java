/*
 * Handles yes on the show-tips prompt: if the shared flag is unset and the activity is not
 * finishing, it sets the flag, cancels the dialog and resets tips in user settings.
 */
package com.evsanor.pressreader.android.settings;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.support.v4.app.FragmentActivity;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.Holder;

final class TipsConfirmListener implements OnClickListener
{
	final FragmentActivity activity;
	final Holder<Boolean> holder;
	
	TipsConfirmListener(FragmentActivity activity, Holder<Boolean> lockHolder)
	{
		this.activity = activity;
		holder = lockHolder;
	}
	
	public final void onClick(final DialogInterface dialog, final int which)
	{
		// The flag, shared with TipsCancelListener, keeps a repeated click from resetting tips
		// twice.
		if (!activity.isFinishing() && !holder.value)
		{
			holder.value = true;
			dialog.cancel();
			PressReaderApp.App.getUserSettings().resetTips();
		}
	}
	
}
