package com.evsanor.pressreader.android.se;

import android.content.Context;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;

/**
 * The configuration of the se edition: its sign-in (password, or with Janrain, Gigya or Piano),
 * account recovery links and the side menu's home link. PressReaderApp makes it in place of the
 * main configuration when the edition is selected (bool se_edition, or the setting of that name).
 * The values come from the se_ resources.
 */
public class SeConfig extends AppConfig {
    /** Forgotten passwords are recovered on this web page; when empty, in the app. */
    public String forgotPasswordUrl;
    /** The accounts screen offers password recovery. */
    public boolean recoveryEnabled;
    /** An extra recovery button on the sign-in screen opens this page; none when empty. */
    public String recoveryButtonUrl;

    public boolean janrainEnabled;
    public String janrainAppId;
    /** The back end's address that takes the Janrain token. */
    public String janrainTokenUrl;

    public boolean gigyaEnabled;
    public String gigyaApiKey;
    /** The sign-in buttons shown with Gigya, comma separated: facebook, googleplus, twitter, linkedin. */
    public String gigyaProviders;

    public boolean pianoEnabled;

    /** The side menu's first entry opens the edition's home page (when empty, the server's). */
    public boolean homeButtonEnabled;
    public String homeButtonTitle;
    public String homeUrl;

    /**
     * Read only through isSocialLoginOnly, which ignores it unless Janrain or Gigya is on.
     */
    private final boolean socialLoginOnly;

    public SeConfig(Context context) {
        super(context);
        forgotPasswordUrl = context.getString(R.string.se_forgot_password_url);
        recoveryEnabled = context.getResources().getBoolean(R.bool.se_recovery_enabled);
        recoveryButtonUrl = context.getString(R.string.se_recovery_button_url);
        janrainEnabled = context.getResources().getBoolean(R.bool.se_janrain_enabled);
        janrainAppId = context.getString(R.string.se_janrain_app_id);
        // Built once, from the server address as it is when the configuration is made.
        // "janrain-token" is appended with no separator of its own.
        janrainTokenUrl = ResourceUrl.getServerUrl() + "janrain-token";
        gigyaEnabled = context.getResources().getBoolean(R.bool.se_gigya_enabled);
        gigyaApiKey = context.getString(R.string.se_gigya_api_key);
        gigyaProviders = context.getString(R.string.se_gigya_providers);
        pianoEnabled = context.getResources().getBoolean(R.bool.se_piano_enabled);
        homeButtonEnabled = context.getResources().getBoolean(R.bool.se_home_button_enabled);
        homeButtonTitle = context.getString(R.string.se_home_button_title);
        homeUrl = context.getString(R.string.se_home_url);
        socialLoginOnly = context.getResources().getBoolean(R.bool.se_social_login_only);
    }

    /** Sign-in through a social network (Janrain or Gigya) is offered. */
    public boolean isSocialSignInEnabled() {
        // Piano is not counted as a social sign-in here.
        return janrainEnabled || gigyaEnabled;
    }

    /** Only the social network's sign-in shows, without the password form. */
    public boolean isSocialLoginOnly() {
        // For example, with se_social_login_only true but Janrain and Gigya both off, this is
        // false, so the password form still shows.
        return socialLoginOnly && isSocialSignInEnabled();
    }
}
