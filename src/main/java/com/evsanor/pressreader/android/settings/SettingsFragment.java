/*
 * Builds the settings screen in code. onCreateView asks the hosting Settings activity's preference
 * manager for a screen, fills it through populatePreferences and binds it to a plain ListView.
 * Each preference reads its current value from the shared user settings and writes changes
 * straight back, either in inline listeners or in the small dialog listener classes. The
 * storage-path entry builds its choices from the default directory, any secondary volumes and the
 * saved path, drops overlapping ones through StorageLocation.equals, and hands the result to
 * StorageListAdapter and StorageSelectListener. CleanupOptions supplies the day counts and labels
 * that CleanupSelectListener also reads.
 */
package com.evsanor.pressreader.android.settings;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.LocalStore;
import com.evsanor.pressreader.android.MyLibrary;
import com.evsanor.pressreader.android.Newsfeed;
import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.Settings;
import com.evsanor.pressreader.android.core.Holder;
import com.evsanor.pressreader.android.core.StorageUtils;
import com.evsanor.pressreader.android.core.account.AccountState;
import com.evsanor.pressreader.android.core.util.FileUtils;
import com.evsanor.pressreader.android.view.MenuEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class SettingsFragment extends Fragment
{
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		// Casts the host to Settings, so this fragment must only be attached to that activity.
		final PreferenceScreen preferenceScreen = ((Settings) getActivity()).preferenceManager.createPreferenceScreen(getActivity());

		populatePreferences(getActivity(), preferenceScreen);

	    final ListView listView = new ListView(getActivity());
	    // bind attaches the screen's adapter to the list, and that list is returned instead of an
	    // inflated layout.
	    preferenceScreen.bind(listView);

		return listView;
	}

	/**
	 * Preferences are added in a fixed order. Start screen and tips are left out for branded
	 * accounts, and the storage path and storage toggle depend on device storage.
	 */
	protected static void populatePreferences(final FragmentActivity activity, final PreferenceGroup preferenceScreen)
	{
		{ //Start screen
			final ListPreference startScreen = new ListPreference(activity);
			startScreen.setTitle(activity.getString(R.string.start_screen));

			final String[] stringList;
			final String[] classNameList;

			// The two arrays are parallel: label i is shown for class name i, and that class name
			// is the value stored as the start screen.
			if (PressReaderApp.App.account().newsfeedEnabled)
			{
				stringList = new String[] {
						activity.getString(R.string.downloaded),
						activity.getString(R.string.newsfeed),
						activity.getString(R.string.local_store_title)};
				classNameList = new String[] {
						MyLibrary.class.getName(),
						Newsfeed.class.getName(),
						LocalStore.class.getName()};
			}
			else
			{
				stringList = new String[] {
						activity.getString(R.string.downloaded),
						activity.getString(R.string.local_store_title)};
				classNameList = new String[] {
						MyLibrary.class.getName(),
						LocalStore.class.getName()};
			}

			String startScreenClass = PressReaderApp.App.getUserSettings().getStartScreen();

			// Looks up the saved class name to show its label; with no match the summary stays
			// empty.
			for (int i = 0; i < stringList.length; i++)
			{
				if (classNameList[i].equals(startScreenClass))
				{
					startScreen.setSummary(stringList[i]);
					break;
				}
			}

			// An unknown or unset start screen falls back to the library screen, e.g. a saved
			// newsfeed screen once newsfeed is disabled.
			if (TextUtils.isEmpty(startScreen.getSummary()))
			{
				startScreenClass = MyLibrary.class.getName();
				startScreen.setSummary(activity.getString(R.string.downloaded));
			}

			startScreen.setEntries(stringList);
			startScreen.setEntryValues(classNameList);
			// Only the default value falls back; the stored setting is not rewritten here.
			startScreen.setDefaultValue(startScreenClass);
			startScreen.setDialogTitle(activity.getString(R.string.select_start_screen));

			startScreen.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(final Preference preference, final Object newValue)
				{
					final String newScreen = (String) newValue;

					// Saves the chosen class name, then shows its label; returning true lets the
					// ListPreference keep the new value.
					PressReaderApp.App.getUserSettings().setStartScreen(newScreen);

					for (int i = 0; i < stringList.length; i++) {
						if (classNameList[i].equals(newScreen)) {
							preference.setSummary(stringList[i]);
							break;
						}
					}

					return true;
				}
			});

			// Built and wired even when branded, but only added to the screen for non-branded
			// accounts.
			if (!PressReaderApp.App.account().isBranded())
			{
				preferenceScreen.addPreference(startScreen);
			}
		}

		{ //Tips
			Preference pref = new Preference(activity);
			pref.setTitle(getTipsText(activity));
			pref.setSummary(activity.getString(R.string.pref_tips_summary, activity.getString(R.string.app_name)));
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(final Preference preference)
				{
					// One flag is shared by both buttons, so only the first click of either one
					// acts.
					final Holder<Boolean> lockHolder = new Holder<Boolean>(Boolean.FALSE);

					new AlertDialog.Builder(activity)
						.setCancelable(true)
						.setTitle(getTipsText(activity))
						.setMessage(activity.getString(R.string.dlg_show_tips))
						.setPositiveButton(R.string.btn_yes, new TipsConfirmListener(activity, lockHolder))
						.setNegativeButton(R.string.btn_no, new TipsCancelListener(activity, lockHolder))
						.show();

					return true;
				}
			});

			if (!PressReaderApp.App.account().isBranded())
			{
				preferenceScreen.addPreference(pref);
			}
		}

		{ //Cleanup
			final Preference pref = new Preference(activity);
			pref.setTitle(R.string.pref_cleanup);
			// -1 means never clean up; any other value is shown as the number of days to keep back
			// issues.
			final int daysToKeep = PressReaderApp.App.getUserSettings().getCleanupDays();
			pref.setSummary(daysToKeep == -1 ?
					activity.getString(R.string.cleanup_never) :
					activity.getString(R.string.keep_back_issues, daysToKeep));

			pref.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{

				@Override
				public boolean onPreferenceClick(final Preference preference)
				{
					final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.pref_cleanup);

					// A fresh options object each time, so the labels and index given to the
					// dialog match what CleanupSelectListener reads.
					final CleanupOptions cleanup = new CleanupOptions();

					// dayIndex maps the saved days to a row, e.g. 14 gives row 3; an unlisted
					// value such as -1 or 10 selects row 0, never.
					builder.setSingleChoiceItems(cleanup.cleanupLabels,
						cleanup.dayIndex(PressReaderApp.App.getUserSettings().getCleanupDays()),
						new CleanupSelectListener(cleanup, pref, activity));

					builder.setNegativeButton(R.string.btn_cancel, new CleanupCancelListener());

					builder.show();
					return true;
				}
			});

			preferenceScreen.addPreference(pref);
		}

		// The storage-path entry is offered only when external storage is available.
		if (StorageUtils.getExternalStorageDir() != null)
		{ //Storage path
			final Preference pref = new Preference(activity);
			pref.setTitle(R.string.data_storage_path);
			setStorageSummary(pref);

			pref.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(final Preference preference)
				{
					final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.data_storage_path);
						
					final List<MenuEntry> list = new ArrayList<MenuEntry>();
					final List<StorageLocation> validStorage = new ArrayList<StorageLocation>();
					final File originalStorage = StorageUtils.getDefaultStorageDir(true);
					
					// The default directory is always entry 0 and marked default, so duplicate
					// stripping keeps it ahead of any location that overlaps it.
					validStorage.add(new StorageLocation(originalStorage, originalStorage, PressReaderApp.App.getString(R.string.default_storage)));
					validStorage.get(0).isDefault = true;

					// Before KitKat, secondary volumes come from environment variables; each
					// non-empty path with free space gets the app folder under Android/data, the
					// package name and files.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
					{
						String[] paths =  new String[] {System.getenv("SECONDARY_STORAGE"), System.getenv("THIRD_VOLUME_STORAGE")};

						for (String path : paths)
						{
							if (!TextUtils.isEmpty(path) && StorageUtils.getFreeSpace(new File(path)) > 0)
							{
								final File newPath = new File(path, "/Android/data/" + PressReaderApp.App.getPackageName() + "/files");
								validStorage.add(new StorageLocation(newPath, new File(path), newPath.getAbsolutePath()));
							}
						}
					}
					else
					{
						// From KitKat on, getExternalFilesDirs gives one app directory per volume;
						// null entries and volumes with no free space are skipped.
						final File[] dirs = PressReaderApp.App.getExternalFilesDirs(null);
						if (dirs != null && dirs.length > 0)
						{
							for (File dir : dirs)
							{
								if (dir != null && StorageUtils.getFreeSpace(dir) > 0)
								{
									final File newPath = new File(dir, StorageUtils.dataFolderName);
									validStorage.add(new StorageLocation(newPath, dir, dir.getAbsolutePath()));
								}
							}
						}
					}

					// A saved custom path is added too, so it appears even when it overlaps none
					// of the detected volumes; with no saved path the default counts as current.
					File currentStorage = PressReaderApp.App.getUserSettings().storagePath;

					if (currentStorage != null) {
						validStorage.add(new StorageLocation(currentStorage, currentStorage, currentStorage.getAbsolutePath()));
					} else {
						currentStorage = originalStorage;
					}

					//Strip duplicates
					for (int j = 1; j < validStorage.size(); )
					{
						// Each entry is compared with all earlier ones and removed on overlap, so
						// j only advances when the entry is kept; the first of overlapping entries
						// wins, e.g. a volume inside the default directory gives way to the
						// default.
						final StorageLocation storage = validStorage.get(j);
						boolean isDuplicate = false;

						for (int i = j - 1; i >= 0; i--)
						{
							if (storage.equals(validStorage.get(i)))
							{
								isDuplicate = true;
								validStorage.remove(j);
								break;
							}
						}

						if (!isDuplicate) {
							j++;
						}
					}

					// Wrapped as a location so the checked row is found by the same overlap rule,
					// not by exact path equality.
					final StorageLocation current = new StorageLocation(currentStorage, currentStorage, currentStorage.getAbsolutePath());

					for (int i = 0; i < validStorage.size(); i++)
					{
						final StorageLocation cur = validStorage.get(i);
						// Space is measured on each location's root.
						final long freeSpace = StorageUtils.getFreeSpace(cur.root);
						final long totalSize = StorageUtils.getTotalSpace(cur.root);

						final MenuEntry entry = new MenuEntry();
						list.add(entry);
						entry.tag = cur;
						entry.checked = current.equals(cur);

						if (freeSpace > 0 && totalSize > 0) {
							entry.details = PressReaderApp.App.getString(R.string.free_of_total, FileUtils.formatFileSize(freeSpace), FileUtils.formatFileSize(totalSize));
						}

						entry.setTitle(cur.label);

						// Only non-default locations are checked here: they need at least 100 MiB
						// (104857600 bytes) free and a root that exists and is readable and
						// writable.
						if (!cur.isDefault)
						{
							entry.enabled = freeSpace >= 100 * 1024 * 1024 && cur.root.exists() && cur.root.canRead() && cur.root.canWrite();
						}
					}

					// The same list backs the adapter and the click listener, so a clicked row
					// index maps to the right MenuEntry.
					builder.setAdapter(new StorageListAdapter(list, activity), new StorageSelectListener(activity, pref, list));

					builder.setNegativeButton(R.string.btn_cancel, new StorageCancelListener());

					builder.show();
					return true;
				}
			});

			preferenceScreen.addPreference(pref);
		}

		{ //DataAccess
			final CheckBoxPreference pref = new CheckBoxPreference(activity);
			pref.setTitle(R.string.pref_dataaccess);
			pref.setSummary(R.string.pref_dataaccess_caption);
			pref.setChecked(PressReaderApp.App.getUserSettings().isDataAccessEnabled());
			pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
			{

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					// newValue is the checkbox's new Boolean state; returning true lets the
					// checkbox update.
					PressReaderApp.App.getUserSettings().setDataAccessEnabled(((Boolean) newValue).booleanValue());
					return true;
				}
			});

			preferenceScreen.addPreference(pref);
		}

		{ //AutoDelivery
			final CheckBoxPreference pref = new CheckBoxPreference(activity);
			pref.setTitle(R.string.pref_autodelivery);
			pref.setSummary(R.string.pref_autodelivery_caption);
			pref.setChecked(PressReaderApp.App.getUserSettings().isAutoDeliveryEnabled());
			pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					PressReaderApp.App.getUserSettings().setAutoDeliveryEnabled(((Boolean) newValue).booleanValue(), true);
					return true;
				}
			});

			preferenceScreen.addPreference(pref);
		}
		
		// Offered only when the device lacks fixed storage.
		if (!StorageUtils.hasFixedStorage()) { //Storage
			final CheckBoxPreference pref = new CheckBoxPreference(activity);
			pref.setTitle(R.string.pref_storage);
			pref.setSummary(R.string.pref_storage_summary);
			pref.setChecked(PressReaderApp.App.getUserSettings().isExternalStorageEnabled());
			pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					PressReaderApp.App.getUserSettings().setExternalStorageEnabled(((Boolean) newValue).booleanValue());
					return true;
				}
			});

			preferenceScreen.addPreference(pref);
		}
	}
	
	private static String getTipsText(final FragmentActivity activity)
	{
		final AccountState account = PressReaderApp.App.account();

		// For branded accounts a fixed word in the tips string is replaced by the account's brand
		// name.
		return account.isBranded()
				? activity.getString(R.string.pref_tips).replace("PaperKiosk", account.brandName)
				: activity.getString(R.string.pref_tips);
	}
	
	/**
	 * A null saved path means the default location, shown by its label instead of a path.
	 */
	static void setStorageSummary(Preference pref)
	{
		final File storage = PressReaderApp.App.getUserSettings().storagePath;
		
		if (storage != null)
		{
			pref.setSummary(storage.getAbsolutePath());
		}
		else
		{
			pref.setSummary(PressReaderApp.App.getString(R.string.default_storage));
		}
	}
	
	/**
	 * One storage choice: path is where data goes, root is the volume used for space checks and
	 * overlap, label is shown in the list, and isDefault marks the entry that is saved as a null
	 * path.
	 */
	static final class StorageLocation
	{
		public File root;
		public File path;
		public String label;
		public boolean isDefault;

		public StorageLocation(File path, File root, String label)
		{
			this.path = path;
			this.root = root;
			this.label = label;
		}

		/**
		 * Compares absolute paths by prefix, so /mnt/sd and /mnt/sd/app overlap.
		 */
		private static boolean overlaps(File path1, File path2)
		{
			return path1.equals(path2)
					|| path1.getAbsolutePath().startsWith(path2.getAbsolutePath())
					|| path2.getAbsolutePath().startsWith(path1.getAbsolutePath());
		}

		// Two locations count as the same when any of their paths lie inside one another
		@Override
		public boolean equals(Object o)
		{
			boolean res = super.equals(o);

			if (!res)
			{
				StorageLocation other = (StorageLocation) o;
				if (other != null)
				{
					// Checks all four pairings, so a location whose root contains another's path
					// also matches.
					res = overlaps(path, other.path)
							|| overlaps(root, other.root)
							|| overlaps(path, other.root)
							|| overlaps(root, other.path);
				}
			}

			return res;
		}
	}

	/**
	 * Cleanup choices: label 0 is never, and labels 1 to 5 follow cleanupDays in order, so dialog
	 * row r means cleanupDays[r-1].
	 */
	public static final class CleanupOptions
	{
		public final String[] cleanupLabels;
		public final int[] cleanupDays = new int[] {3, 7, 14, 30, 60};

		public CleanupOptions()
		{
			// One extra slot for the never label at index 0.
			cleanupLabels = new String[cleanupDays.length + 1];
			cleanupLabels[0] = PressReaderApp.App.getString(R.string.cleanup_never);

			int i = 1;
			for (int days : cleanupDays)
			{
				cleanupLabels[i++] = PressReaderApp.App.getString(R.string.keep_back_issues, days);
			}
		}

		/**
		 * Returns the dialog row for a day count, e.g. 30 gives 4; any unlisted value, including
		 * -1, gives 0.
		 */
		public int dayIndex(final int days)
		{
			int i = 1;
			for (final int element : cleanupDays)
			{
				if (element == days) {
					return i;
				}

				i++;
			}

			return 0;
		}
	}
}
