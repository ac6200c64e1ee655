/*
 * The stub server's account calls (XML), as core.ServiceRegistrar and core.ServiceAuthorizer
 * send them: get-service-info, register-device, universal-register, unregister, and
 * get-online-token (the token core.LocalResourceChecker puts on JSON calls).
 */
package server;

import server.Accounts.Account;
import server.Accounts.User;
import server.StubServer.CallException;
import server.StubServer.Reply;
import server.StubServer.Request;

final class AccountCalls {

    private AccountCalls() {
    }

    static void install(final StubServer server) {
        final Accounts accounts = server.accounts;

        // Which service a service URL stands for, and whether it lets anonymous devices in.
        server.handle("get-service-info", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                String service = request.serviceName();
                if (service == null || service.isEmpty()) {
                    throw new CallException(404, "No service at this URL.");
                }
                return Reply.xml()
                        .add("servicename", service)
                        .add("authorizedRequire", Boolean.toString(accounts.isRestricted(service)));
            }
        });

        // An anonymous account for this device; 206 while its activation is being prepared.
        server.handle("register-device", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                String service = required(request, "service-name");
                String deviceId = required(request, "authentication", "device-id");
                Account account = accounts.registerDevice(service,
                        request.text("authentication", "user-name"),
                        nonNull(request.text("authentication", "user-password")),
                        deviceId,
                        request.text("client-name"));
                return activation(request, account, null);
            }
        });

        // Without <service-name>: the services the login may use (the password is checked when
        // one is registered). With it: a user account.
        server.handle("universal-register", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                String service = request.text("service-name");
                if (service == null || service.isEmpty()) {
                    User user = accounts.user(request.text("authentication", "user-name"));
                    if (user == null) {
                        throw new CallException(401, "Invalid user name or password.");
                    }
                    Reply reply = Reply.xml();
                    for (String s : user.services) {
                        reply.add("service-name", s);
                    }
                    return reply;
                }
                User user = accounts.user(request.text("authentication", "user-name"),
                        nonNull(request.text("authentication", "user-password")));
                Account account = accounts.registerUser(user, service,
                        request.text("authentication", "device-username"), request.text("client-name"));
                return activation(request, account, user);
            }
        });

        // Ends the account named by the default-auth block.
        server.handle("unregister", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                accounts.remove(authorized(accounts, request).activationNumber);
                return Reply.xml();
            }
        });

        // The online token of the account named by the default-auth block.
        server.handle("get-online-token", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                return Reply.xml().add("token", accounts.token(authorized(accounts, request)));
            }
        });
    }

    /** The activation reply that ServiceRegistrar reads. */
    static Reply activation(Request request, Account account, User user) {
        Reply reply = Reply.xml()
                .add("service-name", account.serviceName)
                .add("activation-number", account.activationNumber)
                .add("activation-id", account.activationId)
                .add("service-url", request.serviceUrl(account.serviceName))
                .add("baseapplication-url", request.baseUrl)
                .add("user-name", account.userName);
        if (user != null) {
            reply.raw("<user-profile>");
            reply.add("first-name", user.firstName).add("last-name", user.lastName)
                    .add("user-name", user.login).add("logon-name", user.login);
            reply.raw("</user-profile>");
        }
        return reply;
    }

    /** The account the default-auth block names; its service must match the request's. */
    static Account authorized(Accounts accounts, Request request) throws CallException {
        Account account = accounts.find(request.text("default-auth", "activation-number"));
        String service = request.serviceName();
        if (service != null && !service.equalsIgnoreCase(account.serviceName)) {
            throw new CallException(401, "Activation number is not for " + service + ".");
        }
        return account;
    }

    static String required(Request request, String... path) throws CallException {
        String value = request.text(path);
        if (value == null || value.isEmpty()) {
            throw new CallException(400, "Missing " + String.join("/", path) + ".");
        }
        return value;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
