/*
 * Adapts the accounts screen to this app's configuration. When auto-open is enabled and the only
 * registered service is the default one, loadAccounts opens that service directly instead of
 * listing accounts. The nested fragments decide whether the accounts title is shown, brand its
 * text with the app name, and take the password-recovery link and its on/off switch from SeConfig.
 */
package com.evsanor.pressreader.android.se;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.util.StringUtils;
import com.evsanor.pressreader.android.view.MenuEntry;

import java.util.List;

public class Accounts extends com.evsanor.pressreader.android.Accounts {
    @Override
    protected final com.evsanor.pressreader.android.Accounts.AccountFragment createAccountFragment(Service service) {
        // Builds the fragment through newInstance, so it carries the service id in its arguments.
        return AccountsFragment.newInstance(service);
    }

    @Override
    protected final com.evsanor.pressreader.android.Accounts.AccountsListFragment createAccountsFragment() {
        return new AccountsTitle();
    }

    @Override
    protected final void loadAccounts() {
        List<Service> adapterServices = ServiceRegistry.getServices();
        // Example: auto-open enabled and a single service that is the default goes to openService.
        // Two services, or one that is not the default, go to the base list.
        if (!isAutoOpenEnabled() || adapterServices.size() != 1 || !adapterServices.get(0).isDefault()) {
            super.loadAccounts();
        } else {
            openService(adapterServices.get(0));
        }
    }

    @Override
    protected final void closeScreen() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // In single-account mode, back closes the screen instead of running the base back
        // handling.
        if (this.isSingleAccountMode) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    public static final class AccountsTitle extends com.evsanor.pressreader.android.Accounts.AccountsListFragment {
        @Override
        protected final boolean shouldShowAccountsTitle() {
            Service service = ServiceRegistry.getCurrent();
            // The title is shown when there is no current service or when that service is not the
            // default.
            return service == null || !service.isDefault();
        }

        @Override
        protected final String getTitleText() {
            // Swaps the literal "PaperHub" in the string resource for the configured app name.
            return getString(R.string.pressreader_account).replace("PaperHub", PressReaderApp.App.getConfig().appName);
        }
    }

    public static final class AccountsFragment extends com.evsanor.pressreader.android.Accounts.AccountFragment {
        @Override
        protected final com.evsanor.pressreader.android.Accounts.LoginEntry createLoginFragment(String accountName, String password) {
            return super.createLoginFragment(password, accountName);
        }

        @Override
        protected final com.evsanor.pressreader.android.Accounts.LoginEntry createLoginFragmentWithCallback(String accountName, String password, MenuEntry.MenuClickListener clickListener) {
            return new com.evsanor.pressreader.android.Accounts.LoginEntry(password, accountName, false, clickListener);
        }

        /**
         * Stores only the service id, under "service_id", in the fragment arguments.
         */
        public static AccountsFragment newInstance(Service item) {
            AccountsFragment fragment = new AccountsFragment();
            Bundle arguments = new Bundle();
            arguments.putLong("service_id", item.id);
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        protected final void openRecoveryUrl(String login) {
            // Requires the app config to be an SeConfig, otherwise the cast throws.
            String url = ((SeConfig) PressReaderApp.App.getConfig()).forgotPasswordUrl;
            // With no configured URL, falls back to the base recovery flow with the login.
            // Otherwise the URL opens in a viewer and the login is not used.
            if (StringUtils.isBlank(url)) {
                super.openRecoveryUrl(login);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        }

        @Override
        protected final boolean isRecoveryEnabled() {
            return ((SeConfig) PressReaderApp.App.getConfig()).recoveryEnabled;
        }
    }
}
