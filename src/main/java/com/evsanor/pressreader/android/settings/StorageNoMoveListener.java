/*
 * Handles the no button of the move prompt: switches to the new storage path without moving
 * existing files and refreshes the summary; a null file means the default location.
 */
package com.evsanor.pressreader.android.settings;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.preference.Preference;

import com.evsanor.pressreader.android.PressReaderApp;

import java.io.File;

final class StorageNoMoveListener implements OnClickListener
{
	final File file;
	final Preference preference;

	StorageNoMoveListener(File file, Preference preference)
	{
		this.file = file;
		this.preference = preference;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		PressReaderApp.App.getUserSettings().setStoragePath(file);
		SettingsFragment.setStorageSummary(preference);
	}
}
