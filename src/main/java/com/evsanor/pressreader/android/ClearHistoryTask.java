/*
 * Removes search history for search area 3 on a background thread, then reports the cleared
 * history to the activity on the main thread. The callback is skipped when the task was cancelled
 * or the activity is finishing, so a closing screen is not touched.
 */
package com.evsanor.pressreader.android;

import android.os.AsyncTask;

import com.evsanor.pressreader.android.core.JsonWebRequest;
import com.evsanor.pressreader.android.core.ServiceRegistry;

final class ClearHistoryTask extends AsyncTask<Object, Object, Object> {
    final OpinionTrendsActivity activity;

    ClearHistoryTask(OpinionTrendsActivity opinionTrendsActivity) {
        this.activity = opinionTrendsActivity;
    }

    @Override
    protected final Object doInBackground(Object[] objArr) {
        JsonWebRequest jsonWebRequest = new JsonWebRequest("fts/RemoveHistory");
        // Same area value that SuggestionsTask sends when it reads history, so this clears the
        // list those suggestions show.
        jsonWebRequest.extraParams = "SearchArea=3";
        jsonWebRequest.execute(ServiceRegistry.getCurrent());
        return null;
    }

    @Override
    protected final void onPostExecute(Object obj) {
        if (!isCancelled()) {
            if (!this.activity.isFinishing()) {
                OpinionTrendsActivity.onHistoryCleared(this.activity);
            }
        }
    }
}
