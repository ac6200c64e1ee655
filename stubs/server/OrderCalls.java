/*
 * The stub server's order calls (XML), as core.LocalResourceChecker, core.OrderRequests,
 * core.SubscriptionManager and NewOrder send them: get-service-status, get-issue-dates,
 * get-related-items, get-issues, purchase-issue, manage-favorites, get-subscriptions and
 * set-subscription; and the audio of an issue's radio edition. Each account's wallet (trial
 * credits, subscription plan, whether its card is charged, auto-delivered publications) is kept
 * here; its favourites and the issues it owns are on its catalog shelf (CatalogCalls.Shelf). A
 * new account has no credits, no plan and no card that is charged (the billing stand-in
 * declines), so it gets paid issues only through a test's own call on its wallet.
 */
package server;

import server.Accounts.Account;
import server.CatalogCalls.Publication;
import server.CatalogCalls.Shelf;
import server.StubServer.CallException;
import server.StubServer.Reply;
import server.StubServer.Request;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

public final class OrderCalls {

    /** What one account pays with, and the publications delivered to it as they come out. */
    public static final class Wallet {
        /** Issues of paid publications the account may still take, one credit each. */
        public int credits;
        /** The last day (yyyy-MM-dd) of the account's subscription plan; null when it has none. */
        public String planEnd;
        /** Its payment card is charged; else the billing stand-in declines every purchase. */
        public boolean cardCharged;
        /** The cids of its auto-delivered publications (get-subscriptions). */
        public final Set<String> subscriptions = new LinkedHashSet<>();

        boolean planRunning() {
            return planEnd != null && planEnd.compareTo(today()) >= 0;
        }
    }

    /** The currency sign and the price of one issue by publication type (data/prices.xml). */
    private static final Map<String, String> PRICES = new HashMap<>();
    private static String currency = "";

