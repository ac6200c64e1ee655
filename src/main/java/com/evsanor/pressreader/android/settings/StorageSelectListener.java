/*
 * Reacts to a pick in the storage dialog. With an empty library it switches the path at once;
 * otherwise it asks whether to move files, handing off to MoveFilesListener, StorageNoMoveListener
 * or MoveCancelListener.
 */
package com.evsanor.pressreader.android.settings;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.view.MenuEntry;

import java.io.File;
import java.util.List;

final class StorageSelectListener implements OnClickListener
{
	final FragmentActivity activity;
	final Preference preference;
	final List list;

	StorageSelectListener(FragmentActivity activity, Preference preference, List list)
	{
		this.activity = activity;
		this.preference = preference;
		this.list = list;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		// which indexes the same list the adapter shows, and the MenuEntry tag holds the
		// StorageLocation.
		SettingsFragment.StorageLocation newStorage = ((SettingsFragment.StorageLocation) ((MenuEntry) list.get(which)).tag);

		// The default location is saved as null, so setStorageSummary later shows the default
		// label rather than a path.
		final File path = newStorage.isDefault ? null : newStorage.path;

		// Nothing downloaded means nothing to move, so no prompt is needed.
		if (PressReaderApp.App.getMyLibrary().getItems().isEmpty())
		{
			PressReaderApp.App.getUserSettings().setStoragePath(path);
			SettingsFragment.setStorageSummary(preference);
		}
		else
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.data_storage_path);

			// The target's label is appended on its own line after the question.
			builder.setMessage(PressReaderApp.App.getString(R.string.do_you_want_move_files)
					+ "\n" + newStorage.label);

			builder.setPositiveButton(R.string.btn_yes, new MoveFilesListener(path, preference, activity));
			builder.setNegativeButton(R.string.btn_no, new StorageNoMoveListener(path, preference));
			builder.setNeutralButton(R.string.btn_cancel, new MoveCancelListener());

			builder.create().show();
		}
	}
}
