/*
 * Registers this app with a service through XML HTTP calls in three ways: as a device account, as
 * a user with name and password, or with a ticket key. It also unregisters and checks for
 * unconfirmed user accounts. Each register method first returns a matching Service already in
 * ServiceRegistry. Otherwise it builds an XML body and hooks SAX end-text listeners on the
 * HttpRequestHelper root element that fill Holder values while execute parses the reply. It then
 * checks the required fields and creates the Service. All three hold the shared lock, so
 * registrations run one at a time.
 */
package com.evsanor.pressreader.android.core;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.text.TextUtils;

import com.evsanor.pressreader.android.core.config.AppInfo;

import java.io.IOException;
import java.util.List;

import static com.evsanor.pressreader.android.PressReaderApp.App;

public class ServiceRegistrar {

    protected final String deviceName;
    /**
     * Public, so other code can synchronize on the same monitor as the three register methods.
     */
    public final Object lock = new Object();

    public ServiceRegistrar() {
        this.deviceName = "My Phone";
    }

    /**
     * Adds the text of each element it is set on to a list, e.g. the service names a
     * universal-register reply offers for one login.
     */
    public final class ServiceNameCollector implements EndTextElementListener {
        /**
         * List owned by the caller; this collector only appends to it.
         */
        private final List<String> names;

        public ServiceNameCollector(List<String> names) {
            this.names = names;
        }

        @Override
        public final void end(String body) {
            // TextUtils.isEmpty treats null and "" as empty, but a whitespace-only body passes and
            // is added as "" after trimming.
            if (!TextUtils.isEmpty(body)) {
                names.add(body.trim());
            }
        }
    }

    /**
     * Uses a null URL and the service name from the app config.
     */
    public final Service registerDefaultDevice() throws HttpRequestHelper.InvalidResponseException {
        return registerDevice(null, App.config.defaultServiceName);
    }

