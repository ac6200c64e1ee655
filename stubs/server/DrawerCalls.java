/*
 * The stub server's calls of the side menu and the se edition (XML), as
 * core.LocalResourceChecker, core.ServiceRegistrar and se.bundle send them: get-user-profile (and
 * the profile photo it names), register-by-key (a social network's sign-in), get-bundles,
 * get-bundle-invoice and purchase-bundle. The bundles are those of data/bundles.xml, the same
 * for every service; a bought bundle's issues go on the account's catalog shelf. The side menu's
 * web pages (about-us, blog, help, and the root for the se edition's Home) are data/pages/.
 */
package server;

import server.Accounts.Account;
import server.Accounts.User;
import server.CatalogCalls.Publication;
import server.CatalogCalls.Shelf;
import server.OrderCalls.Wallet;
import server.StubServer.CallException;
import server.StubServer.Reply;
import server.StubServer.Request;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

final class DrawerCalls {

    /** A bundle on offer: up to size issues picked among the publications cids, at one price. */
    static final class Bundle {
        final Element entry;
        final List<String> cids;

        Bundle(Element entry) {
            this.entry = entry;
            this.cids = Arrays.asList(entry.getElementsByTagName("cids").item(0).getTextContent().trim().split("\\s+"));
        }

        String get(String attribute) {
            return entry.getAttribute(attribute);
        }
    }

    private static final List<Bundle> BUNDLES = load("data/bundles.xml");

    private DrawerCalls() {
    }

    static void install(final StubServer server) {
        final Accounts accounts = server.accounts;

        // The signed-in user's profile: the name shown is the user's full name; the photo is an
        // address on this server.
        server.handle("get-user-profile", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                User user = user(accounts, request);
                String name = ((user.firstName == null ? "" : user.firstName) + " " + (user.lastName == null ? "" : user.lastName)).trim();
                return Reply.xml().raw("<profile>").add("user-name", name.isEmpty() ? user.login : name).add("first-name", user.firstName)
                        .add("last-name", user.lastName).add("email", user.login.contains("@") ? user.login : null)
                        .add("profile-photo-url", request.baseUrl + "profile-photo?user=" + StubServer.encode(user.login))
                        .raw("</profile>");
            }
        });

        // A square PNG in a colour of the user's own.
        server.handle("profile-photo", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                String login = request.query.get("user");
                if (login == null) {
                    throw new CallException(404, "No such photo.");
                }
                BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < 64; x++) {
                    for (int y = 0; y < 64; y++) {
                        image.setRGB(x, y, login.hashCode() & 0x7f7f7f);
                    }
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                try {
                    ImageIO.write(image, "png", png);
                } catch (IOException e) {
                    throw new CallException(500, e.getMessage());
                }
                return Reply.file("image/png", png.toByteArray());
            }
        });

        // A user account for the user a social network signed in: the ticket key is the
        // network's name for the user, linked to one of this server's users. The reply names the
        // user as universal-register's does.
        server.handle("register-by-key", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                User user = accounts.userByKey(AccountCalls.required(request, "authentication", "ticket-key"));
                Account account = accounts.registerUser(user, AccountCalls.required(request, "service-name"),
                        request.text("authentication", "device-username"), request.text("client-name"));
                return AccountCalls.activation(request, account, user);
            }
        });

        server.handle("get-bundles", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                AccountCalls.authorized(accounts, request);
                Reply reply = Reply.xml();
                for (Bundle bundle : BUNDLES) {
                    reply.raw("<bundle>").add("id", bundle.get("id")).add("title", bundle.get("title"))
                            .add("description", bundle.get("description")).add("category", bundle.get("category"))
                            .add("size", bundle.get("size")).add("price", bundle.get("price"));
                    for (String cid : bundle.cids) {
                        reply.add("cid", cid);
                    }
                    reply.raw("</bundle>");
                }
                return reply;
            }
        });

        // The bundle's price for the issues picked, with the first one's publication.
        server.handle("get-bundle-invoice", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                AccountCalls.authorized(accounts, request);
                Bundle bundle = bundle(request);
                Publication first = picked(request, bundle).get(0);
                return Reply.xml().raw("<invoice>").add("cid", first.cid).add("title", first.title)
                        .add("price", bundle.get("price")).raw("</invoice>");
            }
        });

        // Buys the bundle with the signed-in user's card (402 when it can't be charged): the
        // latest issue of each publication picked becomes the account's.
        server.handle("purchase-bundle", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                Account account = AccountCalls.authorized(accounts, request);
                List<Publication> picked = picked(request, bundle(request));
                if (account.device) {
                    throw new CallException(402, "Sign in to buy bundles.");
                }
                Wallet wallet = server.orders.wallet(account);
                synchronized (wallet) {
                    if (!wallet.cardCharged) {
                        throw new CallException(402, "The payment was declined.");
                    }
                }
                Shelf shelf = server.catalog.shelf(account);
                synchronized (shelf) {
                    for (Publication publication : picked) {
                        shelf.ownedIssues.add(publication.cid + "/" + publication.latestIssueDate());
                    }
                }
                return Reply.xml().add("result", "0");
            }
        });

        // The side menu's web pages: About us, Blog, Help center and (at the root) the se
        // edition's Home, each a plain page of data/pages/.
        for (final String page : new String[] {"about-us", "blog", "help", ""}) {
            server.handle(page, new StubServer.Call() {
                @Override
                public Reply answer(Request request) throws CallException {
                    return Reply.file("text/html; charset=utf-8", ArticleCalls.read("pages/" + (page.isEmpty() ? "home" : page) + ".html"));
                }
            });
        }
    }

    private static User user(Accounts accounts, Request request) throws CallException {
        User user = accounts.userOf(AccountCalls.authorized(accounts, request));
        if (user == null) {
            throw new CallException(403, "No user is signed in.");
        }
        return user;
    }

    private static Bundle bundle(Request request) throws CallException {
        String id = AccountCalls.required(request, "bundle-id");
        for (Bundle bundle : BUNDLES) {
            if (bundle.get("id").equals(id)) {
                return bundle;
            }
        }
        throw new CallException(404, "No bundle " + id + ".");
    }

    /** The publications picked (one cid each), all of the bundle's and at most its size. */
    private static List<Publication> picked(Request request, Bundle bundle) throws CallException {
        Set<String> cids = new LinkedHashSet<>();
        for (Node n = request.xml.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "cid".equals(((Element) n).getTagName())) {
                cids.add(n.getTextContent().trim());
            }
        }
        if (cids.isEmpty() || cids.size() > Integer.parseInt(bundle.get("size")) || !bundle.cids.containsAll(cids)) {
            throw new CallException(400, "Pick 1 to " + bundle.get("size") + " of the bundle's publications.");
        }
        List<Publication> picked = new ArrayList<>();
        for (String cid : cids) {
            picked.add(CatalogCalls.publication(cid));
        }
        return picked;
    }

    private static List<Bundle> load(String resource) {
        try (InputStream in = StubServer.class.getResourceAsStream(resource)) {
            NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getDocumentElement().getElementsByTagName("bundle");
            List<Bundle> bundles = new ArrayList<>();
            for (int i = 0; i < entries.getLength(); i++) {
                bundles.add(new Bundle((Element) entries.item(i)));
            }
            return bundles;
        } catch (Exception e) {
            throw new IllegalStateException("Can't read " + resource, e);
        }
    }
}