    static {
        try (InputStream in = StubServer.class.getResourceAsStream("data/prices.xml")) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            currency = root.getAttribute("currency");
            NodeList prices = root.getElementsByTagName("price");
            for (int i = 0; i < prices.getLength(); i++) {
                Element price = (Element) prices.item(i);
                PRICES.put(price.getAttribute("type"), price.getTextContent().trim());
            }
        } catch (Exception e) {
            throw new IllegalStateException("Can't read data/prices.xml", e);
        }
    }

    /** The wallets by account: a device account's own, a user's per service. */
    private final Map<String, Wallet> wallets = new HashMap<>();
    private final CatalogCalls catalog;

    private OrderCalls(CatalogCalls catalog) {
        this.catalog = catalog;
    }

    /** The account's wallet, empty on first use. */
    public synchronized Wallet wallet(Account account) {
        String key = account.serviceName.toLowerCase() + "\n" + (account.device ? account.activationNumber : "user:" + account.userName.toLowerCase());
        Wallet wallet = wallets.get(key);
        if (wallet == null) {
            wallet = new Wallet();
            wallets.put(key, wallet);
        }
        return wallet;
    }

    static OrderCalls install(final StubServer server) {
        final Accounts accounts = server.accounts;
        final OrderCalls orders = new OrderCalls(server.catalog);

        // How the account gets issues: through its plan (order-status 0) or one at a time (1).
        server.handle("get-service-status", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                Account account = AccountCalls.authorized(accounts, request);
                Wallet wallet = orders.wallet(account);
                synchronized (wallet) {
                    return Reply.xml()
                            .add("order-status", wallet.planEnd != null ? "0" : "1")
                            .add("credits", Integer.toString(wallet.credits))
                            .add("subscribed", wallet.planEnd != null ? "1" : "0")
                            .add("expiration-date", wallet.planEnd)
                            .add("authorized", account.device ? "0" : "1");
                }
            }
        });

        // The publication's issues, newest first: one a day (sequence 0), with no publisher's
        // number (the catalog gives none either).
        server.handle("get-issue-dates", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                AccountCalls.authorized(accounts, request);
                Publication publication = publication(request, "cid");
                Reply reply = Reply.xml();
                for (int i = publication.issueDates.size() - 1; i >= 0; i--) {
                    reply.raw("<issue>").add("date", publication.issueDates.get(i)).add("sequence", "0").raw("</issue>");
                }
                return reply;
            }
        });

        // Other main publications that share a category with it.
        server.handle("get-related-items", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                AccountCalls.authorized(accounts, request);
                Publication publication = publication(request, "cid");
                Reply reply = Reply.xml();
                for (Publication other : CatalogCalls.PUBLICATIONS) {
                    if (other != publication && other.parent == null && sharesCategory(publication, other)) {
                        reply.raw("<item>").add("cid", other.cid).add("title", other.title).raw("</item>");
                    }
                }
                return reply;
            }
        });

        // The issue, if the account may have it: its own already, free, for a credit (an alert
        // message tells the credits left), or on its running plan (result 0, with the supplements
        // asked for). Else 10 with the price, -1 when the plan has ended, 7 when there is no such
        // issue.
        server.handle("get-issues", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                Account account = AccountCalls.authorized(accounts, request);
                Publication publication = publication(request, "cid");
                String date = AccountCalls.required(request, "issue-date");
                Reply reply = Reply.xml().add("title", publication.title);
                if (!publication.issueDates.contains(date)) {
                    return reply.add("result", "7")
                            .add("request-access-result", date.compareTo(publication.latestIssueDate()) > 0 ? "411" : "410")
                            .add("result-description", "There is no issue of " + publication.title + " on " + date + ".");
                }
                Shelf shelf = orders.catalog.shelf(account);
                Wallet wallet = orders.wallet(account);
                synchronized (shelf) {
                    synchronized (wallet) {
                        boolean owned = publication.free || shelf.ownedIssues.contains(publication.cid + "/" + date);
                        if (!owned && wallet.credits > 0) {
                            wallet.credits--;
                            owned = true;
                            reply.raw("<message type=\"Alert\">" + StubServer.escape("One credit paid for this issue; credits left: " + wallet.credits + ".") + "</message>");
                        }
                        if (owned || wallet.planRunning()) {
                            give(shelf, publication, date, "1".equals(request.text("include-supplements")));
                            return reply.add("result", "0");
                        }
                        if (wallet.planEnd != null) {
                            return reply.add("result", "-1").add("request-access-result", "1")
                                    .add("result-description", "The subscription plan ended on " + wallet.planEnd + ".");
                        }
                    }
                }
                String price = PRICES.get(publication.type);
                return reply.add("result", "10").add("price", price).add("price-formatted", currency + price)
                        .add("result-description", "This issue must be bought.")
                        .raw("<product>").add("product-id", "issue." + publication.cid).add("price", currency + price).raw("</product>");
            }
        });

        // Buys the issue with the signed-in user's card: 0 when it is charged, else 1 and why.
        server.handle("purchase-issue", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                Account account = AccountCalls.authorized(accounts, request);
                Publication publication = publication(request, "cid");
                String date = AccountCalls.required(request, "issue-date");
                Shelf shelf = orders.catalog.shelf(account);
                Wallet wallet = orders.wallet(account);
                String refusal = null;
                synchronized (shelf) {
                    synchronized (wallet) {
                        if (!publication.issueDates.contains(date)) {
                            refusal = "There is no issue of " + publication.title + " on " + date + ".";
                        } else if (account.device) {
                            refusal = "Sign in to buy issues.";
                        } else if (!publication.free && !wallet.cardCharged) {
                            refusal = "The payment was declined.";
                        } else {
                            give(shelf, publication, date, "1".equals(request.text("include-supplements")));
                        }
                    }
                }
                return refusal == null ? Reply.xml().add("result", "0")
                        : Reply.xml().add("result", "1").add("result-description", refusal);
            }
        });

        // Adds the publication to (add-favorites 1) or takes it from the account's favourites;
        // answers with them all.
        server.handle("manage-favorites", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                Shelf shelf = orders.catalog.shelf(AccountCalls.authorized(accounts, request));
                Publication publication = publication(request, "CID");
                Reply reply = Reply.xml();
                synchronized (shelf) {
                    if ("1".equals(request.text("add-favorites"))) {
                        shelf.favorites.add(publication.cid);
                    } else {
                        shelf.favorites.remove(publication.cid);
                    }
                    for (String cid : shelf.favorites) {
                        reply.add("cid", cid);
                    }
                }
                return reply;
            }
        });

        server.handle("get-subscriptions", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                Wallet wallet = orders.wallet(AccountCalls.authorized(accounts, request));
                synchronized (wallet) {
                    return subscriptions(wallet);
                }
            }
        });

        // Auto-delivery of the publication (and with-supplements its supplements; with
        // supplements-only just those) on (enabled 1) or off. A paid publication is delivered only
        // on a running plan: otherwise the whole change is refused.
        server.handle("set-subscription", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                Wallet wallet = orders.wallet(AccountCalls.authorized(accounts, request));
                Publication publication = publication(request, "cid");
                List<Publication> changed = new ArrayList<>();
                if (!"1".equals(request.text("supplements-only"))) {
                    changed.add(publication);
                }
                if ("1".equals(request.text("supplements-only")) || "1".equals(request.text("with-supplements"))) {
                    changed.addAll(supplements(publication));
                }
                boolean enabled = "1".equals(request.text("enabled"));
                synchronized (wallet) {
                    for (Publication p : changed) {
                        if (enabled && !p.free && !wallet.planRunning()) {
                            throw new CallException(403, "Auto-delivery of " + p.title + " needs a running subscription plan.");
                        }
                    }
                    for (Publication p : changed) {
                        if (enabled) {
                            wallet.subscriptions.add(p.cid);
                        } else {
                            wallet.subscriptions.remove(p.cid);
                        }
                    }
                    return subscriptions(wallet);
                }
            }
        });
        // The audio edition of an issue (the order screen's radio item hands this URL to a
        // player): one second of a WAV tone, its pitch by the issue, for a publication with radio.
        server.handle("radio", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                Publication publication = CatalogCalls.publication(request.query.get("cid"));
                String date = request.query.get("date");
                int issue = publication == null || date == null || date.length() != 8 ? -1
                        : publication.issueDates.indexOf(date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6));
                if (issue < 0 || !"1".equals(publication.attributes.get("radio"))) {
                    throw new CallException(404, "No audio edition of " + request.query.get("cid") + " on " + date + ".");
                }
                return Reply.file("audio/wav", tone(8000, 220 * (issue + 2)));
            }
        });
        return orders;
    }

    /** One second of a sine tone as an 8-bit mono WAV file. */
    private static byte[] tone(int rate, int hertz) {
        ByteBuffer wav = ByteBuffer.allocate(44 + rate).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + rate).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(rate);
        for (int i = 0; i < rate; i++) {
            wav.put((byte) (128 + 100 * Math.sin(2 * Math.PI * hertz * i / rate)));
        }
        return wav.array();
    }

    /**
     * Gives the account the issue (and with supplements each supplement's latest issue of that
     * day or before), newest order first in its recent orders.
     */
    private static void give(Shelf shelf, Publication publication, String date, boolean withSupplements) {
        List<Publication> given = new ArrayList<>(Collections.singletonList(publication));
        if (withSupplements) {
            given.addAll(supplements(publication));
        }
        for (Publication p : given) {
            String issue = null;
            for (String d : p.issueDates) {
                if (d.compareTo(date) <= 0) {
                    issue = d;
                }
            }
            if (issue == null) {
                continue;
            }
            shelf.ownedIssues.add(p.cid + "/" + issue);
            for (int i = shelf.recentOrders.size() - 1; i >= 0; i--) {
                if (shelf.recentOrders.get(i)[0].equals(p.cid) && shelf.recentOrders.get(i)[1].equals(issue)) {
                    shelf.recentOrders.remove(i);
                }
            }
            shelf.recentOrders.add(0, new String[] {p.cid, issue});
        }
    }

    private static Reply subscriptions(Wallet wallet) {
        Reply reply = Reply.xml();
        for (String cid : wallet.subscriptions) {
            reply.raw("<subscription>").add("cid", cid).raw("</subscription>");
        }
        return reply;
    }

    private static List<Publication> supplements(Publication publication) {
        List<Publication> supplements = new ArrayList<>();
        for (Publication p : CatalogCalls.PUBLICATIONS) {
            if (publication.cid.equals(p.parent)) {
                supplements.add(p);
            }
        }
        return supplements;
    }

    private static boolean sharesCategory(Publication a, Publication b) {
        for (String[] ca : a.categories) {
            for (String[] cb : b.categories) {
                if (ca[0].equals(cb[0])) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The publication the request's field names; 404 if the catalog has none. */
    private static Publication publication(Request request, String field) throws CallException {
        Publication publication = CatalogCalls.publication(AccountCalls.required(request, field));
        if (publication == null) {
            throw new CallException(404, "No publication " + request.text(field) + ".");
        }
        return publication;
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
