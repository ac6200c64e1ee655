package com.evsanor.pressreader.android.mylibrary;

import android.content.DialogInterface;

/**
 * The yes of the delete confirmation in edit mode: the selected issues are deleted.
 */
public final class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    private final LibraryAdapter2 adapter;

    public ConfirmDeleteListener(LibraryAdapter2 adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Deletion runs in the background; the selection is emptied at once and the list reloads
        // when it is done.
        adapter.deleteSelected();
    }
}
