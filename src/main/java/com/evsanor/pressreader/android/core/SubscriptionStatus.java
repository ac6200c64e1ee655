package com.evsanor.pressreader.android.core;

/**
 * The subscriptions of the registered services, as their last known status
 * (LocalResourceChecker.getCachedStatus) tells them. It is a snapshot:
 * PressReaderApp.getSubscriptionStatus() makes a new one on each call.
 */
public class SubscriptionStatus {

    /** Some registered service has a running subscription. */
    public boolean isSubscribed() {
        for (Service service : ServiceRegistry.getServices()) {
            if (isSubscribed(service)) {
                return true;
            }
        }
        return false;
    }

    /** Reading is restricted: the service in use has no running subscription nor free access. */
    public boolean isRestricted() {
        Service service = ServiceRegistry.getCurrent();
        if (service == null) {
            // With no service in use, reading counts as restricted.
            return true;
        }
        ServiceStatus status = LocalResourceChecker.getCachedStatus(service);
        // Restricted only when the service has no running subscription, its status grants no free
        // access, and it is not free.
        return !isSubscribed(service) && !(status != null && status.freeAccess) && !service.isFree();
    }

    /** The service with this service id is registered and the server accepted this device for it. */
    public boolean isLinked(String serviceId) {
        Service service = ServiceRegistry.findById(serviceId);
        return service != null && service.deviceAuthorized;
    }

    private static boolean isSubscribed(Service service) {
        ServiceStatus status = LocalResourceChecker.getCachedStatus(service);
        // A cached status wins over the service's own flag; without one, service.hasSubscription()
        // decides.
        return status != null ? status.subscribed && !status.isExpired() : service.hasSubscription();
    }
}
