/*
 * Handles no on the show-tips prompt: the first click from either button sets the shared flag and
 * cancels the dialog; later clicks, or any after the activity starts finishing, do nothing.
 */
package com.evsanor.pressreader.android.settings;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.support.v4.app.FragmentActivity;

import com.evsanor.pressreader.android.core.Holder;

final class TipsCancelListener implements OnClickListener
{
	final FragmentActivity activity;
	final Holder<Boolean> holder;
	
	TipsCancelListener(FragmentActivity activity, Holder<Boolean> lockHolder)
	{
		this.activity = activity;
		holder = lockHolder;
	}
	
	public final void onClick(final DialogInterface dialog, final int which)
	{
		if (!activity.isFinishing() && !holder.value)
		{
			holder.value = true;
			dialog.cancel();
		}
	}
}
