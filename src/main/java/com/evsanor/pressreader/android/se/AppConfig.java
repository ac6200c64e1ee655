package com.evsanor.pressreader.android.se;

import android.content.Context;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.config.Configuration;

/**
 * What the edition's settings screen (package settings2) offers: where feedback goes and whether
 * the account entry shows. The values come from the se_ resources.
 */
public class AppConfig extends Configuration {
    /** A web page for feedback; when empty, feedback is sent by e-mail. */
    public String feedbackUrl;
    /** The settings have no account entry. */
    public boolean accountDisabled;

    /**
     * The base configuration is read first. A missing se_ resource makes Resources throw
     * NotFoundException.
     */
    public AppConfig(Context context) {
        super(context);
        feedbackUrl = context.getString(R.string.se_feedback_url);
        accountDisabled = context.getResources().getBoolean(R.bool.se_account_disabled);
    }
}
