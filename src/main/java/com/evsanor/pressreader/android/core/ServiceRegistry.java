package com.evsanor.pressreader.android.core;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evsanor.pressreader.android.PressReaderApp;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The services registered on this device, in registration order, kept as JSON in the app's
 * preferences. The list handed out is a snapshot: every change makes a new one, so a caller can
 * tell whether the registry changed since it took its list (isUnchanged). Services are added and
 * removed through Service.create and Service.remove; a change is told to the ServiceCatalogs,
 * which tells its listeners.
 */
public final class ServiceRegistry {
    private static final String KEY_SERVICES = "registered_services";
    /** Service ids by lower-case service name: a service registered again keeps its id. */
    private static final String KEY_IDS = "registered_service_ids";

    private static final Gson gson = new Gson();
    private static final Type SERVICES_TYPE = new TypeToken<List<Service>>() {}.getType();
    private static final Type IDS_TYPE = new TypeToken<Map<String, Long>>() {}.getType();

    /**
     * The list is replaced, never changed in place, so a reader that doesn't take the lock always
     * gets a whole, consistent list.
     */
    private static volatile List<Service> services = Collections.emptyList();
    /**
     * Read and written only under the class lock.
     */
    private static Map<String, Long> ids = new HashMap<>();

    private ServiceRegistry() {
    }

    /** Reads the registered services from the preferences; called once, as the app starts. */
    public static synchronized void load() {
        SharedPreferences preferences = preferences();
        List<Service> loaded = null;
        Map<String, Long> loadedIds = null;
        try {
            // Gson gives null for a missing key, so on a first start there are no services and no
            // ids.
            loaded = gson.fromJson(preferences.getString(KEY_SERVICES, null), SERVICES_TYPE);
            loadedIds = gson.fromJson(preferences.getString(KEY_IDS, null), IDS_TYPE);
        } catch (JsonParseException e) {
            Logger.instance.log("ServiceRegistry", "Stored services unreadable, starting empty", e);
        }
        List<Service> list = new ArrayList<>();
        if (loaded != null) {
            for (Service service : loaded) {
                // Entries without a name are dropped, since lookups and ids go by name.
                if (service != null && service.name != null) {
                    list.add(service);
                }
            }
        }
        ids = loadedIds != null ? loadedIds : new HashMap<String, Long>();
        services = Collections.unmodifiableList(list);
    }

    public static int getServiceCount() {
        return services.size();
    }

    /** The registered services; the list doesn't change, a change of the registry makes a new one. */
    public static List<Service> getServices() {
        return services;
    }

    /** Whether list is the registry's list as it is now. */
    public static boolean isUnchanged(List<Service> list) {
        return list == services;
    }

    /** The service registered under this name (any case), or null. */
    public static Service get(String name) {
        if (name == null) {
            return null;
        }
        for (Service service : services) {
            if (name.equalsIgnoreCase(service.name)) {
                return service;
            }
        }
        return null;
    }

    public static Service get(long id) {
        for (Service service : services) {
            if (service.id == id) {
                return service;
            }
        }
        return null;
    }

    /** The service registered with this server URL (a service-ID login), or null. */
    public static Service findById(String serviceId) {
        if (TextUtils.isEmpty(serviceId)) {
            return null;
        }
        for (Service service : services) {
            if (serviceId.equals(service.serviceId)) {
                return service;
            }
        }
        return null;
    }

    /** The service of the app's default service name, or null. */
    public static Service getDefaultService() {
        for (Service service : services) {
            if (service.isDefault()) {
                return service;
            }
        }
        return null;
    }

    /**
     * The service in use: the first one a user is signed in to, else the default service, else
     * the first registered; null when none is registered.
     */
    public static Service getCurrent() {
        // The volatile field is read once, so both searches see the same list.
        List<Service> list = services;
        for (Service service : list) {
            if (service.isAuthorized()) {
                return service;
            }
        }
        Service service = getDefaultService();
        if (service == null && !list.isEmpty()) {
            service = list.get(0);
        }
        return service;
    }

    /** The services that can be managed without a connection: the user accounts signed in here. */
    public static List<Service> getOfflineServices() {
        List<Service> list = new ArrayList<>();
        for (Service service : services) {
            if (service.isAuthorized()) {
                list.add(service);
            }
        }
        return list;
    }

    /**
     * A number that tells these services and their accounts apart: it changes when a service is
     * added, removed or replaced, or a user signs in or out.
     */
    public static long computeKey(List<Service> list) {
        long key = 17;
        for (Service service : list) {
            // Overflow just wraps around. An empty list gives 17. The name counts in lower case,
            // so a change of case alone leaves the key unchanged.
            key = 31 * key + service.id;
            key = 31 * key + (service.name != null ? service.name.toLowerCase().hashCode() : 0);
            key = 31 * key + (service.userName != null ? service.userName.hashCode() : 0);
            key = 31 * key + (service.isAuthorized() ? 1 : 0);
        }
        return key;
    }

    /** Registers the service in place of any of the same name, under that name's id. */
    static void add(Service service) {
        synchronized (ServiceRegistry.class) {
            // Ids are keyed by the lower-case name, matching get's case-insensitive lookup.
            String key = service.name != null ? service.name.toLowerCase() : "";
            Long id = ids.get(key);
            if (id == null) {
                // A new name takes one more than the highest id given so far: {a: 1, b: 3} gives
                // 4, and no ids give 1. remove never touches ids, so a removed service's id stays
                // reserved for its name.
                id = 1L;
                for (Long used : ids.values()) {
                    id = Math.max(id, used + 1);
                }
                ids.put(key, id);
            }
            service.id = id;

            List<Service> list = new ArrayList<>(services);
            // The same name in any case. The new service goes to the end of the list, not into the
            // old one's place.
            Service old = get(service.name);
            if (old != null) {
                // Removes by identity, since Service doesn't override equals.
                list.remove(old);
            }
            list.add(service);
            services = Collections.unmodifiableList(list);
            // save takes the class lock again, which this thread already holds.
            save();
        }
        // Listeners are told only after the lock is released.
        notifyChanged();
        // The sign-in screen lists the social networks the manager loads in the background.
        PressReaderApp.App.getSocialAuthManager();
    }

    /** Takes the service out; notify false leaves telling the listeners to the next change. */
    static void remove(Service service, boolean notify) {
        synchronized (ServiceRegistry.class) {
            // A service already removed, or a copy that isn't in the list, changes nothing and
            // tells no one.
            if (!services.contains(service)) {
                return;
            }
            List<Service> list = new ArrayList<>(services);
            list.remove(service);
            services = Collections.unmodifiableList(list);
            save();
        }
        if (notify) {
            notifyChanged();
        }
    }

    /** Writes the services to the preferences. */
    static synchronized void save() {
        // apply writes in the background; the list in memory is already current.
        preferences().edit()
                .putString(KEY_SERVICES, gson.toJson(services, SERVICES_TYPE))
                .putString(KEY_IDS, gson.toJson(ids, IDS_TYPE))
                .apply();
    }

    private static void notifyChanged() {
        ServiceCatalogs catalogs = PressReaderApp.App.getServiceCatalogs();
        if (catalogs != null) {
            catalogs.onRegistryChanged();
        }
    }

    private static SharedPreferences preferences() {
        return PressReaderApp.App.getUserSettings().getPreferences();
    }
}