    /**
     * Returns an existing device account for serviceName unchanged; otherwise sends
     * register-device and throws InvalidResponseException when the reply lacks a matching name,
     * activation number or service URL.
     */
    public Service registerDevice(String url, String serviceName) throws HttpRequestHelper.InvalidResponseException {
        synchronized (this.lock) {
            Service service = ServiceRegistry.get(serviceName);
            if (service != null && service.isDeviceAccount()) {
                return service;
            }
            HttpRequestHelper httpRequestHelper = new HttpRequestHelper("register-device");
            // Each holder stays null unless its element appears in the reply, since only the
            // listeners below write them.
            final Holder<String> responseServiceName = new Holder<>();
            final Holder<String> activationNumber = new Holder<>();
            final Holder<String> responseActivationId = new Holder<>();
            final Holder<String> serviceUrl = new Holder<>();
            final Holder<String> baseUrl = new Holder<>();
            final Holder<String> userName = new Holder<>();
            final Holder<String> firstName = new Holder<>();
            final Holder<String> lastName = new Holder<>();
            final Holder<String> logonName = new Holder<>();
            final Holder<String> profileUrl = new Holder<>();

            Element root = httpRequestHelper.rootElement;
            root.getChild("service-name").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    responseServiceName.value = body;
                }
            });
            root.getChild("activation-number").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    activationNumber.value = body;
                }
            });
            root.getChild("activation-id").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    responseActivationId.value = body;
                }
            });
            root.getChild("service-url").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    serviceUrl.value = body;
                }
            });
            root.getChild("baseapplication-url").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    baseUrl.value = body;
                }
            });
            // user-name is also read inside user-profile further down; if both appear, whichever
            // element ends later in the document is kept.
            root.getChild("user-name").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    userName.value = body;
                }
            });

            final Element userProfile = root.getChild("user-profile");
            userProfile.getChild("first-name").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    firstName.value = body;
                }
            });

            userProfile.getChild("last-name").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    lastName.value = body;
                }
            });

            userProfile.getChild("user-name").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    userName.value = body;
                }
            });

            userProfile.getChild("logon-name").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    logonName.value = body;
                }
            });

            userProfile.getChild("profile-photo-url").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    profileUrl.value = body;
                }
            });

            // The stored activation id is read once and removed from preferences right away, so
            // the local copy goes into every attempt of this call, while later calls no longer
            // find it.
            String activationId = App.getUserSettings().getPreferences().getString("activationDeviceId", null);
            if (!TextUtils.isEmpty(activationId)) {
                App.getUserSettings().getPreferences().edit().remove("activationDeviceId").apply();
            }

            // A 206 response resets the attempt counter from the app config and retries
            int i = 0;
            // A success or any error other than 206 breaks out without throwing; the field checks
            // after the loop then decide the outcome.
            while (i < AppInfo.MAX_ATTEMPTS) {
                // The body is rebuilt on each pass, so the config credentials are read again
                // before every retry.
                StringBuilder stringBuilder = new StringBuilder("<service-name>");
                stringBuilder.append(XmlEscaper.escape(serviceName));
                stringBuilder.append("</service-name><authentication><user-name>").append(XmlEscaper.escape(App.config.getUserName()));
                stringBuilder.append("</user-name><user-password>").append(XmlEscaper.escape(App.config.getPassword()));
                // The client number is appended as is; the other values go through XmlEscaper.
                stringBuilder.append("</user-password><client-number>").append(App.config.getClientNumber()).append("</client-number><device-id>").append(XmlEscaper.escape(App.config.deviceId)).append("</device-id>");
                if (!TextUtils.isEmpty(activationId)) {
                    stringBuilder.append("<activation-device-id>").append(XmlEscaper.escape(activationId)).append("</activation-device-id>");
                }
                // The client name is always the literal "My Phone", and resend-issues is fixed at
                // 0.
                stringBuilder.append("</authentication><client-name>").append("My Phone").append("</client-name><resend-issues>0</resend-issues>");
                httpRequestHelper.body = stringBuilder.toString();
                try {
                    // Parsing inside execute fires the listeners above and fills the holders
                    // before the break.
                    httpRequestHelper.execute(null, url);
                    break;
                } catch (HttpRequestHelper.ResponseException responseException) {
                    if (responseException.code != 206) {
                        responseException.printStackTrace();
                        break;
                    } else {
                        i = App.config.nextAttempt(App);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
            // The name is compared ignoring case, so a reply of "DEFAULT" for a request of
            // "default" passes. A failed request leaves the holders null and ends here as
            // InvalidResponseException.
            if (responseServiceName.value == null || !responseServiceName.value.equalsIgnoreCase(serviceName) || activationNumber.value == null || serviceUrl.value == null) {
                throw new HttpRequestHelper.InvalidResponseException();
            }
            // Keeps the requested serviceName rather than the reply's, marks the account as
            // DEVICE, and stores url as given, which may be null.
            service = Service.create(serviceName, "My Phone", serviceUrl.value, baseUrl.value, userName.value, activationNumber.value, Service.RegistrationType.DEVICE, responseActivationId.value, url, logonName.value, firstName.value, lastName.value, profileUrl.value);
            return service;
        }
    }

    /**
     * The user name is trimmed before escaping, but the password is escaped untrimmed.
     * device-username comes from the app config, not from the arguments.
     */
    static String buildAuthXml(String userName, String pwd, String deviceName) {
        return "<authentication><user-name>" + XmlEscaper.escape(userName.trim()) + "</user-name><user-password>" + XmlEscaper.escape(pwd) + "</user-password><client-number>" + App.config.getClientNumber() + "</client-number><device-username>" +
                XmlEscaper.escape(App.config.getUserName()) + "</device-username></authentication><client-name>" + XmlEscaper.escape(deviceName) + "</client-name>";
    }

    /**
     * Returns an existing user account for serviceName unchanged. Unlike registerDevice it makes
     * one attempt, lets failures from execute propagate and does not compare the reply's service
     * name.
     */
    public Service registerUniversal(String url, String serviceName, String uname, String pwd, String deviceDistName) throws IOException, HttpRequestHelper.InvalidResponseException {
        synchronized (this.lock) {
            Service service = ServiceRegistry.get(serviceName);
            if (service != null && service.isUserAccount()) {
                return service;
            }
            String xml = "<service-name>" + XmlEscaper.escape(serviceName) + "</service-name>" + buildAuthXml(uname, pwd, deviceDistName) + "<resend-issues>0</resend-issues>";
            final Holder<String> activationNumber = new Holder<>();
            final Holder<String> responseActivationId = new Holder<>();
            final Holder<String> serviceUrl = new Holder<>();
            final Holder<String> baseUrl = new Holder<>();
            final Holder<String> responseServiceName = new Holder<>();
            final Holder<String> userName = new Holder<>();
            final Holder<String> firstName = new Holder<>();
            final Holder<String> lastName = new Holder<>();
            final Holder<String> logonName = new Holder<>();
            final Holder<String> profileUrl = new Holder<>();

            HttpRequestHelper apiHelper = new HttpRequestHelper("universal-register");
            // Turned off here and in registerByKey, where the credentials travel in the body;
            // registerDevice leaves the helper's default.
            apiHelper.includeDefaultAuth = false;
            apiHelper.body = xml;

            Element root = apiHelper.rootElement;
            root.getChild("activation-number").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String str) {
                    activationNumber.value = str;
                }
            });
            root.getChild("activation-id").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String str) {
                    responseActivationId.value = str;
                }
            });
            root.getChild("service-url").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String str) {
                    serviceUrl.value = str;
                }
            });
            root.getChild("baseapplication-url").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String str) {
                    baseUrl.value = str;
                }
            });
            root.getChild("service-name").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String str) {
                    responseServiceName.value = str;
                }
            });
            root.getChild("user-name").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String str) {
                    userName.value = str;
                }
            });

            final Element userProfile = root.getChild("user-profile");
            userProfile.getChild("first-name").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String str) {
                    firstName.value = str;
                }
            });

            userProfile.getChild("last-name").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String str) {
                    lastName.value = str;
                }
            });

            userProfile.getChild("user-name").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String str) {
                    userName.value = str;
                }
            });

            userProfile.getChild("logon-name").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String str) {
                    logonName.value = str;
                }
            });

            userProfile.getChild("profile-photo-url").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String str) {
                    profileUrl.value = str;
                }
            });

            // Exceptions here reach the caller directly; there is no retry loop.
            apiHelper.execute(null, url);
            // Only the activation number and service URL are required; the remaining holders may
            // stay null.
            if (activationNumber.value == null || serviceUrl.value == null) {
                throw new HttpRequestHelper.InvalidResponseException();
            }

            // The service name comes from the reply, not the argument, and deviceDistName is
            // stored as the client name with USER type.
            service = Service.create(responseServiceName.value, deviceDistName, serviceUrl.value, baseUrl.value, userName.value, activationNumber.value, Service.RegistrationType.USER, responseActivationId.value, url, logonName.value, firstName.value, lastName.value, profileUrl.value);
            return service;
        }
    }

    /**
     * Does nothing for null. A failing server call is only printed, while the local removal in
     * finally still runs.
     */
    public static void unregisterDevice(Service service, boolean isDefaultAccount) {
        if (service != null) {
            try {
                new HttpRequestHelper("unregister").unregister(service);
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                service.remove(isDefaultAccount);
            }
        }
    }

    /**
     * Only user accounts count; device accounts are skipped. An empty registry gives false.
     */
    public static boolean hasUnconfirmedService() {
        for (Service service : ServiceRegistry.getServices()) {
            if (service.isUserAccount() && !service.isConfirmed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like registerUniversal, but it authenticates with a ticket key instead of a user name and
     * password.
     */
    public final Service registerByKey(String url, String serviceName, String key, String deviceDistName) throws IOException, HttpRequestHelper.InvalidResponseException {
        synchronized (this.lock) {
            Service service = ServiceRegistry.get(serviceName);
            if (service != null && service.isUserAccount()) {
                return service;
            }
            // The body carries no resend-issues element, and the client number is inserted
            // unescaped.
            String xml = "<service-name>" + XmlEscaper.escape(serviceName) + "</service-name>" + ("<authentication><ticket-key>" + XmlEscaper.escape(key) + "</ticket-key><client-number>" + App.config.getClientNumber() + "</client-number><device-username>" +
                    XmlEscaper.escape(App.config.getUserName()) + "</device-username></authentication><client-name>" + XmlEscaper.escape(deviceDistName) + "</client-name>");
            final Holder<String> activationNumber = new Holder<>();
            final Holder<String> responseActivationId = new Holder<>();
            final Holder<String> serviceUrl = new Holder<>();
            final Holder<String> baseUrl = new Holder<>();
            final Holder<String> responseServiceName = new Holder<>();
            final Holder<String> userName = new Holder<>();
            final Holder<String> firstName = new Holder<>();
            final Holder<String> lastName = new Holder<>();
            final Holder<String> logonName = new Holder<>();
            final Holder<String> profileUrl = new Holder<>();

            HttpRequestHelper httpRequestHelper = new HttpRequestHelper("register-by-key");
            httpRequestHelper.includeDefaultAuth = false;
            httpRequestHelper.body = xml;

            Element root = httpRequestHelper.rootElement;
            root.getChild("activation-number").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    activationNumber.value = body;
                }
            });
            root.getChild("activation-id").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    responseActivationId.value = body;
                }
            });
            root.getChild("service-url").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    serviceUrl.value = body;
                }
            });
            root.getChild("baseapplication-url").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    baseUrl.value = body;
                }
            });
            root.getChild("service-name").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    responseServiceName.value = body;
                }
            });
            root.getChild("user-name").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    userName.value = body;
                }
            });
            final Element userProfile = root.getChild("user-profile");
            userProfile.getChild("first-name").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    firstName.value = body;
                }
            });

            userProfile.getChild("last-name").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    lastName.value = body;
                }
            });

            userProfile.getChild("user-name").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    userName.value = body;
                }
            });

            userProfile.getChild("logon-name").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    logonName.value = body;
                }
            });
            userProfile.getChild("profile-photo-url").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public final void end(String body) {
                    profileUrl.value = body;
                }
            });

            // Failures propagate to the caller; the listeners fill the holders only when parsing
            // succeeds.
            httpRequestHelper.execute(null, url);
            // The same two required fields as in registerUniversal; everything else may be null.
            if (activationNumber.value == null || serviceUrl.value == null) {
                throw new HttpRequestHelper.InvalidResponseException();
            }

            // The service is built from the reply's service name as a USER account, with
            // deviceDistName as the client name.
            service = Service.create(responseServiceName.value, deviceDistName, serviceUrl.value, baseUrl.value, userName.value, activationNumber.value, Service.RegistrationType.USER, responseActivationId.value, url, logonName.value, firstName.value, lastName.value, profileUrl.value);
            return service;
        }
    }
}
