/*
 * The stub server's article calls: the view-file bundles the app downloads (get-resources, and
 * resources/<name>.zip zipped from data/view-files/), the votes, comments and bookmarks it keeps
 * per article (vote-article, as XML from the app's vote control or with the online token from the
 * popups page; post-comment and add-bookmark from the popups page; get-article-counts from the
 * reader), the popups page's start data (preload), the side menu's news feed (get-feed: the top
 * news of data/feed.xml, or the account's bookmarks), the library screen's timed ads (get-ads) and
 * each issue's own ad pictures (in its activation), listed in data/ads/ads.txt, with their
 * placeholder pictures at ads/<file>.
 */
package server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import server.Accounts.Account;
import server.StubServer.CallException;
import server.StubServer.Reply;
import server.StubServer.Request;

public final class ArticleCalls {

    /** The bundles by name: the version first, then the files. */
    private final Map<String, List<String>> bundles = new LinkedHashMap<>();
    /** The timed ads, one line of ads.txt each. */
    private final List<String[]> ads = new ArrayList<>();
    /** Each issue's own ad pictures: kind (Portrait, Landscape, Banner...) and file. */
    private final List<String[]> issueAds = new ArrayList<>();
    /** Votes by article ("<issue id>/<article id>") and voter (activation number): 1 or -1. */
    private final Map<String, Map<String, Integer>> votes = new HashMap<>();
    private final Map<String, List<String>> comments = new HashMap<>();
    /** Bookmark ids by voter, then article. */
    private final Map<String, Map<String, String>> bookmarks = new HashMap<>();
    private int lastBookmark;

    private ArticleCalls() throws IOException {
        for (String line : lines("view-files/bundles.txt")) {
            List<String> words = Arrays.asList(line.split("\\s+"));
            bundles.put(words.get(0), new ArrayList<>(words.subList(1, words.size())));
        }
        for (String line : lines("ads/ads.txt")) {
            String[] words = line.split("\\s+");
            (words[0].equals("issue") ? issueAds : ads).add(words[0].equals("issue") ? new String[] {words[1], words[2]} : words);
        }
    }

    static ArticleCalls install(final StubServer server) {
        final ArticleCalls calls;
        try {
            calls = new ArticleCalls();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        final Accounts accounts = server.accounts;

        // The bundles and their versions; each is fetched from resources/<name>.zip.
        server.handle("get-resources", new StubServer.Call() {
            @Override
            public Reply answer(Request request) {
                Reply reply = Reply.xml();
                for (Map.Entry<String, List<String>> bundle : calls.bundles().entrySet()) {
                    reply.raw("<resource name=\"" + StubServer.escape(bundle.getKey()) + "\" version=\""
                            + StubServer.escape(bundle.getValue().get(0)) + "\">")
                            .add("url", "resources/" + bundle.getKey() + ".zip").raw("</resource>");
                }
                // A link, not a bundle: the help center's page (the side menu's Help center).
                return reply.raw("<resource name=\"help-center\" version=\"1\">").add("url", request.baseUrl + "help").raw("</resource>");
            }
        });
        for (final String name : calls.bundles.keySet()) {
            server.handle("resources/" + name + ".zip", new StubServer.Call() {
                @Override
                public Reply answer(Request request) throws CallException {
                    return Reply.file("application/zip", calls.zip(name));
                }
            });
        }

        // One vote (1 or -1) of the account on an article; replies the account's vote and the counts.
        server.handle("vote-article", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                if (request.xml == null) {
                    int[] counts = calls.vote(accounts.byToken(request.query.get("token")),
                            article(request.query.get("issue"), request.query.get("article")), request.query.get("vote"));
                    return Reply.json("{\"my\":" + counts[0] + ",\"up\":" + counts[1] + ",\"down\":" + counts[2] + "}");
                }
                Account account = AccountCalls.authorized(accounts, request);
                String issue = AccountCalls.required(request, "cid") + AccountCalls.required(request, "date").replace("-", "");
                int[] counts = calls.vote(account, article(issue, AccountCalls.required(request, "article-id")), request.text("vote"));
                return Reply.xml().raw("<votes my=\"" + counts[0] + "\" up=\"" + counts[1] + "\" down=\"" + counts[2] + "\"/>");
            }
        });

