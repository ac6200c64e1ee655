/*
 * Switches the storage path and starts moving existing downloads there. It saves the new path,
 * updates the summary, shows a blocking progress dialog, then queues a MoveTask whose callback
 * closes that dialog. Only one move is tracked at a time, through the shared
 * MoveController.currentTask.
 */
package com.evsanor.pressreader.android.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.preference.Preference;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.util.MoveController;
import com.evsanor.pressreader.android.core.util.MoveController.MoveTask;

import java.io.File;

final class MoveFilesListener implements OnClickListener
{
	final Preference preference;
	final Activity activity;
	final File file;

	MoveFilesListener(File file, Preference preference, Activity activity)
	{
		this.file = file;
		this.preference = preference;
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		PressReaderApp.App.getUserSettings().setStoragePath(file);
		SettingsFragment.setStorageSummary(preference);

		// Non-cancelable; the finish callback below is the only code here that dismisses it.
		final ProgressDialog progressDialog = ProgressDialog.show(activity, "",
				PressReaderApp.App.getString(R.string.dlg_processing), false);
		progressDialog.setCancelable(false);
		progressDialog.show();

		Runnable finishCallback = new Runnable()
		{
			@Override
			public void run()
			{
				// Dismissal is posted to the UI thread, because the callback can run from the task
				// queue, and is skipped once the activity is finishing.
				if (!activity.isFinishing())
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							progressDialog.dismiss();
						}
					});
				}
			}
		};
		
		// A move already in progress is cancelled before the new one replaces it.
		if (MoveController.currentTask != null)
		{
			MoveController.currentTask.cancel();
		}

		MoveController.currentTask = new MoveTask("Move newspapers", file, finishCallback);
		
		PressReaderApp.App.getTaskQueue().execute(MoveController.currentTask);
	}
}
