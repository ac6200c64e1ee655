/*
 * The stub server's data, kept in memory: the accounts it registered (anonymous device accounts
 * and signed-in user accounts, each with its activation number and online token), the users who
 * may sign in, and the services that refuse anonymous devices.
 */
package server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Accounts {

    /** One registration of a device (or of a user on a device) with a service. */
    public static final class Account {
        public final String serviceName;
        public final String activationNumber;
        public final String activationId;
        public final boolean device;
        /** The device's user name for device accounts, the login for user accounts. */
        public final String userName;
        public final String password;
        public final String deviceId;
        public final String clientName;
        public String token;

        Account(String serviceName, String activationNumber, boolean device, String userName, String password, String deviceId, String clientName) {
            this.serviceName = serviceName;
            this.activationNumber = activationNumber;
            this.activationId = UUID.randomUUID().toString();
            this.device = device;
            this.userName = userName;
            this.password = password;
            this.deviceId = deviceId;
            this.clientName = clientName;
        }
    }

    /** Someone who may sign in with a login and password, and the services open to them. */
    public static final class User {
        public final String login;
        public final String password;
        public final String firstName;
        public final String lastName;
        public final Set<String> services = new LinkedHashSet<>();

        User(String login, String password, String firstName, String lastName) {
            this.login = login;
            this.password = password;
            this.firstName = firstName;
            this.lastName = lastName;
        }
    }

    private final Map<String, Account> byActivation = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Set<String> restricted = new HashSet<>();
    /** Ticket keys (a social network's name for a user) -> the user they sign in. */
    private final Map<String, User> keys = new HashMap<>();
    /** Device key -> time its registration is ready; until then register-device answers 206. */
    private final Map<String, Long> pending = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextActivation = 1000000001L;
    private long activationDelayMillis;

    /** From now on a new device registration is ready only after this delay (206 until then). */
    public synchronized void setActivationDelay(long millis) {
        activationDelayMillis = millis;
    }

    /** The service refuses anonymous devices: register-device fails, get-service-info says so. */
    public synchronized void restrict(String serviceName) {
        restricted.add(serviceName.toLowerCase());
    }

    public synchronized boolean isRestricted(String serviceName) {
        return restricted.contains(serviceName.toLowerCase());
    }

    /** Adds (or replaces) a user who may sign in to the given services. */
    public synchronized User addUser(String login, String password, String firstName, String lastName, String... services) {
        User user = new User(login, password, firstName, lastName);
        Collections.addAll(user.services, services);
        users.put(login.toLowerCase(), user);
        return user;
    }

    /** The ticket key signs the user in (register-by-key), as a linked social network account. */
    public synchronized void linkKey(String key, User user) {
        keys.put(key, user);
    }

    /** The user the ticket key signs in; 401 if it signs in none. */
    public synchronized User userByKey(String key) throws StubServer.CallException {
        User user = keys.get(key);
        if (user == null) {
            throw new StubServer.CallException(401, "The sign-in is not linked to an account.");
        }
        return user;
    }

    /** The user with this login, or null. */
    public synchronized User user(String login) {
        return login == null ? null : users.get(login.trim().toLowerCase());
    }

    /** The user with this login and password; 401 if there is none. */
    public synchronized User user(String login, String password) throws StubServer.CallException {
        User user = login == null ? null : users.get(login.trim().toLowerCase());
        if (user == null || !user.password.equals(password)) {
            throw new StubServer.CallException(401, "Invalid user name or password.");
        }
        return user;
    }

    /**
     * The device account of this device with the service: the existing one, or a new one once the
     * activation delay has passed (206 before that).
     */
    public synchronized Account registerDevice(String serviceName, String userName, String password, String deviceId, String clientName) throws StubServer.CallException {
        if (isRestricted(serviceName)) {
            throw new StubServer.CallException(403, "Service " + serviceName + " requires signing in.");
        }
        for (Account a : byActivation.values()) {
            if (a.device && a.serviceName.equalsIgnoreCase(serviceName) && a.deviceId.equals(deviceId)) {
                if (!a.password.equals(password)) {
                    throw new StubServer.CallException(403, "Device " + deviceId + " is registered with other credentials.");
                }
                return a;
            }
        }
        String key = serviceName.toLowerCase() + "\n" + deviceId;
        long now = System.currentTimeMillis();
        Long readyAt = pending.get(key);
        if (readyAt == null && activationDelayMillis > 0) {
            pending.put(key, now + activationDelayMillis);
            throw new StubServer.CallException(206, "Activation is being prepared.");
        }
        if (readyAt != null && now < readyAt) {
            throw new StubServer.CallException(206, "Activation is being prepared.");
        }
        pending.remove(key);
        return add(new Account(serviceName, newActivationNumber(), true, userName, password, deviceId, clientName));
    }

    /** A user account for this user with the service (a new activation each sign-in). */
    public synchronized Account registerUser(User user, String serviceName, String deviceId, String clientName) throws StubServer.CallException {
        String granted = null;
        for (String s : user.services) {
            if (s.equalsIgnoreCase(serviceName)) {
                granted = s;
            }
        }
        if (granted == null) {
            throw new StubServer.CallException(403, user.login + " has no access to " + serviceName + ".");
        }
        return add(new Account(granted, newActivationNumber(), false, user.login, user.password, deviceId, clientName));
    }

    public synchronized User userOf(Account account) {
        return account.device ? null : users.get(account.userName.toLowerCase());
    }

    /** The account with this activation number; 401 if there is none. */
    public synchronized Account find(String activationNumber) throws StubServer.CallException {
        Account account = activationNumber == null ? null : byActivation.get(activationNumber);
        if (account == null) {
            throw new StubServer.CallException(401, "Unknown activation number.");
        }
        return account;
    }

    public synchronized Account remove(String activationNumber) throws StubServer.CallException {
        Account account = find(activationNumber);
        byActivation.remove(activationNumber);
        return account;
    }

    /** The account's online token, made on first request. */
    public synchronized String token(Account account) {
        if (account.token == null) {
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            account.token = sb.toString();
        }
        return account.token;
    }

    /** The account holding this online token; 401 if there is none. */
    public synchronized Account byToken(String token) throws StubServer.CallException {
        if (token != null) {
            for (Account a : byActivation.values()) {
                if (token.equals(a.token)) {
                    return a;
                }
            }
        }
        throw new StubServer.CallException(401, "Invalid online token.");
    }

    public synchronized List<Account> all() {
        return new ArrayList<>(byActivation.values());
    }

    private Account add(Account account) {
        byActivation.put(account.activationNumber, account);
        return account;
    }

    private String newActivationNumber() {
        return Long.toString(nextActivation++);
    }
}
