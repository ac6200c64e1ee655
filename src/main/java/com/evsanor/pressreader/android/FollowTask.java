/*
 * Follows or unfollows one opinion as a named background task, picking the endpoint from the
 * item's current following flag. On a non-null response it flips that flag and moves the follower
 * count, and optionally the item's count, by one. After the request returns, the item's id leaves
 * the activity's pendingFollows, and onDone is posted to the UI thread unless the task was
 * cancelled or the activity is finishing.
 */
package com.evsanor.pressreader.android;

import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.core.JsonWebRequest;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.Tasks;

import java.util.Locale;

final class FollowTask extends Tasks.NamedTask {
    final OpinionTrendsActivity activity;
    final OpinionTrendsActivity.OpinionItem item;
    final Runnable onDone;
    final boolean updatesCount;

    FollowTask(OpinionTrendsActivity opinionTrendsActivity, String name, OpinionTrendsActivity.OpinionItem opinionItem, boolean updatesCount, Runnable runnable) {
        super(name);
        this.activity = opinionTrendsActivity;
        this.item = opinionItem;
        this.updatesCount = updatesCount;
        this.onDone = runnable;
    }

    @Override
    public final void run() {
        // The endpoint is chosen before the flag changes, so an item already followed is
        // unfollowed.
        JsonWebRequest jsonWebRequest = new JsonWebRequest(this.item.following ? "Opinions/UnFollowOpinionAsync" : "Opinions/FollowOpinionAsync");
        // Locale.US keeps the id formatted as plain ASCII digits in the body.
        jsonWebRequest.rawBody = String.format(Locale.US, "{OpinionId: %s}", new Object[]{Long.valueOf(this.item.id)});
        JsonElement result = jsonWebRequest.execute(ServiceRegistry.getCurrent());
        // The id is freed before the result is checked, so a failed request still lets the item be
        // toggled again.
        this.activity.pendingFollows.remove(this.item.id);
        if (result != null) {
            // Toggle the follow state and move the counters with it
            this.item.following = !this.item.following;
            // Example: following false with 10 followers becomes following true with 11; a second
            // toggle brings it back to false with 10.
            this.item.followers = (this.item.following ? 1 : -1) + this.item.followers;
            if (this.updatesCount) {
                this.item.count = (this.item.following ? 1 : -1) + this.item.count;
            }
        }
        if (!cancelled.get() && !this.activity.isFinishing()) {
            this.activity.runOnUiThread(this.onDone);
        }
    }
}
