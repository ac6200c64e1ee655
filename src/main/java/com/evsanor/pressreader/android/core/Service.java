package com.evsanor.pressreader.android.core;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.Serializable;

import static com.evsanor.pressreader.android.PressReaderApp.App;

/**
 * A service registered on this device: an account with the back end under a service name,
 * either the device's own anonymous account (DEVICE) or a user's account (USER). It holds what
 * the registration reply gave (URLs, activation number, user names) and lives in the
 * ServiceRegistry, which keeps it in the app's preferences.
 */
public class Service implements Serializable {
    /**
     * Only Java serialization reads this number; the registry stores services as JSON.
     */
    private static final long serialVersionUID = 1L;

    /** How the account was made: by registering the device, or by a user signing in. */
    public enum RegistrationType {
        DEVICE, USER
    }

    /** The registry's number for the service name; a service registered again keeps it. */
    public long id;
    public String name;
    /** The name shown for the service; the service name until something better is known. */
    public String title;
    /** The name this device goes by in the account (the client name sent at registration). */
    public String clientName;
    /** Where the service's calls go. */
    public String serviceUrl;
    public String baseUrl;
    /** The server URL the service was registered with (ServiceAuthorizer's serviceId), or null. */
    public String serviceId;
    public RegistrationType registrationType;
    public String activationNumber;
    public String activationId;
    public String userName;
    public String logonName;
    public String firstName;
    public String lastName;
    public String email;
    /** The name the account is shown under: the logon name, else the user name. */
    public String accountName;
    public String profilePhotoUrl;
    /** Whether the account has a profile (photo) on the server that can be fetched. */
    public boolean socialProfileEnabled;
    /** Whether the server has accepted this device for the account. */
    public boolean deviceAuthorized;
    /**
     * What the service sells, which the registration reply doesn't tell: a new registration is
     * an orderable, paid service without a subscription.
     */
    public boolean orderable = true;
    public boolean free;
    public boolean subscription;
    /** The profile photo, once fetched; not stored. */
    public transient Bitmap photo;

    /**
     * Only create builds a service in code; the others come from the registry reading its stored
     * JSON.
     */
    private Service() {
    }

    /**
     * Makes the service from a registration reply and registers it in the ServiceRegistry, in
     * place of any service of the same name. registrationUrl is the server URL the registration
     * was sent to, or null for the default server.
     */
    public static Service create(String name, String clientName, String serviceUrl, String baseUrl, String userName, String activationNumber, RegistrationType type, String activationId, String registrationUrl, String logonName, String firstName, String lastName, String profilePhotoUrl) {
        Service service = new Service();
        service.name = name;
        service.title = name;
        service.clientName = clientName;
        service.serviceUrl = serviceUrl;
        service.baseUrl = baseUrl;
        service.serviceId = registrationUrl;
        service.registrationType = type;
        service.activationNumber = activationNumber;
        service.activationId = activationId;
        // After create this is never null; a missing user name becomes "", so getName and
        // accountName fall back to "" rather than null.
        service.userName = userName != null ? userName : "";
        service.logonName = logonName;
        service.firstName = firstName;
        service.lastName = lastName;
        // For a user account the logon name is also the email; a device account has none.
        service.email = type == RegistrationType.USER ? logonName : null;
        // E.g. logonName null or "" with userName "u1" gives accountName "u1".
        service.accountName = !TextUtils.isEmpty(logonName) ? logonName : service.userName;
        service.profilePhotoUrl = profilePhotoUrl;
        service.socialProfileEnabled = !TextUtils.isEmpty(profilePhotoUrl);
        // Every new registration starts out accepted for this device.
        service.deviceAuthorized = true;
        // Registering comes last because the registry hands the service out and tells its
        // listeners at once, so every field must already be set. A service of the same name is
        // replaced, and this one takes that name's id.
        ServiceRegistry.add(service);
        return service;
    }

    public boolean isDeviceAccount() {
        return registrationType == RegistrationType.DEVICE;
    }

    public boolean isUserAccount() {
        return registrationType == RegistrationType.USER;
    }

    /** Whether the server activated the registration (gave it an activation number). */
    public boolean isActivated() {
        return !TextUtils.isEmpty(activationNumber);
    }

    /** Whether a user is signed in: an activated user account. */
    public boolean isAuthorized() {
        return isUserAccount() && isActivated();
    }

    /** Whether the service is activated and still registered. */
    public boolean isActive() {
        // Service doesn't override equals, so only this very object matches. Once a new
        // registration of the same name replaces it, this instance is no longer active, even with
        // an activation number.
        return isActivated() && ServiceRegistry.getServices().contains(this);
    }

    /** A user account is confirmed once the server has given it an activation id. */
    public boolean isConfirmed() {
        return !TextUtils.isEmpty(activationId);
    }

    /** The service the app registers with when no other is named. */
    public boolean isDefault() {
        return name != null && name.equalsIgnoreCase(App.config.defaultServiceName);
    }

    /** Issues of the service cost nothing: access comes with signing in, not with paying. */
    public boolean isFree() {
        return free;
    }

    public boolean hasSubscription() {
        return subscription;
    }

    /** Nobody is signed in: the service is used through the device's anonymous account. */
    public boolean isAnonymous() {
        return !isAuthorized();
    }

    /** Public access: the device's own account, not a user's. */
    public boolean isPublic() {
        return isDeviceAccount();
    }

    /** Access is limited until a user signs in: paid titles ask for sign-in. */
    public boolean isLimited() {
        // The same test as isAnonymous and isAuthorizationRequired; a device account is always
        // limited.
        return !isAuthorized();
    }

    /** Whether a user must still sign in to the service. */
    public boolean isAuthorizationRequired() {
        return !isAuthorized();
    }

    /** A service with no server of its own: its content is on this device only. */
    public boolean isLocal() {
        return TextUtils.isEmpty(serviceUrl);
    }

    /** The account holder's name: first and last name, else the user name. */
    public String getName() {
        String fullName = ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
        // E.g. "Ann" and null give "Ann"; with both null the trimmed text is "" and the user name
        // is used.
        return !TextUtils.isEmpty(fullName) ? fullName : userName;
    }

    /** Records the server URL the service belongs to, as found by a service-ID login. */
    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
        // The change is stored by writing out the whole registry; a service no longer registered
        // isn't in it, so the change is lost on restart.
        ServiceRegistry.save();
    }

    /**
     * Takes the service out of the registry. notify false is for a service about to be replaced
     * by a new registration, which tells the listeners itself.
     */
    public void remove(boolean notify) {
        ServiceRegistry.remove(this, notify);
    }

    @Override
    public String toString() {
        return name;
    }
}
