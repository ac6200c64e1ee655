/*
 * Runs device and account authorization for a service. Network and registry work happens on
 * AsyncTasks in the thread pool, and results and dialogs are handled on the UI thread.
 * startAuthorization resolves the current service, or the one matching serviceId. If none is
 * found, it either starts DeviceAuthTask or offers sign-in through a dialog. The account path goes
 * from authorizeWithBundle, which fetches service names, to selectAndAuthorize, which filters them
 * and may ask the user to pick one, to authorizeAccount, which registers the account. currentTask
 * holds whichever task was started last, and AuthResult carries a value or an exception from
 * worker to UI thread; outcomes reach the listener through notifyListener.
 */
package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.sax.EndTextElementListener;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.catalog.Catalog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Uses activity, silentAuthListener, dialogConfig, dialogOptions and notifyFinished, which are not
 * declared here and so are inherited. The deprecation suppression covers
 * Activity.showDialog/dismissDialog and Html.fromHtml(String), which are deprecated Android APIs.
 */
@SuppressWarnings("deprecation")
public class ServiceAuthorizer extends BaseAuthorizer {
    
    /**
     * Receives the final outcome; notifyListener is the only place that calls it.
     */
    public static interface AuthListener {
        void onAuthorizationResult(boolean success);
    }
    
    /**
     * Holds what the get-service-info reply says about serviceId; filled by the parse listeners in
     * DeviceAuthTask.authenticate.
     */
    private static final class ServiceInfo {
        public String serviceName;
        public boolean requiresAuth;
        
    }
    
    /**
     * Lets doInBackground hand either a value or an exception to onPostExecute, since an AsyncTask
     * cannot throw across threads; onPostExecute calls getResult inside try and branches on the
     * catch type.
     */
    public final static class AuthResult<T> {
        private Exception error;
        private T value;
        
        /**
         * The error wins; otherwise the stored value is returned, which may itself be null, as in
         * authenticate's AuthResult((Service) null), meaning failure without an exception.
         */
        public T getResult() throws Exception {
            if (error != null)
                throw error;
            
            return value;
        }
        
        public AuthResult(T result) {
            value = result;
        }
        
        public AuthResult(Exception ex) {
            error = ex;
        }
    }
    
    /**
     * Overwritten every time a task starts, including from inside doInBackground and dialog
     * callbacks, so startAuthorization's guard and cancelTask always act on the most recently
     * started task.
     */
    AsyncTask<Void, Void, ?> currentTask = null;    
    
    /**
     * May stay null; notifyListener checks it before calling.
     */
    public AuthListener listener;
    /**
     * Null or empty means work with the current service or register the default device; otherwise
     * it is sent to the server and bound to the matched service.
     */
    public String serviceId;
    
    /**
     * Fixed at construction; when true, the no-service case calls silentAuthListener instead of
     * showing ServiceDialog.
     */
    final boolean isSilent;
    
    @Override
    public void cancelTask() {
        // cancel(true) may interrupt the worker thread, and a cancelled AsyncTask skips
        // onPostExecute; notifyFinished runs even when there was no task to cancel.
        if (currentTask != null && !currentTask.isCancelled())
            currentTask.cancel(true);
        notifyFinished();
    }
    
    /**
     * Returns false here; if it returns true, the no-service branch of startAuthorization neither
     * calls silentAuthListener nor shows the dialog, so nothing further happens in that branch.
     */
    public boolean isAuthorizationRequired() {
    	return false;
    }
    
    public ServiceAuthorizer(Activity activity) {
        // Defaults to the interactive mode, which shows dialogs.
        this(activity, false);
    }
    
	public ServiceAuthorizer(Activity activity, boolean isSilentAuth) {
		super(activity);
		isSilent = isSilentAuth;
	}
    
