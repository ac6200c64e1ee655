/*
 * Receives the log file that sendFeedback emits on the main thread and turns it into a mailto
 * intent addressed to the configured feedback address. The subject carries the app name, version
 * and registered service names. The body carries device details, the four resource URLs, the
 * package name and the push token, and the log is attached when it exists. If no app can handle
 * the intent, NoEmailClientNotifier shows a toast instead.
 */
package com.evsanor.pressreader.android.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class FeedbackEmailAction implements rx.functions.Action1 {
    final Activity activity;

    FeedbackEmailAction(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void call(Object o) {
        File file = (File) o;
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri
                .fromParts("mailto", PressReaderApp.App.getConfig().feedbackEmail, null));

        String text = "";

        // A null or missing log file still produces an e-mail, only without an attachment.
        if (file != null && file.exists()) {
            i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        }

        final String version = PressReaderApp.App.config.appVersion;

        List<String> serviceNames = new ArrayList<String>();

        // Each service contributes its title, or its name when the title is empty, and is skipped
        // when both are empty. For example, titles "News" and "" with the second name "lib" give
        // "[News, lib]" through Arrays.toString, and no services give "[]".
        for (Service srv : ServiceRegistry.getServices()) {
            String serviceName = srv.title;

            if (TextUtils.isEmpty(serviceName)) {
                serviceName = srv.name;
            }

            if (!TextUtils.isEmpty(serviceName)) {
                serviceNames.add(serviceName);
            }
        }

        i.putExtra(
                Intent.EXTRA_SUBJECT,
                activity.getString(R.string.pref_feedback_subject,
                        activity.getString(R.string.app_name), version, Arrays.toString(serviceNames.toArray())));

        // The placeholders of pref_feedback_text are filled in this order: manufacturer, model, OS
        // release, device id, then the four resource URLs.
        text += String.format(activity.getString(R.string.pref_feedback_text), PressReaderApp.App.config.manufacturer,
                PressReaderApp.App.config.deviceModel,
                Build.VERSION.RELEASE,
                PressReaderApp.App.config.deviceId,
                ResourceUrl.PRIMARY.url,
                ResourceUrl.SECONDARY.url,
                ResourceUrl.TERTIARY.url,
                ResourceUrl.QUATERNARY.url);

        text += "\nPackage: " + PressReaderApp.App.getPackageName();

        text += "\nPush device token: " + PressReaderApp.App.getUserSettings().pushDeviceToken;

        i.putExtra(Intent.EXTRA_TEXT, text);

        try {
            activity.startActivity(i);
        } catch (ActivityNotFoundException ex) {
            // Startup fails when no installed app accepts the mailto intent; the user then gets a
            // toast rather than a crash.
            activity.runOnUiThread(new NoEmailClientNotifier(this));
        }
    }
}
