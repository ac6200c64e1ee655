/*
 * Adapts the storage choices, MenuEntry objects tagged with StorageLocation, for the storage
 * dialog. Each row shows a checked title and free-space details and is greyed out when disabled.
 */
package com.evsanor.pressreader.android.settings;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.view.MenuEntry;

import java.util.List;

final class StorageListAdapter extends BaseAdapter {
	final FragmentActivity activity;
	/**
	 * Raw List of MenuEntry items, shared with StorageSelectListener so positions line up.
	 */
	final List list;

	StorageListAdapter(List list, FragmentActivity activity)
	{
		this.list = list;
		this.activity = activity;
	}

	public final int getCount()
	{
		return list.size();
	}

	public final Object getItem(int position)
	{
		return list.get(position);
	}

	public final long getItemId(int id)
	{
		// Rows have no stable ids; every item reports 0.
		return 0L;
	}

	public final View getView(int position, View inView, ViewGroup parent)
	{
		// Recycled rows are reused, and enabled, checked, title and details are all reset below,
		// so stale state does not carry over.
		if (inView == null) {
			inView = LayoutInflater.from(activity).inflate(R.layout.storage_list_item, null);
		}

		final MenuEntry entry = (MenuEntry)getItem(position);

		inView.setEnabled(entry.enabled);

		CheckedTextView title = (CheckedTextView) inView.findViewById(R.id.title);
		title.setChecked(entry.checked);
		title.setText(entry.getTitle());
		((TextView) inView.findViewById(R.id.count)).setText(entry.details);

		return inView;
	}
}
