package com.evsanor.pressreader.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evsanor.pressreader.android.core.AlertDialogs;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistrar;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.view.MenuEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts of the registered services (the side menu's My account): the list of services,
 * each opening its account page, where the user signs in, recovers the password or signs out.
 * Started with the extra "service_id", the screen shows that account's page alone (the profile).
 * The edition's screen (se.Accounts) changes the pages and the list through the protected methods.
 */
public class Accounts extends BaseActivity {
    /** One account's page shows with no list behind it: back and closeScreen() end the screen. */
    protected boolean isSingleAccountMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accounts);
        setTitle(R.string.my_account);
        // On restore the fragment manager brings back the fragments, so only the mode is read;
        // opening them again would stack a second page.
        if (savedInstanceState != null) {
            isSingleAccountMode = savedInstanceState.getBoolean("single_account");
            return;
        }
        // When no registered service matches the id, the list shows instead.
        Service service = ServiceRegistry.get(getIntent().getLongExtra("service_id", -1));
        if (service != null) {
            openService(service);
        } else {
            loadAccounts();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("single_account", isSingleAccountMode);
    }

    protected AccountFragment createAccountFragment(Service service) {
        return AccountFragment.newInstance(service);
    }

    protected AccountsListFragment createAccountsFragment() {
        return new AccountsListFragment();
    }

    /** Shows the list of the registered services. */
    protected void loadAccounts() {
        isSingleAccountMode = false;
        getSupportFragmentManager().beginTransaction().replace(R.id.accounts_content, createAccountsFragment()).commit();
    }

    /** Whether a screen that lists the accounts may open a lone account's page at once. */
    protected boolean isAutoOpenEnabled() {
        return true;
    }

    /** Opens the service's account page: over the list when the list shows, else alone. */
    public void openService(Service service) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.accounts_content, createAccountFragment(service));
        // Only a page opened over the list goes on the back stack, so back returns to the list;
        // any other page is alone and back ends the screen.
        if (getSupportFragmentManager().findFragmentById(R.id.accounts_content) instanceof AccountsListFragment) {
            transaction.addToBackStack(null);
        } else {
            isSingleAccountMode = true;
        }
        transaction.commit();
    }

    /** The account page is done with (the user signed out): back to the list, or the end. */
    protected void closeScreen() {
        // A page shown alone has no back stack entry to pop, so the screen ends instead.
        if (isSingleAccountMode) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    /** The registered services, each with whether a user is signed in; a tap opens its page. */
    public static class AccountsListFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ListView list = new ListView(getActivity());
            List<MenuEntry> entries = new ArrayList<MenuEntry>();
            if (shouldShowAccountsTitle()) {
                entries.add(new MenuEntry(1, getTitleText()));
            }
            for (Service service : ServiceRegistry.getServices()) {
                // The listener finds its service through entry.tag, set below.
                MenuEntry entry = new MenuEntry(0, R.drawable.lm_myaccounts, service.title, null, new MenuEntry.MenuClickListener() {
                    @Override
                    public void onClick(MenuEntry entry, int position) {
                        ((Accounts) getActivity()).openService((Service) entry.tag);
                    }
                });
                // The line under the title: the signed-in account name, or that nobody is signed
                // in.
                entry.details = service.isAuthorized() ? getString(R.string.accounts_signed_in_as, service.accountName) : getString(R.string.accounts_not_signed_in);
                entry.tag = service;
                entries.add(entry);
            }
            list.setAdapter(new MenuEntry.MenuAdapter(getActivity(), entries));
            return list;
        }

        protected boolean shouldShowAccountsTitle() {
            return true;
        }

        protected String getTitleText() {
            return getString(R.string.accounts_title);
        }
    }

    /**
     * The account of the service named by the argument "service_id": the signed-in user with sign
     * out, or sign in with password recovery. It shows the account anew each time it resumes, so
     * a sign-in made meanwhile shows.
     */
    public static class AccountFragment extends Fragment {
        private ListView list;

        /**
         * Only the id goes into the arguments; the service is looked up again on each resume, so
         * the page survives recreation and reflects sign-ins made elsewhere.
         */
        public static AccountFragment newInstance(Service service) {
            AccountFragment fragment = new AccountFragment();
            Bundle arguments = new Bundle();
            arguments.putLong("service_id", service.id);
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            list = new ListView(getActivity());
            return list;
        }

        @Override
        public void onResume() {
            super.onResume();
            final Service service = ServiceRegistry.get(getArguments().getLong("service_id", -1));
            if (service == null) {
                // The service was removed meanwhile.
                ((Accounts) getActivity()).closeScreen();
                return;
            }
            List<MenuEntry> entries = new ArrayList<MenuEntry>();
            entries.add(new MenuEntry(1, service.title));
            if (service.isAuthorized()) {
                MenuEntry account = new MenuEntry(0, R.drawable.lm_user, service.accountName, null, null);
                account.details = service.email;
                entries.add(account);
                entries.add(new MenuEntry(0, 0, getString(R.string.sign_out), null, new MenuEntry.MenuClickListener() {
                    @Override
                    public void onClick(MenuEntry entry, int position) {
                        signOut(service);
                    }
                }));
            } else {
                // The sign-in row, with the service's title as its line below.
                entries.add(createLoginFragment(getString(R.string.sing_in), service.title));
                if (isRecoveryEnabled()) {
                    entries.add(new MenuEntry(0, 0, getString(R.string.forgot_password), null, new MenuEntry.MenuClickListener() {
                        @Override
                        public void onClick(MenuEntry entry, int position) {
                            openRecoveryUrl(service.accountName);
                        }
                    }));
                }
            }
            list.setAdapter(new MenuEntry.MenuAdapter(getActivity(), entries));
        }

        /** The sign-in row; a tap opens the sign-in screen for the service. */
        protected LoginEntry createLoginFragment(String title, String details) {
            return createLoginFragmentWithCallback(title, details, new MenuEntry.MenuClickListener() {
                @Override
                public void onClick(MenuEntry entry, int position) {
                    startActivity(getSignInIntent());
                }
            });
        }

        protected LoginEntry createLoginFragmentWithCallback(String title, String details, MenuEntry.MenuClickListener clickListener) {
            return new LoginEntry(title, details, false, clickListener);
        }

        /** Password recovery, which the sign-in screen offers, for the given login. */
        protected void openRecoveryUrl(String login) {
            Intent intent = getSignInIntent();
            // The login is passed on only when it is non-empty.
            if (!TextUtils.isEmpty(login)) {
                intent.putExtra("username", login);
            }
            startActivity(intent);
        }

        protected boolean isRecoveryEnabled() {
            return true;
        }

        /** The sign-in screen, on the server the service was registered with. */
        private Intent getSignInIntent() {
            Service service = ServiceRegistry.get(getArguments().getLong("service_id", -1));
            Intent intent = PressReaderApp.App.getIntents().createSignInIntent(false, null);
            // SERVER_URL is set only for a service with a non-empty serviceId; otherwise the
            // sign-in screen keeps its default.
            if (service != null && !TextUtils.isEmpty(service.serviceId)) {
                intent.putExtra("SERVER_URL", service.serviceId);
            }
            return intent;
        }

        /**
         * Asks, then ends the account on the server in the background; with no current service
         * left the device registers its own account again. The page then closes.
         */
        private void signOut(final Service service) {
            AlertDialogs.create(getActivity()).setTitle(R.string.sign_out).setMessage(service.accountName)
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Taken at the tap, so onPostExecute still has the activity to close.
                            final Activity activity = getActivity();
                            // Shown on the main thread before the background work starts.
                            final ProgressDialog progress = ProgressDialog.show(activity, "", activity.getString(R.string.dlg_processing));
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    try {
                                        // A failure is only logged; the page still closes
                                        // afterwards.
                                        ServiceRegistrar.unregisterDevice(service, true);
                                        // The default device is registered only when no current
                                        // service remains after sign-out.
                                        if (ServiceRegistry.getCurrent() == null) {
                                            PressReaderApp.App.getServiceRegistrar().registerDefaultDevice();
                                        }
                                    } catch (Exception e) {
                                        Logger.instance.log("Accounts", "Sign out failed", e);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    // The page closes only while the activity is still alive.
                                    if (!activity.isFinishing()) {
                                        progress.dismiss();
                                        ((Accounts) activity).closeScreen();
                                    }
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    })
                    .setNegativeButton(R.string.btn_no, null)
                    .show();
        }
    }

    /** A row that starts signing in, with a title and a line below it. */
    public static class LoginEntry extends MenuEntry {
        public LoginEntry(String title, String details, boolean checked, MenuClickListener clickListener) {
            super(0, title, details, checked, clickListener);
        }
    }
}
