/*
 * Deletes one library issue on a background pool thread, then dismisses the progress dialog the
 * caller already showed, but only while the owning activity is not finishing and the dialog is
 * still on screen.
 */
package com.evsanor.pressreader.android.mylibrary;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;

final class DeleteItemTask extends AsyncTask
{
  final MyLibraryBase base;
  final LibraryIssue issue;
  final ProgressDialog progressDialog;

  DeleteItemTask(MyLibraryBase paramMyLibraryBase, LibraryIssue paramLibraryIssue, ProgressDialog paramProgressDialog)
  {
    this.base = paramMyLibraryBase;
    this.issue = paramLibraryIssue;
    this.progressDialog = paramProgressDialog;
  }

  protected final Object doInBackground(Object[] paramArrayOfObject)
  {
    this.issue.delete();

    return null;
  }

  protected final void onPostExecute(Object paramObject)
  {
    if ((!this.base.activity.isFinishing()) && (this.progressDialog.isShowing())) {
      this.progressDialog.dismiss();
    }
  }
}
