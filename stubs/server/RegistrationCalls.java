/*
 * The stub server's registration calls: new accounts (create-account), password recovery
 * (auth/RecoverPassword), sign-in through networks (ExternalAuth/GetSocialNetworks,
 * ExternalAuth/AuthorizeToken for Facebook, the web networks' page
 * externalauth/requestauthorization; each links its key to the user for DrawerCalls'
 * register-by-key), subscription plans (get-subscription-plans, register-subscription) and the
 * account's billing details (get-billing-info, update-billing-info).
 * Its data is data/registration.xml. The server can't ask a network who signed in: the Facebook
 * token itself, or the login typed on a web network's page, names the network's user, who becomes
 * an account of the service on first sign-in. A card is checked as the app's form checks it and is
 * kept masked (its last four digits); it is charged only when the account's wallet says so
 * (OrderCalls.Wallet.cardCharged, set by a test's own call).
 */
package server;

import server.Accounts.Account;
import server.Accounts.User;
import server.StubServer.CallException;
import server.StubServer.Reply;
import server.StubServer.Request;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public final class RegistrationCalls {

    /** The billing fields the app's form requires (the card's own are checked as a card). */
    private static final List<String> REQUIRED = Arrays.asList("card-holder", "street", "city", "zip", "country");

    private final Accounts accounts;
    /** The service a new account gets when the request names none. */
    private String defaultService;
    private final List<String> cards = new ArrayList<>();
    /** The sign-in networks as {id, name, icon}. */
    private final List<String[]> networks = new ArrayList<>();
    /** The plans' attributes, in data order. */
    private final List<Map<String, String>> plans = new ArrayList<>();
    /** Keys a web network's page was opened with: key -> {network, service}. */
    private final Map<String, String[]> pending = new HashMap<>();
    /** The billing details by login, the card number masked. */
    private final Map<String, Map<String, String>> billing = new HashMap<>();

    private RegistrationCalls(Accounts accounts) {
        this.accounts = accounts;
    }

    /** The user's billing details (card number masked), or null when there are none. */
    public synchronized Map<String, String> billing(Account account) {
        Map<String, String> fields = account.device ? null : billing.get(account.userName.toLowerCase());
        return fields == null ? null : new LinkedHashMap<>(fields);
    }

    static RegistrationCalls install(final StubServer server) {
        final Accounts accounts = server.accounts;
        final RegistrationCalls calls = new RegistrationCalls(accounts);
        calls.load();

        // A user account with the login and password of the sign-up form, for the service asked
        // from (else the server's own); its status is "ok" or why not.
        server.handle("create-account", new StubServer.Call() {
            @Override
            public Reply answer(Request request) {
                Map<String, String> fields = fields(request.element("account"));
                String email = fields.get("email");
                String service = request.serviceName() != null ? request.serviceName() : calls.defaultService;
                String refusal = null;
                synchronized (accounts) {
                    if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                        refusal = "Enter a valid e-mail address.";
                    } else if (fields.get("password") == null || fields.get("password").length() < 6) {
                        refusal = "The password must have at least 6 characters.";
                    } else if (isEmpty(fields.get("first-name")) || isEmpty(fields.get("last-name"))) {
                        refusal = "Enter your first and last name.";
                    } else if (accounts.user(email) != null) {
                        refusal = "An account for " + email + " already exists.";
                    } else {
                        accounts.addUser(email, fields.get("password"), fields.get("first-name"), fields.get("last-name"), service);
                    }
                }
                return Reply.xml().add("status", refusal == null ? "ok" : refusal);
            }
        });

        // Sends a new password to a known login.
        handleJson(server, "auth/RecoverPassword", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                accounts.byToken(request.query.get("token"));
                String login = string(request, "logonName");
                if (accounts.user(login) == null) {
                    throw new CallException(404, "There is no account with the login " + login + ".");
                }
                return Reply.json("{\"logonName\":" + quote(login) + "}");
            }
        });

        server.handle("ExternalAuth/GetSocialNetworks", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                accounts.byToken(request.query.get("token"));
                StringBuilder json = new StringBuilder();
                for (String[] network : calls.networks) {
                    json.append(json.length() == 0 ? "{" : ",{").append("\"Id\":").append(quote(network[0]));
                    if (network[1] != null) {
                        json.append(",\"DisplayName\":").append(quote(network[1])).append(",\"IconUrl\":").append(quote(network[2]));
                    }
                    json.append('}');
                }
                return Reply.json("{\"Networks\":[" + json + "]}");
            }
        });

        // A network's token (Facebook's) for a key to register-by-key with.
        handleJson(server, "ExternalAuth/AuthorizeToken", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                Account account = accounts.byToken(request.query.get("token"));
                String network = calls.network(string(request, "provider"));
                String token = string(request, "token");
                if (isEmpty(token)) {
                    throw new CallException(401, "No " + network + " token.");
                }
                String key = UUID.randomUUID().toString();
                calls.link(key, network + ":" + token, account.serviceName);
                return Reply.json("{\"authKey\":" + quote(key) + "}");
            }
        });

        // The web network's sign-in page: the network's login, then "authorize" gives the key.
        server.handle("externalauth/requestauthorization", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                Account account = accounts.byToken(request.query.get("token"));
                String network = calls.network(request.query.get("provider"));
                String key = request.query.get("key");
                if (isEmpty(key)) {
                    throw new CallException(400, "No key.");
                }
                synchronized (calls) {
                    calls.pending.put(key, new String[] {network, account.serviceName});
                }
                return page("Sign in with " + network, "<form action=\"authorize\" method=\"get\">"
                        + "<input type=\"hidden\" name=\"key\" value=\"" + StubServer.escape(key) + "\">"
                        + "<input name=\"login\" placeholder=\"User name\"><button type=\"submit\">Allow</button></form>"
                        + "<a href=\"" + resultUrl(request, account.serviceName, "cancelled") + "\">Cancel</a>");
            }
        });

        server.handle("externalauth/authorize", new StubServer.Call() {
            @Override
            public Reply answer(Request request) {
                String login = request.query.get("login");
                String[] asked;
                synchronized (calls) {
                    asked = calls.pending.remove(request.query.get("key"));
                }
                if (asked != null && !isEmpty(login)) {
                    calls.link(request.query.get("key"), asked[0] + ":" + login.trim(), asked[1]);
                }
                String service = asked != null ? asked[1] : calls.defaultService;
                String status = asked == null ? "error" : isEmpty(login) ? "cancelled" : "authorized";
                String url = resultUrl(request, service, status);
                return page("Sign in", "<meta http-equiv=\"refresh\" content=\"0; url=" + url + "\"><a href=\"" + url + "\">Continue</a>");
            }
        });

        server.handle("get-subscription-plans", new StubServer.Call() {
            @Override
            public Reply answer(Request request) {
                Reply reply = Reply.xml().raw("<plans>");
                for (Map<String, String> plan : calls.plans) {
                    reply.raw("<plan");
                    for (String name : new String[] {"id", "title", "price", "back-issues", "auto-downloads"}) {
                        reply.raw(" " + name + "=\"" + StubServer.escape(plan.get(name)) + "\"");
                    }
                    for (String name : new String[] {"popular", "key", "print"}) {
                        reply.raw(" " + name + "=\"" + "true".equals(plan.get(name)) + "\"");
                    }
                    reply.raw("/>");
                }
                return reply.raw("</plans>");
            }
        });

        server.handle("get-billing-info", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                Map<String, String> fields = calls.billing(AccountCalls.authorized(accounts, request));
                Reply reply = Reply.xml();
                if (fields != null) {
                    reply.raw("<billing-info>");
                    for (Map.Entry<String, String> field : fields.entrySet()) {
                        reply.raw("<field name=\"" + field.getKey() + "\">" + StubServer.escape(field.getValue()) + "</field>");
                    }
                    reply.raw("</billing-info>");
                }
                return reply;
            }
        });

        // Keeps the signed-in user's card and address: 606 for a card the server doesn't take.
        server.handle("update-billing-info", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                Account account = AccountCalls.authorized(accounts, request);
                if (account.device) {
                    throw new CallException(401, "Sign in to keep billing details.");
                }
                Map<String, String> fields = fields(request.element("billing-info"));
                for (String name : REQUIRED) {
                    if (isEmpty(fields.get(name))) {
                        return Reply.xml().add("status", "The " + name.replace('-', ' ') + " is missing.");
                    }
                }
                String cardError = calls.checkCard(fields);
                if (cardError != null) {
                    return Reply.xml().raw("<field-error code=\"606\">" + StubServer.escape(cardError) + "</field-error>");
                }
                String digits = fields.get("card-number").replaceAll("[ -]", "");
                fields.put("card-number", digits.replaceAll("\\d(?=\\d{4})", "*"));
                fields.remove("card-cvv");
                synchronized (calls) {
                    calls.billing.put(account.userName.toLowerCase(), fields);
                }
                return Reply.xml().add("status", "ok");
            }
        });

        // A plan paid by the user's card: the plan runs from today (or its end) for its days.
        server.handle("register-subscription", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                Account account = AccountCalls.authorized(accounts, request);
                String id = request.text("plan-id");
                Map<String, String> plan = null;
                for (Map<String, String> p : calls.plans) {
                    if (p.get("id").equals(id)) {
                        plan = p;
                    }
                }
                if (plan == null) {
                    return Reply.xml().add("status", "There is no plan " + id + ".");
                }
                if (calls.billing(account) == null) {
                    return Reply.xml().add("status", "Add a payment card first.");
                }
                OrderCalls.Wallet wallet = server.orders.wallet(account);
                synchronized (wallet) {
                    if (!wallet.cardCharged) {
                        return Reply.xml().raw("<field-error code=\"606\">The payment was declined.</field-error>");
                    }
                    Calendar end = Calendar.getInstance();
                    if (wallet.planRunning()) {
                        end.setTime(parseDate(wallet.planEnd));
                    }
                    end.add(Calendar.DAY_OF_MONTH, Integer.parseInt(plan.get("days")));
                    wallet.planEnd = String.format("%tF", end);
                }
                return Reply.xml().add("status", "ok");
            }
        });
        return calls;
    }

    /** Why the card can't be kept, as the app's form checks it, or null. */
    private String checkCard(Map<String, String> fields) {
        String number = fields.get("card-number");
        String digits = number == null ? "" : number.replaceAll("[ -]", "");
        if (!digits.matches("\\d{12,19}") || !luhn(digits)) {
            return "The card number is not valid.";
        }
        if (fields.get("card-cvv") == null || !fields.get("card-cvv").matches("\\d{3,4}")) {
            return "The card's security code is not valid.";
        }
        Calendar now = Calendar.getInstance();
        int month = parseInt(fields.get("card-expire-month"));
        int year = parseInt(fields.get("card-expire-year"));
        if (month < 1 || month > 12 || year < now.get(Calendar.YEAR)
                || year == now.get(Calendar.YEAR) && month < now.get(Calendar.MONTH) + 1) {
            return "The card has expired.";
        }
        if (!cards.contains(fields.get("card-type"))) {
            return "We don't take " + fields.get("card-type") + " cards; use " + String.join(", ", cards) + ".";
        }
        return null;
    }

    /** The network with this id; 404 if the server offers none. */
    private String network(String id) throws CallException {
        for (String[] network : networks) {
            if (network[0].equals(id)) {
                return id;
            }
        }
        throw new CallException(404, "No sign-in network " + id + ".");
    }

    /**
     * The key signs in the network's user (register-by-key, DrawerCalls): the user of that name,
     * made an account of the service on first sign-in.
     */
    private void link(String key, String login, String service) {
        synchronized (accounts) {
            User user = accounts.user(login);
            if (user == null) {
                user = accounts.addUser(login, UUID.randomUUID().toString(), "", "", service);
            }
            accounts.linkKey(key, user);
        }
    }

    /** Loads data/registration.xml: users, networks, plans, the cards taken. */
    private void load() {
        try (InputStream in = StubServer.class.getResourceAsStream("data/registration.xml")) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            defaultService = root.getAttribute("service");
            cards.addAll(Arrays.asList(root.getAttribute("cards").trim().split("\\s+")));
            NodeList users = root.getElementsByTagName("user");
            for (int i = 0; i < users.getLength(); i++) {
                Element user = (Element) users.item(i);
                NodeList services = user.getElementsByTagName("service");
                String[] names = new String[services.getLength()];
                for (int j = 0; j < names.length; j++) {
                    names[j] = services.item(j).getTextContent().trim();
                }
                accounts.addUser(user.getAttribute("login"), user.getAttribute("password"),
                        user.getAttribute("first-name"), user.getAttribute("last-name"), names);
            }
            NodeList list = root.getElementsByTagName("network");
            for (int i = 0; i < list.getLength(); i++) {
                Element network = (Element) list.item(i);
                networks.add(new String[] {network.getAttribute("id"),
                        network.hasAttribute("name") ? network.getAttribute("name") : null, network.getAttribute("icon")});
            }
            list = root.getElementsByTagName("plan");
            for (int i = 0; i < list.getLength(); i++) {
                Map<String, String> plan = new HashMap<>();
                NamedNodeMap attributes = list.item(i).getAttributes();
                for (int j = 0; j < attributes.getLength(); j++) {
                    plan.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
                }
                plans.add(plan);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Can't read data/registration.xml", e);
        }
    }

    /** A JSON call: its failures are answered as {"Message": ...}, as the app reads them. */
    private static void handleJson(StubServer server, String tag, final StubServer.Call call) {
        server.handle(tag, new StubServer.Call() {
            @Override
            public Reply answer(Request request) {
                try {
                    return call.answer(request);
                } catch (CallException e) {
                    return Reply.json(e.code, "{\"Message\":" + quote(e.getMessage()) + "}");
                }
            }
        });
    }

    /** The &lt;field name="..."&gt;value&lt;/field&gt; children of the element, by name. */
    private static Map<String, String> fields(Element parent) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "field".equals(((Element) n).getTagName())) {
                fields.put(((Element) n).getAttribute("name"), n.getTextContent().trim());
            }
        }
        return fields;
    }

    /** The string member of the request's JSON object (the app sends flat objects), or null. */
    private static String string(Request request, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(request.body);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The app's result address with the status (escaped for HTML): the app closes the page there. */
    private static String resultUrl(Request request, String service, String status) {
        return StubServer.escape(request.serviceUrl(service) + "externalauth/result?status=" + status);
    }

    private static Reply page(String title, String body) {
        String html = "<!DOCTYPE html><html><head><title>" + StubServer.escape(title) + "</title></head><body><h1>"
                + StubServer.escape(title) + "</h1>" + body + "</body></html>";
        return Reply.file("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        return sum % 10 == 0;
    }

    private static java.util.Date parseDate(String date) {
        try {
            return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).parse(date);
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