    @Override
    public final void startAuthorization() {
        // Only one startup or authorization task runs at a time; a task that has finished or was
        // cancelled does not block, and the field is simply replaced.
        if (currentTask != null && 
                (currentTask.getStatus() == AsyncTask.Status.PENDING ||  
                currentTask.getStatus() == AsyncTask.Status.RUNNING)) {
            
            return;
        }
        
        currentTask = new AsyncTask<Void, Void, Object>() {
        	
            @Override
            protected final Object doInBackground(Void... params) {
                // In single-service mode, every registered service whose name differs from the
                // default is unregistered on the worker thread before a service is resolved.
                if (PressReaderApp.App.getConfig().isSingleServiceMode()) {
                    for (Service service : ServiceRegistry.getServices())
                        if (!service.name.equals(PressReaderApp.App.config.defaultServiceName)) {
                        	PressReaderApp.App.getServiceRegistrar().unregisterDevice(service, true);
                        }
                }
                
                // An empty serviceId picks the current service; otherwise the registry is searched
                // by id, and a miss counts as no service.
                Service service = TextUtils.isEmpty(serviceId) ? 
                        ServiceRegistry.getCurrent() : ServiceRegistry.findById(serviceId);
                
                if (service == null) {
                	// Offline, or with the activity closing, no dialog can help, so device
                	// authorization starts directly; reassigning currentTask here makes the guard
                	// in startAuthorization track the device task.
                	if (!NetworkMonitor.isOnline() || activity.isFinishing()) {
                		currentTask = new DeviceAuthTask().
                                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
                	} else
                		activity.runOnUiThread(new Runnable() {
                			public void run() {
                				if (!isAuthorizationRequired()) {
	                				if (isSilent) {
	                					if (silentAuthListener != null)
	                    					silentAuthListener.onAuthorizationRequired();
	                				} else {
	                                    // The dialog's two choices lead either to the sign-in
	                                    // screen or to a fresh DeviceAuthTask stored in
	                                    // currentTask, so a later cancelTask can stop it.
	                                    new ServiceDialog(activity).setOnAuthorized(new OnAuthCallback() {
	                                        
	                                        @Override
	                                        public void onAuthorize() {
	                                            activity.startActivity(PressReaderApp.App.getIntents().createSignInIntent(false, null));
	                                        }

	                                        @Override
	                                        public void onDeviceAuthRequested() {
	                                            currentTask = new DeviceAuthTask().
	                                                    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
	                                        }
	
	                                    }).setConfig(dialogConfig).setOptions(dialogOptions).show();
                					
	                				}
                				}
                			}
                		});
	                    	
                } else {
                    // An existing service means success; this is posted to the UI thread because
                    // confirmStorageAndNotify may build a dialog.
                    activity.runOnUiThread(new Runnable() {

                        public void run() {
                            confirmStorageAndNotify(true);
                        }
                    });
                }
                // The result is not used; every outcome is delivered by the posted runnables or by
                // the task started above.
                return null;
            }
            
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
    }

    /**
     * Empty hook; DeviceAuthTask calls it with serviceId when the server reports that the service
     * needs user authorization.
     */
    public void onStatusMessage(String msg) {}
    
    /**
     * Shows retry dialog
     * 
     * @param msg dialog message
     */
    public void showRetryDialog(String msg) {
        if (activity.isFinishing())
            return;

        // prevents handling the dialog more than once
        final Holder<Boolean> handled = new Holder<Boolean>(false);

        // Any exception while building or showing the dialog is printed and swallowed, and then
        // neither a retry nor cancelTask follows.
        try {
            new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setOnCancelListener(new OnCancelListener() {

                    // Covers the back key and touches outside the dialog, so dismissing this way
                    // ends the flow like Cancel.
                    public void onCancel(DialogInterface dialog) {
                        if (activity.isFinishing() || handled.value)
                            return;

                        handled.value = true;
                        dialog.dismiss();
                        cancelTask();
                    }
                })
                .setPositiveButton(activity.getString(R.string.btn_retry), new OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (activity.isFinishing() || handled.value)
                            return;

                        handled.value = true;
                        dialog.dismiss();
                        // An AsyncTask instance can run only once, so each retry builds a new
                        // task.
                        currentTask = new DeviceAuthTask().
                                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
                    }
                })
                .setNegativeButton(activity.getString(R.string.btn_cancel), new OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (activity.isFinishing() || handled.value)
                            return;

                        handled.value = true;
                        dialog.dismiss();
                        cancelTask();
                    }
                })
               .show();
        } catch (Exception e) {
            // Printed only; the caller gets no signal that the dialog failed.
            e.printStackTrace();
        }
    }

    /**
     * doInBackground calls authenticate; onPostExecute picks one of three ends: the status hook,
     * success with an optional catalog refresh, or the retry dialog. info is written on the worker
     * thread and read in onPostExecute.
     */
    private final class DeviceAuthTask extends AsyncTask<Void, Void, Object> {
        
        /**
         * Starts empty, so requiresAuth is false unless the server's reply said otherwise.
         */
        private ServiceInfo info = new ServiceInfo();
        
        @Override
        protected final Object doInBackground(Void... params) {
            return authenticate();
        }
        
        @Override
        protected final void onPostExecute(Object o) {
            // doInBackground always returns an AuthResult<Service>, so this unchecked cast holds.
            AuthResult<Service> res = (AuthResult<Service>)o;
            // A closing activity or a cancelled task gets no dialog and no listener call.
            if (activity.isFinishing() || isCancelled())
                return;
            
            // requiresAuth is still true only when the server demanded authorization and no local
            // service matched its name, since a match resets it; this branch comes before the
            // null-result check.
            if (info.requiresAuth) {
                onStatusMessage(serviceId);
            } else {
                try {
                    // A null service without an exception gets the generic device error; each
                    // exception type gets its own message in the catches below.
                    if (res.getResult() != null) {
                        confirmStorageAndNotify(true);

                        // After success the service's catalog is refreshed if it reports being
                        // stale and is not already updating, so no second update starts.
                        Catalog catalog = Catalog.forService(res.getResult());
                        if (catalog != null && catalog.needsUpdate() && !catalog.updating)
                            catalog.update();

                    } else
                        showRetryDialog(activity.getString(R.string.error_device_authorization));
                } catch (IOException e) {
                    e.printStackTrace();
                    showRetryDialog(activity.getString(R.string.error_connection));
                } catch (HttpRequestHelper.ResponseException e) {
                    e.printStackTrace();
                    String msg = e.getMessage();
                    if (TextUtils.isEmpty(msg))
                        msg = activity.getString(R.string.error_device_authorization);
                    
                    // The server's code prefixes the message, so code 500 with an empty message
                    // shows "500: " followed by the device-authorization error text.
                    showRetryDialog(e.code + ": " + msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    showRetryDialog(activity.getString(R.string.error_device_authorization));
                }
            }
        }
        
        /**
         * First, only when serviceId is set, asks the server which service the id belongs to; if
         * the registry knows that name, the service is bound to the id and returned without
         * registering. Otherwise a device is registered as described below. Any Throwable in the
         * first stage becomes a null result, which gets the generic message. Exceptions in the
         * second stage are passed on wrapped, so onPostExecute can report them by type.
         */
        private AuthResult<Service> authenticate() {
            try {
                if (!TextUtils.isEmpty(serviceId)) {
                    try {
                        // asks the server which service the id belongs to and whether it needs user authorization
                        final ServiceInfo fetched = new ServiceInfo();
                        // The element listeners fire while execute parses the reply, filling
                        // fetched before execute returns.
                        HttpRequestHelper helper = new HttpRequestHelper("get-service-info");
                        helper.rootElement.getChild("servicename").setEndTextElementListener(new EndTextElementListener() {

                            public void end(String body) {
                                fetched.serviceName = body;
                            }
                        });
                        helper.rootElement.getChild("authorizedRequire").setEndTextElementListener(new EndTextElementListener() {

                            public void end(String body) {
                                // Boolean.parseBoolean yields true only for "true", ignoring case;
                                // an absent element leaves false.
                                fetched.requiresAuth = Boolean.parseBoolean(body);
                            }
                        });
                        helper.execute(null, serviceId);
                        // info is replaced only after execute returned without throwing.
                        info = fetched;

                        if (!TextUtils.isEmpty(info.serviceName)) {
                            Service s = ServiceRegistry.get(info.serviceName);
                            if (s != null) {
                                s.setServiceId(serviceId);
                                s.deviceAuthorized = true;
                                // Cleared so that onPostExecute reports success rather than
                                // calling the status hook.
                                info.requiresAuth = false;
                                return new AuthResult<Service>(s);
                            }
                        }
                    } catch(Throwable t) {
                        t.printStackTrace();
                        return new AuthResult<Service>((Service)null);
                    }
                } 
                
                Service service;
                // Three cases: no serviceId registers the default device; a named service that
                // requires authorization yields null; otherwise the device is registered under the
                // server's name, or under the default name when the server gave none.
                if (TextUtils.isEmpty(serviceId))
                	service = PressReaderApp.App.getServiceRegistrar().registerDefaultDevice();
                else if (!TextUtils.isEmpty(info.serviceName) && info.requiresAuth) {
                	// Not a failure: requiresAuth is still true, so onPostExecute takes the status
                	// branch and never looks at this null.
                	service = null;
                } else {
	                // For example, if the server returned no servicename for the id, the device is
	                // registered under the id with config.defaultServiceName.
	                String serviceName = TextUtils.isEmpty(info.serviceName) ? PressReaderApp.App.config.defaultServiceName : info.serviceName;
                                service = PressReaderApp.App.getServiceRegistrar().registerDevice(serviceId, serviceName);
				}
	                
	                return new AuthResult<Service>(service);
            } catch (Exception ex) {
                return new AuthResult<Service>(ex);
            }
        }
    }
    
    /**
     * Closes the dialog with id 1 that the authorize methods open. Activity.dismissDialog throws
     * IllegalArgumentException when that dialog was never shown, so this may be called repeatedly,
     * and several paths do.
     */
    private void dismissProgressDialog() {
    	try {
    		activity.dismissDialog(1);
    	} catch (IllegalArgumentException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * The progress dialog is dismissed on the caller's thread, and the error dialog is posted to
     * the UI thread. OK only closes the dialog and does not call the listener.
     */
    final void showErrorDialog(final String message) {        
        dismissProgressDialog();
        
        activity.runOnUiThread(new Runnable() {

            public void run() {
                new AlertDialog.Builder(activity)
                   .setTitle(R.string.error_dialog_title)
                   .setMessage(message)
                   .setPositiveButton(activity.getString(R.string.btn_ok), new OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            if (!activity.isFinishing())
                                dialog.dismiss();
                        }
                    })
                   .show();
            }
        });
    }
    
    /**
     * The one place results reach the listener; a null listener makes it a no-op.
     */
    protected final void notifyListener(boolean success) {
        if (listener != null)
            listener.onAuthorizationResult(success);
    }

    // without external storage, asks once whether internal memory may be used before notifying
    private void confirmStorageAndNotify(boolean success) {
        // The question is asked only when external storage is unavailable and internal memory has
        // not been allowed; otherwise the listener hears the result at once.
        if (!StorageUtils.isAvailable()
                && !PressReaderApp.App.getUserSettings().isInternalMemoryAllowed()) {
            // free bytes to megabytes
            String freeSpace = Long.toString(StorageUtils.getFreeSpace(StorageUtils.getInternalStorage().getParentFile()) / 1048576L);
            // The free space is inserted into the message in whole megabytes. For example,
            // 524288000 bytes gives "500", and integer division turns 1048575 bytes into "0".
            String message = activity.getString(R.string.dlg_confirm_use_internal_memory, freeSpace);
            final Holder<Boolean> handled = new Holder<Boolean>(false);
            // A child activity hosts its dialog through its parent.
            Activity dialogActivity = activity.isChild() ? activity.getParent() : activity;
            // The dialog cannot be cancelled, so one of the two buttons must be pressed. Both
            // carry the same handled holder and success flag, so the first click wins and either
            // answer ends with the listener.
            new AlertDialog.Builder(dialogActivity)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(R.string.btn_yes, new InternalStorageListener(this, handled, success))
                .setNegativeButton(R.string.btn_no, new ExternalStorageListener(this, handled, success))
                .show();
        } else {
            notifyListener(success);
        }
    }

    /**
     * The Yes button stores permission to use internal memory, so later calls skip the question,
     * and then passes the original success flag on.
     */
    private static final class InternalStorageListener implements OnClickListener {

        private final ServiceAuthorizer owner;
        private final Holder<Boolean> handled;
        private final boolean success;

        public InternalStorageListener(ServiceAuthorizer owner, Holder<Boolean> handled, boolean success) {
            this.owner = owner;
            this.handled = handled;
            this.success = success;
        }

        public final void onClick(DialogInterface dialog, int which) {
            // handled is shared with the No listener of the same dialog, so a second tap on either
            // button does nothing.
            if (owner.activity.isFinishing() || handled.value)
                return;

            handled.value = true;
            dialog.cancel();
            PressReaderApp.App.getUserSettings().setInternalMemoryAllowed(true);
            owner.notifyListener(success);
        }
    }

    /**
     * The No button stores the refusal, so the question is asked again next time, and still
     * reports the original success flag.
     */
    private static final class ExternalStorageListener implements OnClickListener {

        private final ServiceAuthorizer owner;
        private final Holder<Boolean> handled;
        private final boolean success;

        public ExternalStorageListener(ServiceAuthorizer owner, Holder<Boolean> handled, boolean success) {
            this.owner = owner;
            this.handled = handled;
            this.success = success;
        }

        public final void onClick(DialogInterface dialog, int which) {
            if (owner.activity.isFinishing() || handled.value)
                return;

            handled.value = true;
            dialog.cancel();
            PressReaderApp.App.getUserSettings().setInternalMemoryAllowed(false);
            owner.notifyListener(success);
        }
    }
	
	/**
	 * Null services, as authorizeWithBundle passes after a failed or empty fetch, only close the
	 * progress dialog. Otherwise, names already activated for this login with the device
	 * authorized are dropped. If any names were given and all were dropped, an error is shown; if
	 * exactly one remains, it is authorized at once; otherwise the user picks one.
	 */
	public final void selectAndAuthorize(final String login, final String pass, final String domain, List<String> services) {
        if (services == null)
            dismissProgressDialog();
        else {
            // prevents handling the dialog more than once
            final Holder<Boolean> handled = new Holder<Boolean>(false);
            
            final List<String> filtered = new ArrayList<String>();
            for (String name : services) {                
                Service service = ServiceRegistry.get(name);

                // A name is kept if the service is unknown locally, not activated, held by a
                // different user name (compared ignoring case), or not device-authorized. For
                // example, [A, B] where A is activated for this login and device-authorized leaves
                // [B].
                if (service == null || !service.isActivated() || 
                        !service.userName.equalsIgnoreCase(login) || !service.deviceAuthorized)
                    filtered.add(name);
            }

            if (!activity.isFinishing()) {
                dismissProgressDialog();

                if (services.size() > 0 && filtered.isEmpty()) {
                    dismissProgressDialog();
                    showErrorDialog(activity.getString(R.string.error_user_name_is_already_activated));
                } else {
                	
                	if (filtered.size() == 1) {
                		authorizeAccount(login, pass, domain, filtered.get(0));
                	} else {
                		dismissProgressDialog();
                		// The array order matches the list rows, so which in onSelect indexes
                		// options directly.
                		final String[] options = filtered.toArray(new String[filtered.size()]);
                        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
    	                    .setTitle(activity.getString(R.string.authorization_select_service));
                        OnClickListener onSelect = new OnClickListener() {
    	
    							public void onClick(DialogInterface dialog, int which) {
                                    if (activity.isFinishing() || handled.value)
                                        return;

                                    handled.value = true;
                                    dialog.dismiss();
                                    authorizeAccount(login, pass, domain, options[which]);
    							}
    	                    };
                        dialog.setItems(options, onSelect);
                        
                        dialog.show();
                	}
                }
            }
        }
    }
	
    /**
     * Shows the progress dialog, then fetches the service names this login can use and hands them
     * to selectAndAuthorize. A connection error offers a retry, which re-enters with the same
     * arguments including bundle.
     */
    public final void authorizeWithBundle(final String login, final String pass, final String domain, final Bundle bundle) {
        if (activity.isFinishing())
            return;

        activity.showDialog(1);

        currentTask = new AsyncTask<Void, Void, Object>() {

            private AuthResult<List<String>> fetchServices() {
                try {
                	ServiceRegistrar reg = PressReaderApp.App.getServiceRegistrar();
                    List<String> servicesFull = new ArrayList<String>(1);
                    // The request carries its own credentials in the body instead of the default
                    // authentication. Each service-name element is handed to a collector that
                    // targets servicesFull.
                    HttpRequestHelper r = new HttpRequestHelper("universal-register");
                    r.includeDefaultAuth = false;
                    r.body = reg.buildAuthXml(login, pass, domain) + "<resend-issues>0</resend-issues>";
                    r.rootElement.getChild("service-name").setEndTextElementListener(
                            reg.new ServiceNameCollector(servicesFull));
                                            
                    r.execute(null, serviceId);
                    
                    List<String> resServices = null;
    
                    if (!servicesFull.isEmpty()) {
                    	// Sorting ignores case, so the picker shows "alpha", "Beta", "gamma" in
                    	// that order.
                    	Collections.sort(servicesFull, String.CASE_INSENSITIVE_ORDER);
                        resServices = servicesFull;
                    }
                    
                    // An empty reply becomes null, which selectAndAuthorize treats as nothing to
                    // select.
                    return new AuthResult<List<String>>(resServices);
                } catch (Exception ex) {
                    return new AuthResult<List<String>>(ex);
                }
            }

            @Override
            protected final Object doInBackground(Void... v) {
                return fetchServices();
            }
            
            @Override
            protected final void onPostExecute(Object o) {
                AuthResult<List<String>> res = (AuthResult<List<String>>)o;
                if (activity.isFinishing() || isCancelled())
                    return;

                // prevents handling the dialog more than once
                final Holder<Boolean> handled = new Holder<Boolean>(false);
                
                List<String> services = null;
                
                // Both catches leave services null, so the selectAndAuthorize call below still
                // runs and only closes the progress dialog again.
                try {
                    services = res.getResult();
                } catch (IOException e) {
                    e.printStackTrace();
                    dismissProgressDialog();
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.error_connection))
                    .setCancelable(false)
                    .setPositiveButton(activity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                if (activity.isFinishing() || handled.value)
                                    return;

                                handled.value = true;
                                // The re-entry shows the progress dialog again and replaces
                                // currentTask.
                                authorizeWithBundle(login, pass, domain, bundle);
                            }
                        })
                    .setNegativeButton(activity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                if (activity.isFinishing() || handled.value)
                                    return;

                                handled.value = true;
                                dialog.cancel();
                                notifyListener(false);
                            }
                        });
                    
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    showErrorDialog(activity.getString(R.string.error_user_authorization));
                    
                    // Tracked only for non-connection failures; a connection error shows the retry
                    // dialog instead.
                    PressReaderApp.App.getAnalytics().trackPageView("/pressreader/authorize/authorize_button/unsuccessful");
                }
                
                // Runs after any error dialog too, as long as the activity is alive and the task
                // was not cancelled.
                if (!activity.isFinishing() && !isCancelled())
                	selectAndAuthorize(login, pass, domain, services);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
    }

    /**
     * Any local service with this name is unregistered before registerUniversal is called. If
     * registration then fails after a device account was removed and no current service remains,
     * the default device is registered again; if that also fails, its exception is reported
     * instead of the original.
     */
    public final void authorizeAccount(final String login, final String pass, final String domain, final String serviceName) {
        if (activity.isFinishing())
            return; 

        activity.showDialog(1);
        
        currentTask =  new AsyncTask<Void, Void, Object>() {
            
            private AuthResult<Service> authorize() {
            	boolean unregisterOld = false;
                try {
                    Service s = ServiceRegistry.get(serviceName);
                    if (s != null) {
                    	// Read before unregistering, because the recovery in the catch depends on
                    	// what kind of account was removed.
                    	unregisterOld = s.isDeviceAccount();
                    	PressReaderApp.App.getServiceRegistrar().unregisterDevice(s, false);
                    }
                    
                    return new AuthResult<Service>(PressReaderApp.App.getServiceRegistrar().registerUniversal(serviceId, serviceName, login, pass, domain));
                    
                } catch (Exception e) {
                	if (unregisterOld && ServiceRegistry.getCurrent() == null) {
                		try {
							PressReaderApp.App.getServiceRegistrar().registerDefaultDevice();
						} catch (Exception e1) {
			                return new AuthResult<Service>(e1);
						}
                	}
                	
                    return new AuthResult<Service>(e);
                }
                
            }

            @Override
            protected final Object doInBackground(Void... v) {
                return authorize();
            }
            
            @Override
            protected final void onPostExecute(Object o) {
                AuthResult<Service> res = (AuthResult<Service>)o;
                if (activity.isFinishing() || isCancelled())
                    return;
                
                // prevents handling the dialog more than once
                final Holder<Boolean> handled = new Holder<Boolean>(false);
                
                Service service = null;

                try {
                    // A connection error offers a retry that re-enters authorizeAccount. Server
                    // response errors are mapped by code, and any other failure shows the generic
                    // authorization error with Retry and Cancel.
                    service = res.getResult();
                } catch (IOException e) {
                    e.printStackTrace();
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.error_connection))
                    .setCancelable(false)
                    .setPositiveButton(activity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                if (activity.isFinishing() || handled.value)
                                    return;

                                handled.value = true;
                                authorizeAccount(login, pass, domain, serviceName);
                            }
                        })
                        .setNegativeButton(activity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    if (activity.isFinishing() || handled.value)
                                        return;

                                    handled.value = true;
                                    dialog.cancel();
                                    notifyListener(false);
                                }
                        });
                    
                    dialog.show();
                } catch (HttpRequestHelper.ResponseException e) {
                    e.printStackTrace();
                    String msg = activity.getString(R.string.error_user_authorization);

                    switch (e.code) {
                    // Codes 200 and 201 get their own fixed messages through showErrorDialog,
                    // which has only OK and does not notify the listener.
                    case 200:
                        showErrorDialog(activity.getString(R.string.error_response_200));
                        break;
                    case 201:
                        showErrorDialog(activity.getString(R.string.error_response_201));
                        break;
                    default:
                        // The server's text replaces the generic message only when it is non-empty
                        // and HttpErrors marks the code as displayable; it is rendered as HTML.
                        if (!TextUtils.isEmpty(e.getMessage()) && HttpErrors.isDisplayable(e.code))
                            msg = e.getMessage();

                        AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setMessage(Html.fromHtml(msg))
                            .setCancelable(false)
                            .setPositiveButton(activity.getString(R.string.btn_retry), new OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    if (activity.isFinishing() || handled.value)
                                        return;

                                    handled.value = true;
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(activity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        if (activity.isFinishing() || handled.value)
                                            return;

                                        handled.value = true;
                                        dialog.cancel();
                                        notifyListener(false);
                                    }
                                })
                            .create();
                        
                        dialog.show();

                        ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                        
                        PressReaderApp.App.getAnalytics().trackPageView("/pressreader/authorize/social/unsuccessful");
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    
                    new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.error_user_authorization))
                        .setCancelable(false)
                        .setPositiveButton(activity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                if (activity.isFinishing() || handled.value)
                                    return;

                                handled.value = true;
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(activity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    if (activity.isFinishing() || handled.value)
                                        return;

                                    handled.value = true;
                                    dialog.cancel();
                                    notifyListener(false);
                                }
                            })
                       .show();
                }
                
                // The progress dialog is closed after any error dialog has been shown; the listener
                // hears true for an activated service, false when the user cancels an error dialog.
                dismissProgressDialog();
                
                // Catalog.forService is called before the listener hears true; its return value is
                // not kept here.
                if (service != null && service.isActivated()) {
                    Catalog.forService(service);
                    
                    notifyListener(true);
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
    }
    
    /**
     * Unregisters whatever service is current, then registers by token and verifier under
     * config.defaultServiceName. serviceName is used only for retries and analytics paths. Unlike
     * authorizeAccount, a failed registration does not restore a device registration.
     */
    public final void authorizeSocialAccount(final String token, final String verifier, final String serviceName) {
        if (activity.isFinishing())
            return;
        
        activity.showDialog(1);

        currentTask = new AsyncTask<Void, Void, Object>() {
            
            private AuthResult<Service> authorize() {
                try {
                    // The current service is removed whatever its name, not the one matching
                    // serviceName.
                    Service s = ServiceRegistry.getCurrent();

                    if (s != null)
                    	PressReaderApp.App.getServiceRegistrar().unregisterDevice(s, false);
                                                            
                    return new AuthResult<Service>(PressReaderApp.App.getServiceRegistrar().registerByKey(serviceId, PressReaderApp.App.config.defaultServiceName, token, verifier));
                    
                } catch (Exception e) {
                    return new AuthResult<Service>(e);
                }
                
            }

            @Override
            protected final Object doInBackground(Void... v) {
                return authorize();
            }
            
            @Override
            protected final void onPostExecute(Object o) {
                AuthResult<Service> res = (AuthResult<Service>)o;
                // Unlike the other tasks, a finishing activity is not checked here; the retry
                // dialogs check it instead.
                if (isCancelled())
                    return;
                
                // prevents handling the dialog more than once
                final Holder<Boolean> handled = new Holder<Boolean>(false);
                
                Service service = null;

                try {
                    service = res.getResult();
                } catch (IOException e) {
                    e.printStackTrace();
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                            .setMessage(activity.getString(R.string.error_connection))
                            .setCancelable(false)
                            .setPositiveButton(activity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    if (activity.isFinishing() || handled.value)
                                        return;

                                    handled.value = true;
                                    authorizeSocialAccount(token, verifier, serviceName);
                                }
                            })
                            .setNegativeButton(activity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    if (activity.isFinishing() || handled.value)
                                        return;

                                    handled.value = true;
                                    dialog.cancel();
                                    notifyListener(false);
                                }
                            });
                    
                    // Shown only while the activity is alive, since this onPostExecute does not
                    // check that on entry.
                    if (!activity.isFinishing())
                        dialog.show();
                } catch (HttpRequestHelper.ResponseException e) {
                    e.printStackTrace();
                    String msg = activity.getString(R.string.error_user_authorization);

                    switch (e.code) {
                    case 200:
                        showErrorDialog(activity.getString(R.string.error_response_200));
                        break;
                    case 201:
                        showErrorDialog(activity.getString(R.string.error_response_201));
                        break;
                    default:
                        if (!TextUtils.isEmpty(e.getMessage()) && HttpErrors.isDisplayable(e.code))
                            msg = e.getMessage();

                        if (!activity.isFinishing()) {
                            new AlertDialog.Builder(activity)
                                    .setMessage(msg)
                                    .setCancelable(false)
                                    .setPositiveButton(activity.getString(R.string.btn_retry), new OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            if (activity.isFinishing() || handled.value)
                                                return;

                                            handled.value = true;
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(activity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            if (activity.isFinishing() || handled.value)
                                                return;

                                            handled.value = true;
                                            dialog.cancel();
                                            notifyListener(false);
                                        }
                                    })
                                    .show();

                            // The path embeds serviceName, so "abc" produces a path ending in
                            // "/social/abc/unsuccessful"; it is tracked only when the dialog was
                            // shown.
                            PressReaderApp.App.getAnalytics().trackPageView("/pressreader/authorize/social/" + serviceName + "/unsuccessful");
                        }
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    
                    if (!activity.isFinishing()) {
                        new AlertDialog.Builder(activity)
                                .setMessage(activity.getString(R.string.error_user_authorization))
                                .setCancelable(false)
                                .setPositiveButton(activity.getString(R.string.btn_retry), new OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        if (activity.isFinishing() || handled.value)
                                            return;

                                        handled.value = true;
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(activity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        if (activity.isFinishing() || handled.value)
                                            return;

                                        handled.value = true;
                                        dialog.cancel();
                                        notifyListener(false);
                                    }
                                })
                                .show();
                    }

                    // Tracked even when the activity is finishing, since this call sits outside
                    // the isFinishing check.
                    PressReaderApp.App.getAnalytics().trackPageView("/pressreader/authorize/social/" + serviceName + "/unsuccessful");

                }
                
                // Runs after every branch, so the progress dialog closes whether or not an error
                // dialog appeared.
                dismissProgressDialog();
                
                // Only an activated service counts as success; Catalog.forService runs first, and
                // its return value is not kept.
                if (service != null && service.isActivated()) {
                    Catalog.forService(service);
                    
                    notifyListener(true);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
    }
}
