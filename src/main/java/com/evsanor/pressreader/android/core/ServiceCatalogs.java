package com.evsanor.pressreader.android.core;

import com.evsanor.pressreader.android.core.resources.ResourceUrlDownloader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.evsanor.pressreader.android.PressReaderApp.App;

/**
 * The registered services as the store sees them: whether the server answers for each one's
 * account (it hands out the online token that the service's catalog calls carry), is being
 * asked, or couldn't be reached. Each service is checked when it is registered and when the
 * device comes back online. Listeners hear on the main thread when the services or their state
 * change.
 */
public class ServiceCatalogs {

    public interface ServiceChangeListener {
        void onServicesChanged();
    }

    private enum State {
        CHECKING, ONLINE, OFFLINE
    }

    /**
     * A registered service with no entry here has not been checked yet; getServices and isUpdating
     * count it as checking.
     */
    private final Map<Service, State> states = new ConcurrentHashMap<>();
    private final List<ServiceChangeListener> listeners = new CopyOnWriteArrayList<>();
    /** The checks queued and not started, by service. */
    private final Map<Service, Tasks.NamedTask> pendingChecks = new ConcurrentHashMap<>();

    public ServiceCatalogs() {
        NetworkMonitor.addListener(new NetworkMonitor.NetworkConnectionListener() {
            @Override
            public void onConnectionChanged(boolean isOnline) {
                if (isOnline) {
                    // Back online, only the services that couldn't be reached are asked again;
                    // those online or still checking keep their state.
                    checkServices(State.OFFLINE);
                } else {
                    boolean changed = false;
                    // Going offline marks online services as not reached; checks under way stay
                    // CHECKING and settle when they finish.
                    for (Map.Entry<Service, State> entry : states.entrySet()) {
                        if (entry.getValue() == State.ONLINE) {
                            entry.setValue(State.OFFLINE);
                            changed = true;
                        }
                    }
                    if (changed) {
                        notifyListeners();
                    }
                }
            }
        });
        // Services registered before this object existed get their first check here.
        checkServices(null);
    }

    /**
     * The registered services the server answers for, in registration order; with
     * includeChecking also those still being asked, with includeOffline also those it couldn't
     * be reached for.
     */
    public List<Service> getServices(boolean includeChecking, boolean includeOffline) {
        List<Service> list = new ArrayList<>();
        for (Service service : ServiceRegistry.getServices()) {
            State state = states.get(service);
            if (state == State.ONLINE
                    || (includeChecking && (state == null || state == State.CHECKING))
                    || (includeOffline && state == State.OFFLINE)) {
                list.add(service);
            }
        }
        return list;
    }

    /** Whether a service is still being checked. */
    public boolean isUpdating() {
        for (Service service : ServiceRegistry.getServices()) {
            State state = states.get(service);
            if (state == null || state == State.CHECKING) {
                return true;
            }
        }
        return false;
    }

    /** Whether the server answers for none of the services. */
    public boolean isOffline() {
        // Also true when nothing is registered, or while every service is still being checked.
        return getServices(false, false).isEmpty();
    }

    /** Whether every service the server answers for gives limited access (no user signed in). */
    public boolean isLimited() {
        // With no service online there is nothing to test, so the answer is true.
        for (Service service : getServices(false, false)) {
            if (!service.isLimited()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether a service's catalog is its account's own (a subscription that sells nothing else):
     * the catalog's content is then not searched from the library.
     */
    public boolean isAccountBasedCatalog() {
        for (Service service : getServices(false, false)) {
            if (service.subscription && !service.orderable) {
                return true;
            }
        }
        return false;
    }

    public void addListener(ServiceChangeListener listener) {
        // Adding a listener twice registers it once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ServiceChangeListener listener) {
        listeners.remove(listener);
    }

    /** The registry changed: forgets removed services, checks new ones and tells the listeners. */
    void onRegistryChanged() {
        List<Service> registered = ServiceRegistry.getServices();
        // The concurrent map allows removal while its keys are iterated. Dropping a removed
        // service's state means a queued check for it finds nothing to replace and sets none.
        for (Service service : states.keySet()) {
            if (!registered.contains(service)) {
                states.remove(service);
            }
        }
        checkServices(null);
        notifyListeners();
    }

    /** Checks the services not checked yet, and those in state again (when it isn't null). */
    private void checkServices(State again) {
        for (Service service : ServiceRegistry.getServices()) {
            // putIfAbsent and replace are atomic, so however many callers race here, a service
            // gets only one check at a time.
            if (states.putIfAbsent(service, State.CHECKING) == null
                    || (again != null && states.replace(service, again, State.CHECKING))) {
                check(service);
            }
        }
    }

    /**
     * Drops the checks that have not started: their services count as not reached, and are
     * asked again when the device comes back online.
     */
    public void cancelLoads() {
        boolean changed = false;
        for (Map.Entry<Service, Tasks.NamedTask> entry : pendingChecks.entrySet()) {
            // Removing by key and task together cancels only a check that hasn't claimed itself in
            // run; a check that has started finishes normally.
            if (pendingChecks.remove(entry.getKey(), entry.getValue())) {
                entry.getValue().cancel();
                App.getTaskQueue().remove(entry.getValue());
                // Only a service still CHECKING becomes OFFLINE, so the next reconnect asks it
                // again.
                changed |= states.replace(entry.getKey(), State.CHECKING, State.OFFLINE);
            }
        }
        if (changed) {
            notifyListeners();
        }
    }

    private void check(final Service service) {
        Tasks.NamedTask task = new Tasks.NamedTask("ServiceCatalogs - check " + service.name) {
            @Override
            public void run() {
                // The task claims itself here; if cancelLoads took it out first, it does nothing.
                if (!pendingChecks.remove(service, this)) {
                    return;
                }
                // Runs on the task queue, off the main thread, because getting the online token
                // may ask the server.
                boolean online = NetworkMonitor.isOnline() && LocalResourceChecker.getOnlineToken(service) != null;
                // A service removed meanwhile stays forgotten.
                if (states.replace(service, State.CHECKING, online ? State.ONLINE : State.OFFLINE)) {
                    notifyListeners();
                }
                if (online) {
                    ResourceUrlDownloader.start();
                }
            }
        };
        // The entry goes in before execute: a task started before its entry existed would return
        // at once and leave the service CHECKING for good.
        pendingChecks.put(service, task);
        App.getTaskQueue().execute(task);
    }

    private void notifyListeners() {
        MainThreadHandler.init();
        // Listeners always run on the main thread; the copy-on-write list lets a listener add or
        // remove listeners while they are being told.
        MainThreadHandler.handler.post(new Runnable() {
            @Override
            public void run() {
                for (ServiceChangeListener listener : listeners) {
                    listener.onServicesChanged();
                }
            }
        });
    }
}
