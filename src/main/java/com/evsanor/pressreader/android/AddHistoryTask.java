/*
 * Posts one search pattern to the opinion history endpoint as a named background task tied to the
 * opinion trends screen. Gson serializes the pattern, so quotes or backslashes in it stay valid
 * inside the body.
 */
package com.evsanor.pressreader.android;

import com.google.gson.Gson;
import com.evsanor.pressreader.android.core.JsonWebRequest;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.Tasks;

final class AddHistoryTask extends Tasks.NamedTask {
    final OpinionTrendsActivity activity;
    final String pattern;

    AddHistoryTask(OpinionTrendsActivity opinionTrendsActivity, String name, String pattern) {
        super(name);
        this.activity = opinionTrendsActivity;
        this.pattern = pattern;
    }

    @Override
    public final void run() {
        JsonWebRequest jsonWebRequest = new JsonWebRequest("Opinions/AddOpinionHistory");
        // The pattern is written as an escaped JSON string literal
        jsonWebRequest.rawBody = String.format("{pattern: %s}", new Object[]{new Gson().toJson(this.pattern)});
        // The returned element is not read, so the caller gets no signal whether the pattern was
        // stored.
        jsonWebRequest.execute(ServiceRegistry.getCurrent());
    }
}
