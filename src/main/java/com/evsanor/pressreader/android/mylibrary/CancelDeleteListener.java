package com.evsanor.pressreader.android.mylibrary;

import android.content.DialogInterface;

/**
 * The no of the delete confirmation in edit mode: nothing is deleted and the selection stays.
 */
public final class CancelDeleteListener implements DialogInterface.OnClickListener {
    private final LibraryAdapter2 adapter;

    public CancelDeleteListener(LibraryAdapter2 adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Only the list is redrawn; the selected issues stay selected.
        adapter.notifyDataSetChanged();
    }
}