        // The comment (the body) of the token's account on an article; replies the article's count.
        server.handle("post-comment", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                accounts.byToken(request.query.get("token"));
                if (request.body.trim().isEmpty()) {
                    throw new CallException(400, "Empty comment.");
                }
                return Reply.json("{\"count\":" + calls.comment(request.query.get("issue"), request.query.get("article"), request.body.trim()) + "}");
            }
        });

        // A bookmark of the token's account on an article (the one it has, or a new one).
        server.handle("add-bookmark", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                Account account = accounts.byToken(request.query.get("token"));
                return Reply.json("{\"bookmarkId\":\"" + calls.bookmark(account, article(request.query.get("issue"), request.query.get("article"))) + "\"}");
            }
        });

        // What the popups page starts with: the account's bookmarks by article.
        server.handle("preload", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                Account account = accounts.byToken(request.query.get("token"));
                StringBuilder json = new StringBuilder();
                for (Map.Entry<String, String> bookmark : calls.bookmarks(account).entrySet()) {
                    json.append(json.length() == 0 ? "" : ",").append('"').append(bookmark.getKey()).append("\":\"").append(bookmark.getValue()).append('"');
                }
                return Reply.json("{\"bookmarks\":{" + json + "}}");
            }
        });

        // The side menu's news feed as RssChannelList reads it: the top news (data/feed.xml), or the
        // token's account's bookmarks, each with its article's title and issue.
        server.handle("get-feed", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                Account account = accounts.byToken(request.query.get("token"));
                if ("TopNews".equals(request.query.get("section"))) {
                    return Reply.file("text/xml", read("feed.xml"));
                }
                if (!"Bookmarks".equals(request.query.get("section"))) {
                    throw new CallException(404, "No section " + request.query.get("section"));
                }
                StringBuilder xml = new StringBuilder("<channels><channel><title>Bookmarks</title>");
                for (String article : new ArrayList<>(calls.bookmarks(account).keySet())) {
                    String issue = article.substring(0, article.indexOf('/'));
                    int page = Integer.parseInt(article.substring(article.indexOf("/a") + 2));
                    CatalogCalls.Publication publication = CatalogCalls.publication(issue.substring(0, issue.length() - 8));
                    xml.append("<item><title>").append(StubServer.escape(LibraryCalls.articleTitle(publication, page)))
                            .append("</title><link>").append(StubServer.escape(request.baseUrl + "article?issue=" + issue + "&page=" + page + "&id=a" + page))
                            .append("</link><category>").append(StubServer.escape(publication.title + " " + issue.substring(issue.length() - 8)))
                            .append("</category></item>");
                }
                return Reply.file("text/xml", xml.append("</channel></channels>").toString().getBytes(StandardCharsets.UTF_8));
            }
        });

        // The comments, up and down votes of the issue's articles named.
        server.handle("get-article-counts", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                AccountCalls.authorized(accounts, request);
                String issue = AccountCalls.required(request, "issue");
                Element list = request.element("articles");
                Reply reply = Reply.xml();
                for (Node n = list == null ? null : list.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element && "id".equals(((Element) n).getTagName())) {
                        String id = n.getTextContent().trim();
                        int[] counts = calls.counts(article(issue, id));
                        reply.raw("<article id=\"" + StubServer.escape(id) + "\" comments=\"" + counts[0]
                                + "\" likes=\"" + counts[1] + "\" dislikes=\"" + counts[2] + "\"/>");
                    }
                }
                return reply;
            }
        });

        // The timed ads, for a registered device.
        server.handle("get-ads", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                AccountCalls.authorized(accounts, request);
                Reply reply = Reply.xml();
                for (String[] ad : calls.ads) {
                    String portrait = request.baseUrl + "ads/" + ad[4];
                    String landscape = request.baseUrl + "ads/" + ad[5];
                    reply.raw("<ad placement=\"" + ad[0] + "\" size=\"" + ad[1] + "\" delay=\"" + ad[2] + "\" duration=\"" + ad[3]
                            + "\" portrait-url=\"" + portrait + "\" landscape-url=\"" + landscape
                            + "\" portrait-target=\"" + portrait + "\" landscape-target=\"" + landscape + "\"/>");
                }
                return reply;
            }
        });
        List<String> files = new ArrayList<>();
        for (String[] ad : calls.ads) {
            files.addAll(Arrays.asList(ad[4], ad[5]));
        }
        for (String[] ad : calls.issueAds) {
            files.add(ad[1]);
        }
        for (final String file : files) {
            server.handle("ads/" + file, new StubServer.Call() {
                @Override
                public Reply answer(Request request) throws CallException {
                    return Reply.file("image/png", read("ads/" + file));
                }
            });
        }
        return calls;
    }

    /** The Ads element of an issue's activation (LibraryCalls): the addresses of its ad pictures. */
    String issueAds(String baseUrl) {
        StringBuilder xml = new StringBuilder("<Ads>");
        for (String[] ad : issueAds) {
            xml.append('<').append(ad[0]).append("Url>").append(baseUrl).append("ads/").append(ad[1]).append("</").append(ad[0]).append("Url>");
        }
        return xml.append("</Ads>").toString();
    }

    /** A new release of the bundle's files: get-resources lists it with this version. */
    public synchronized void setVersion(String bundle, String version) {
        bundles.get(bundle).set(0, version);
    }

    /** Keeps a comment on the article; returns the article's comment count. */
    public synchronized int comment(String issueId, String articleId, String text) throws CallException {
        String article = article(issueId, articleId);
        if (!comments.containsKey(article)) {
            comments.put(article, new ArrayList<String>());
        }
        comments.get(article).add(text);
        return comments.get(article).size();
    }

    /** The article's comments, up votes and down votes. */
    public int[] counts(String issueId, String articleId) throws CallException {
        return counts(article(issueId, articleId));
    }

    private synchronized int[] counts(String article) {
        int up = 0;
        int down = 0;
        Map<String, Integer> byVoter = votes.get(article);
        for (int vote : byVoter == null ? new ArrayList<Integer>() : byVoter.values()) {
            up += vote > 0 ? 1 : 0;
            down += vote < 0 ? 1 : 0;
        }
        List<String> list = comments.get(article);
        return new int[] {list == null ? 0 : list.size(), up, down};
    }

    private synchronized Map<String, List<String>> bundles() {
        return new LinkedHashMap<>(bundles);
    }

    /** Takes the account's vote; returns its vote, the up and the down votes. */
    private synchronized int[] vote(Account account, String article, String vote) throws CallException {
        if (!"1".equals(vote) && !"-1".equals(vote)) {
            throw new CallException(400, "Bad vote: " + vote);
        }
        if (!votes.containsKey(article)) {
            votes.put(article, new HashMap<String, Integer>());
        }
        votes.get(article).put(account.activationNumber, Integer.parseInt(vote));
        int[] counts = counts(article);
        return new int[] {Integer.parseInt(vote), counts[1], counts[2]};
    }

    private synchronized String bookmark(Account account, String article) {
        Map<String, String> own = bookmarks(account);
        if (!own.containsKey(article)) {
            own.put(article, "b" + ++lastBookmark);
        }
        return own.get(article);
    }

    private synchronized Map<String, String> bookmarks(Account account) {
        if (!bookmarks.containsKey(account.activationNumber)) {
            bookmarks.put(account.activationNumber, new LinkedHashMap<String, String>());
        }
        return bookmarks.get(account.activationNumber);
    }

    /** The bundle's files as a zip. */
    private byte[] zip(String name) throws CallException {
        List<String> files = bundles().get(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String file : files.subList(1, files.size())) {
                zip.putNextEntry(new ZipEntry(file));
                zip.write(read("view-files/" + name + "/" + file));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new CallException(500, e.toString());
        }
        return bytes.toByteArray();
    }

    private static String article(String issueId, String articleId) throws CallException {
        if (issueId == null || issueId.isEmpty() || articleId == null || articleId.isEmpty()) {
            throw new CallException(400, "Missing issue or article.");
        }
        return issueId + "/" + articleId;
    }

    static byte[] read(String path) throws CallException {
        try (InputStream in = StubServer.class.getResourceAsStream("data/" + path)) {
            if (in == null) {
                throw new CallException(404, "No file " + path);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new CallException(500, e.toString());
        }
    }

    /** The lines of a data file, without comments and blank lines. */
    private static List<String> lines(String path) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(StubServer.class.getResourceAsStream("data/" + path), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    lines.add(line.trim());
                }
            }
        }
        return lines;
    }
}
