/*
 * A header view that shows the signed-in user's name and photo and opens a popup menu with
 * profile, account and sign-out actions. refresh decides which service the view represents and
 * fills the title and icon. When no user name is known, it queues a background social-profile
 * fetch that updates the view on the main thread. While attached, the view listens for service
 * catalog changes and re-runs refresh. A click calls showMenu, which either sends the user to the
 * sign-in or account screen or builds the popup from that same service.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.LocalStore;
import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.ReaderIntents;
import com.evsanor.pressreader.android.core.LocalResourceChecker;
import com.evsanor.pressreader.android.core.MainThreadHandler;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceCatalogs;
import com.evsanor.pressreader.android.core.ServiceRegistrar;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.Tasks;
import com.evsanor.pressreader.android.core.AlertDialogs;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;
import com.evsanor.pressreader.android.navigation.Navigation;

import java.util.ArrayList;
import java.util.List;

public class ProfileMenuItem extends LinearLayout implements ServiceCatalogs.ServiceChangeListener
{
    /**
     * The currently shown popup, or null; every path that opens or closes the menu dismisses it
     * first so at most one is visible.
     */
    protected ListOptions popup;
    private TextView title;
    private ImageView icon;
    /**
     * The service chosen by refresh and used by showMenu and the sign-out action; it may differ
     * from the registry's current service.
     */
    private Service service;

    public ProfileMenuItem(Context context)
    {
        super(context);
        initView();
    }

    public ProfileMenuItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        // Any open popup is dismissed because it was positioned for the old configuration, and
        // title visibility is recomputed since it depends on orientation.
        super.onConfigurationChanged(newConfig);
        if (popup != null)
        {
            popup.dismiss();
            popup = null;
        }
        updateTitleVisibility();
    }
    
    /**
     * The title is shown only on a tablet in landscape (display height smaller than width),
     * otherwise it is removed from layout.
     */
    private void updateTitleVisibility()
    {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (DisplayUtils.isTablet() && display.getHeight() < display.getWidth())
        {
            title.setVisibility(View.VISIBLE);
        }
        else
        {
            title.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing is shown for a local service; a missing or unauthorized service opens sign-in, and
     * an authorized service that is not the registry's current one opens the account screen
     * instead of the popup.
     */
    protected final void showMenu()
    {
        if (popup != null)
        {
            popup.dismiss();
            popup = null;            
        }
        if (service != null && service.isLocal())
        	return;
        
        if (service!= null && service.isAuthorized())
        {
            Service current = ServiceRegistry.getCurrent();
            // Services are compared by id, so a different object for the same service still counts
            // as current.
            if (current == null || service.id != current.id)
            {
                getContext().startActivity(PressReaderApp.App.getIntents().getAccountIntent());
                return;
            }
        }
        else
        {
            getContext().startActivity(PressReaderApp.App.getIntents().createSignInIntent(false, null));
            return;

        }
                   
        popup = ListOptions.create(getContext());
        List<MenuEntry> entries = new ArrayList<MenuEntry>();

        // The profile entry needs the config to allow profiles and the service to appear in the
        // catalog's service list.
        if (!PressReaderApp.App.getConfig().isProfileHidden() && PressReaderApp.App.getConfig().isProfileAvailable() && PressReaderApp.App.getServiceCatalogs().getServices(false, false).contains(service) && !service.isLocal())
        {
        	// my profile
        	entries.add(new MenuEntry(0, 0, getContext().getString(R.string.my_profile), null, new MenuEntry.MenuClickListener()
        	{
        		@Override
        		public final void onClick(MenuEntry item, int position)
        		{
        			popup.dismiss();
        			getContext().startActivity(ReaderIntents.getScreenIntent(Navigation.Screen.Profile));
        		}
        	}));
    	}

        // my account
        entries.add(new MenuEntry(0, 0, getContext().getString(R.string.my_account), null, new MenuEntry.MenuClickListener()
        {
            @Override
            public final void onClick(MenuEntry item, int position)
            {
                popup.dismiss();
                getContext().startActivity(PressReaderApp.App.getIntents().getAccountIntent());
            }
        }));

        // sign out
        entries.add(new MenuEntry(0, 0, getContext().getString(R.string.sign_out), null, new MenuEntry.MenuClickListener()
        {
            @Override
            public final void onClick(final MenuEntry item, int position)
            {
                popup.dismiss();

                // The service is read at click time, so a refresh after the menu opened changes
                // which account is signed out.
                final Service s = service;
                if (s == null)
                    return;

                AlertDialogs.create(getContext()).setTitle(R.string.sign_out).setMessage(s.accountName)
                .setPositiveButton(R.string.btn_yes,new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        // The progress dialog stays up until onPostExecute, which runs on the UI
                        // thread after the background sign-out.
                        final ProgressDialog progress = ProgressDialog.show(getContext(), "", PressReaderApp.App.getText(R.string.dlg_processing));
                        new AsyncTask<Void, Void, Void>()
                        {
                            @Override
                            protected final Void doInBackground(Void... params)
                            {
                                try
                                {
                                    ServiceRegistrar registrar = PressReaderApp.App.getServiceRegistrar();
                                    // Unregistration runs off the UI thread; the second argument
                                    // is true for any service that is not the default one.
                                    ServiceRegistrar.unregisterDevice(s, !s.isDefault());

                                    // If unregistering left no current service, the default device
                                    // is registered as a fallback.
                                    if (ServiceRegistry.getCurrent() == null)
                                    {
                                        registrar.registerDefaultDevice();
                                    }
                                }
                                catch (Exception ex)
                                {
                                    // Exceptions are only printed so that onPostExecute still runs
                                    // and clears the progress dialog.
                                    ex.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected final void onPostExecute(Void result)
                            {
                                // UI work is skipped when the hosting activity is finishing, to
                                // avoid touching windows that are going away.
                                boolean activityIsFinishing = getContext() instanceof Activity && ((Activity) getContext()).isFinishing();
                                if (!activityIsFinishing)
                                {
                                    if (progress.isShowing())
                                    {
                                        progress.dismiss();
                                    }
                                    // LocalStore hosts recreate the whole activity so every screen
                                    // reflects the sign-out; other hosts only refresh this view.
                                    if (getContext() instanceof LocalStore)
                                    {
                                        ((Activity) getContext()).recreate();
                                    }
                                    else
                                    {
                                        refresh();
                                    }
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Same finishing check as after sign-out; the dialog is dismissed only
                        // while the activity is alive.
                        boolean activityIsFinishing = getContext() instanceof Activity && ((Activity) getContext()).isFinishing();
                        if (!activityIsFinishing)
                        {
                            dialog.dismiss();
                        }
                    }
                })
                .show();
            }
        }));

        MenuEntry.MenuAdapter adapter = new MenuEntry.MenuAdapter(getContext(), entries);
        adapter.setLayouts(R.layout.menu_list_item_light_noicon, R.layout.menu_list_item_header_light);
        // Fixed popup width of 240 dp, converted to pixels for the current screen density.
        popup.setWidth(DisplayUtils.dpToPx(240));
        popup.gravity = Gravity.RIGHT;
        popup.setAdapter(adapter);
        // Anchoring to this view with right gravity places the popup under the item, aligned to
        // its right edge.
        popup.anchor = ProfileMenuItem.this;
        popup.show();
    }

    private void initView()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.profile_menu_item, this);
        icon = (ImageView) findViewById(R.id.image);
        title = (TextView) findViewById(R.id.title);
        refresh();
        setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                showMenu();
            }
        });
        // The view is hidden unless the profile menu is enabled and the device is a tablet;
        // refresh still runs first, so the fields are set either way.
        if (!PressReaderApp.App.getConfig().isProfileMenuEnabled() || !DisplayUtils.isTablet())
        {
        	setVisibility(View.GONE);
        }
    }

    /**
     * An empty or null name shows the sign-in string; every title is upper-cased.
     */
    protected void setTitle(String name)
    {
        if (TextUtils.isEmpty(name))
        {
            title.setText(getResources().getString(R.string.sing_in).toUpperCase());
        }
        else
        {
            title.setText(name.toUpperCase());
        }
    }

    /**
     * A null bitmap falls back to the default user drawable.
     */
    private void setIcon(Bitmap image)
    {
        if (image == null)
        {
            icon.setImageResource(R.drawable.lm_user);
        }
        else
        {
            icon.setImageBitmap(image);
        }
    }

    /**
     * The service is reset first so a local current service leaves it null, which makes showMenu
     * open sign-in.
     */
    public final void refresh()
    {
        service = null;
        Service activeService = ServiceRegistry.getCurrent();

        // hide Profile menu when the active service is local
        if (activeService != null && activeService.isLocal())
        {
            title.setText("");
            title.setVisibility(View.GONE);
            setIcon(null);
            return;
        }

        title.setVisibility(View.VISIBLE);

        // If the current service is missing or unauthorized, the loop below takes the first
        // authorized service with a user name, or else the last authorized one scanned.
        service = ServiceRegistry.getCurrent();

        String serviceName = null;
        if (service != null && service.isAuthorized())
        {
            serviceName = service.userName;
        }

        // fall back to any authorized service
        if (service == null || !service.isAuthorized())
        {
            for (Service inner : ServiceRegistry.getServices())
            {
                if (inner.isAuthorized())
                {
                    service = inner;

                    if (!TextUtils.isEmpty(inner.userName))
                    {
                        serviceName = service.userName;
                        break;
                    }
                }
            }
        }

        // serviceName is cleared when no authorized service was found, so an unauthorized current
        // service shows the sign-in title.
        if(service == null || !service.isAuthorized())
        {
            serviceName = null;
        }

        if (service != null)
        {
            // Example: an authorized service with an empty userName and accountName "a@b" gets the
            // title "A@B".
            if (TextUtils.isEmpty(serviceName) && service.isAuthorized())
            {
                setTitle(service.accountName);
            }
            else
            {
                setTitle(serviceName);
            }

            setIcon(service.photo);
        }
        else
        {
            setTitle(null);
            setIcon(null);
        }

        // update user name, icon
        boolean canRequest = service != null &&
                service.isAuthorized() &&
                TextUtils.isEmpty(serviceName) &&
                !PressReaderApp.App.getServiceCatalogs().getServices(false, false).isEmpty() &&
                NetworkMonitor.isOnline() &&
                !PressReaderApp.App.getServiceCatalogs().isUpdating() &&
                ServiceRegistry.getCurrent() != null &&
                ServiceRegistry.getCurrent().socialProfileEnabled;

        if (canRequest)
        {
            // The service is captured so the task and its UI update work on the same object even
            // if refresh reassigns the field meanwhile.
            final Service profileService = this.service;
            PressReaderApp.App.getTaskQueue().execute(new Tasks.NamedTask("ProfileMenuItem - getUserSocialProfile")
            {
                @Override
                public void run()
                {
                    // A null result means the profile could not be loaded, so the view keeps its
                    // current title and icon.
                    if (LocalResourceChecker.getUserSocialProfile(profileService, false) == null)
                    {
                        return;
                    }

                    final Activity activity = (Activity) getContext();
                    if (activity == null || activity.isFinishing())
                        return;

                    // The handler is initialized before posting so the title and icon updates run
                    // on the main thread.
                    MainThreadHandler.init();
					MainThreadHandler.handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Activity activity = (Activity) getContext();
                            if (activity == null || activity.isFinishing())
                                return;

                            // Name and photo are read from the captured service after the fetch,
                            // and visibility is recomputed because setTitle does not handle it.
                            setTitle(profileService.userName);
                            setIcon(profileService.photo);
                            updateTitleVisibility();
                        }
                    });
                }
            });
        }
        // Runs on every non-local path, so the title visibility shown above is then corrected for
        // tablet orientation.
        updateTitleVisibility();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // The listener is removed on detach so a detached view receives no catalog callbacks.
        PressReaderApp.App.getServiceCatalogs().removeListener(this);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Registered on attach, paired with removal on detach, so re-attached views listen again.
        PressReaderApp.App.getServiceCatalogs().addListener(this);
    }

    @Override
    public final void onServicesChanged()
    {
        // refresh is posted to the view's message queue rather than run inside the listener
        // callback.
        post(new Runnable()
        {
            @Override
            public final void run()
            {
                refresh();
            }
        });
    }
}
