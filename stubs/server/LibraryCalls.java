/*
 * The stub server's library calls, as core.mylibrary.MyLibrary2 and MyLibraryItemDownloader send
 * them: get-library (the issues the account owns, from its catalog shelf), set-issue-state, the
 * issue's activation (activate-issue), its files (issue-file) and the first page (page-image);
 * and the crash reports core.CrashReporter sends from the library (send-crash-report).
 * Each owned issue gets an order token; the activation and files are served only for a token of
 * an issue the account still owns. An issue is delivered once a device has fetched its
 * activation; from then on get-library lists it as remote (a purchase advice, which a device
 * that no longer holds it downloads only when asked). The files are made from the catalog's publication: PAGES
 * pages of plain placeholder images, one article a page in layout.xml, its title's words in the
 * word index, and a PDF of blank pages.
 */
package server;

import server.Accounts.Account;
import server.CatalogCalls.Publication;
import server.CatalogCalls.Shelf;
import server.StubServer.CallException;
import server.StubServer.Reply;
import server.StubServer.Request;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class LibraryCalls {

    /** The pages of every issue. */
    static final int PAGES = 4;

    /** An issue an account owns, under its order token, and the state a device last told. */
    public static final class Grant {
        public final Shelf shelf;
        public final Publication publication;
        /** yyyy-MM-dd. */
        public final String date;
        public final String token;
        /** A device has fetched its activation. */
        public boolean delivered;
        /** Given as a sample of the publication (get-library says so). */
        public boolean sample;
        public boolean downloaded;
        public int currentPage;
        public String lastOpened;

        Grant(Shelf shelf, Publication publication, String date, String token) {
            this.shelf = shelf;
            this.publication = publication;
            this.date = date;
            this.token = token;
        }

        boolean owned() {
            synchronized (shelf) {
                return shelf.ownedIssues.contains(publication.cid + "/" + date);
            }
        }
    }

    private final Map<String, Grant> byToken = new HashMap<>();
    /** The grants of each shelf, by issue (cid + "/" + yyyy-MM-dd). */
    private final Map<Shelf, Map<String, Grant>> byShelf = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** The crash reports received, oldest first. */
    public final List<String> crashReports = new CopyOnWriteArrayList<>();

    private LibraryCalls() {
    }

    /** The grant of the shelf's issue (cid + "/" + yyyy-MM-dd), made on first use. */
    public synchronized Grant grant(Shelf shelf, String issue) {
        Map<String, Grant> grants = byShelf.get(shelf);
        if (grants == null) {
            grants = new HashMap<>();
            byShelf.put(shelf, grants);
        }
        Grant grant = grants.get(issue);
        if (grant == null) {
            String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            grant = new Grant(shelf, CatalogCalls.publication(issue.substring(0, issue.indexOf('/'))), issue.substring(issue.indexOf('/') + 1), token);
            grants.put(issue, grant);
            byToken.put(token, grant);
        }
        return grant;
    }

    /** The grant of the request's order token, while its issue is owned; else 403. */
    synchronized Grant granted(Request request) throws CallException {
        Grant grant = byToken.get(request.query.get("order"));
        if (grant == null || !grant.owned()) {
            throw new CallException(403, "No order for this issue.");
        }
        return grant;
    }

    static LibraryCalls install(final StubServer server) {
        final Accounts accounts = server.accounts;
        final LibraryCalls library = new LibraryCalls();

        // The issues the account owns, each with the URL of its activation.
        server.handle("get-library", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                Account account = AccountCalls.authorized(accounts, request);
                Shelf shelf = server.catalog.shelf(account);
                String[] issues;
                synchronized (shelf) {
                    issues = shelf.ownedIssues.toArray(new String[0]);
                }
                Reply reply = Reply.xml();
                for (String issue : issues) {
                    Grant grant = library.grant(shelf, issue);
                    boolean delivered;
                    synchronized (grant) {
                        delivered = grant.delivered;
                    }
                    reply.raw("<issue>").add("cid", grant.publication.cid).add("date", grant.date)
                            .add("title", grant.publication.title).add("version", "1").add("order-id", grant.token)
                            .add("paid", grant.publication.free ? "0" : "1").add("sample", grant.sample ? "1" : "0").add("smart-layout", "1").add("remote", delivered ? "1" : "0")
                            .add("audio", "1".equals(grant.publication.attributes.get("radio")) ? "1" : "0")
                            .add("activation-url", request.serviceUrl(account.serviceName) + "activate-issue?order=" + grant.token)
                            .raw("</issue>");
                }
                return reply;
            }
        });

        // What a device tells of an issue of the account: downloaded, the page read, last opened.
        server.handle("set-issue-state", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                Shelf shelf = server.catalog.shelf(AccountCalls.authorized(accounts, request));
                String issueId = AccountCalls.required(request, "issue-id");
                String issue = issueId.length() > 8 ? issue(issueId.substring(0, issueId.length() - 8), issueId.substring(issueId.length() - 8)) : "";
                synchronized (shelf) {
                    if (!shelf.ownedIssues.contains(issue)) {
                        throw new CallException(404, "No issue " + issueId + " in the library.");
                    }
                }
                Grant grant = library.grant(shelf, issue);
                synchronized (grant) {
                    grant.downloaded = "1".equals(request.text("downloaded"));
                    grant.currentPage = Integer.parseInt(AccountCalls.required(request, "current-page"));
                    grant.lastOpened = request.text("last-opened");
                }
                return Reply.xml();
            }
        });

        // The activation of an ordered issue: its pages and the URLs of its files.
        server.handle("activate-issue", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                Grant grant = library.granted(request);
                synchronized (grant) {
                    grant.delivered = true;
                }
                String files = request.serviceUrl(request.service) + "issue-file?order=" + grant.token + "&amp;name=";
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><ActivationResponse xmlns=\"http://tempuri.org/\">")
                        .append("<Certificate>").append(Integer.toHexString(grant.token.hashCode())).append("</Certificate>")
                        .append("<Issue>").append(grant.publication.cid).append(grant.date.replace("-", "")).append("</Issue>")
                        .append("<EncryptionType>0</EncryptionType><LayoutVersion>1</LayoutVersion><ExpungeVersion>0</ExpungeVersion>")
                        .append("<DocumentInfo><IsRightToLeft>false</IsRightToLeft><Pages>");
                for (int page = 1; page <= PAGES; page++) {
                    xml.append("<Page Number=\"").append(page).append("\" Label=\"").append(page).append("\"/>");
                }
                xml.append("</Pages><Expunges/></DocumentInfo>");
                String[][] lists = {{"DownloadUrls", "issue.pdf"}, {"WordIndexUrls", "index.zip"}, {"SmartLayoutUrls", "layout.zip"},
                        {"ThumbnailUrlsByWidth", "thumbnails.zip"}, {"ZoomUrls", "zoom.zip"}};
                for (String[] list : lists) {
                    xml.append('<').append(list[0]).append("><Url>").append(files).append(list[1]).append("</Url></").append(list[0]).append('>');
                }
                xml.append(server.articles.issueAds(request.baseUrl));
                return Reply.file("text/xml; charset=utf-8", xml.append("</ActivationResponse>").toString().getBytes(StandardCharsets.UTF_8));
            }
        });

        // A crash report of the app, kept as it came.
        server.handle("send-crash-report", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                AccountCalls.authorized(accounts, request);
                library.crashReports.add(AccountCalls.required(request, "report"));
                return Reply.xml();
            }
        });

        // A file of an ordered issue, by name.
        server.handle("issue-file", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                Grant grant = library.granted(request);
                String name = String.valueOf(request.query.get("name"));
                try {
                    switch (name) {
                        case "layout.zip":
                            return Reply.file("application/zip", layout(grant.publication, grant.date));
                        case "index.zip":
                            return Reply.file("application/zip", wordIndex(grant.publication));
                        case "thumbnails.zip":
                            return Reply.file("application/zip", pages(grant.publication, 150));
                        case "zoom.zip":
                            return Reply.file("application/zip", pages(grant.publication, 600));
                        case "issue.pdf":
                            return Reply.file("application/pdf", pdf(grant.publication));
                        default:
                            throw new CallException(404, "No file " + name + ".");
                    }
                } catch (IOException e) {
                    throw new CallException(500, e.toString());
                }
            }
        });

        // A page of an issue of the catalog as an image of the width asked for (the cover).
        server.handle("page-image", new StubServer.Call() {
            @Override
            public Reply answer(Request request) throws CallException {
                Publication publication = CatalogCalls.publication(request.query.get("cid"));
                String date = String.valueOf(request.query.get("date"));
                if (publication == null || date.length() != 8 || !publication.issueDates.contains(issue("", date).substring(1))) {
                    throw new CallException(404, "No such issue.");
                }
                try {
                    int page = Integer.parseInt(request.query.get("page"));
                    int width = Integer.parseInt(request.query.get("width"));
                    if (page < 1 || page > PAGES || width < 1 || width > 2000) {
                        throw new CallException(404, "No such page.");
                    }
                    return Reply.file("image/png", png(publication, page, width));
                } catch (NumberFormatException e) {
                    throw new CallException(400, "Bad page or width.");
                } catch (IOException e) {
                    throw new CallException(500, e.toString());
                }
            }
        });
        return library;
    }

    /** An issue as the shelf names it, cid + "/" + yyyy-MM-dd, from its cid and yyyyMMdd. */
    static String issue(String cid, String date) {
        return cid + "/" + date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6);
    }

    /** The article of a page: its place on the page as fractions {left, top, right, bottom}. */
    private static final float[] BOX = {0.1f, 0.2f, 0.9f, 0.8f};

    static String articleTitle(Publication publication, int page) {
        return publication.title + " story " + page;
    }

    /** layout.xml (one article a page, the first with a picture: p1.png) and grid.txt (the articles, one a row). */
    static byte[] layout(Publication publication, String date) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><issue language=\"")
                .append(publication.language).append("\">");
        StringBuilder grid = new StringBuilder();
        for (int page = 1; page <= PAGES; page++) {
            String section = publication.categories.isEmpty() ? null : publication.categories.get((page - 1) % publication.categories.size())[1];
            xml.append("<page number=\"").append(page).append("\" label=\"").append(page)
                    .append("\" ratio=\"").append(ratio(publication)).append('"');
            if (section != null) {
                xml.append(" section=\"").append(StubServer.escape(section)).append('"');
            }
            xml.append("><article id=\"a").append(page).append("\" title=\"").append(StubServer.escape(articleTitle(publication, page)))
                    .append("\" author=\"").append(StubServer.escape(String.valueOf(publication.attributes.get("provider")))).append("\">")
                    .append(String.format(Locale.US, "<box left=\"%s\" top=\"%s\" right=\"%s\" bottom=\"%s\"/>", BOX[0], BOX[1], BOX[2], BOX[3]))
                    .append("<p>").append(StubServer.escape(publication.title + " of " + date + ", page " + page + ".")).append("</p>")
                    .append(page == 1 ? "<picture id=\"p1.png\" width=\"160\" height=\"200\"/>" : "")
                    .append("</article></page>");
            grid.append('a').append(page).append('-').append(page).append(",,,\n");
        }
        xml.append("</issue>");
        return zip(new String[] {"layout.xml", "grid.txt", "p1.png"}, new byte[][] {xml.toString().getBytes(StandardCharsets.UTF_8),
                grid.toString().getBytes(StandardCharsets.UTF_8), png(publication, 1, 160)});
    }

    /** "<page>.txt": the words of the page's article title, side by side in the top of its box. */
    static byte[] wordIndex(Publication publication) throws IOException {
        String[] names = new String[PAGES];
        byte[][] data = new byte[PAGES][];
        for (int page = 1; page <= PAGES; page++) {
            String[] words = articleTitle(publication, page).split("\\s+");
            StringBuilder text = new StringBuilder();
            float step = (BOX[2] - BOX[0]) / words.length;
            for (int i = 0; i < words.length; i++) {
                text.append(String.format(Locale.US, "%s %.3f %.3f %.3f %.3f\n", words[i], BOX[0] + i * step, BOX[1], BOX[0] + (i + 1) * step, BOX[1] + 0.05f));
            }
            names[page - 1] = page + ".txt";
            data[page - 1] = text.toString().getBytes(StandardCharsets.UTF_8);
        }
        return zip(names, data);
    }

    /** "<page>.png" of every page, of the given width. */
    static byte[] pages(Publication publication, int width) throws IOException {
        String[] names = new String[PAGES];
        byte[][] data = new byte[PAGES][];
        for (int page = 1; page <= PAGES; page++) {
            names[page - 1] = page + ".png";
            data[page - 1] = png(publication, page, width);
        }
        return zip(names, data);
    }

    /** A plain page: the publication's colour, a darker masthead on page 1, the article's box. */
    static byte[] png(Publication publication, int page, int width) throws IOException {
        int height = Math.round(width * ratio(publication));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color colour = new Color(Color.HSBtoRGB(((publication.cid.hashCode() * 0x9E3779B1) >>> 24) / 256f, 0.35f, 0.95f));
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.setColor(colour.darker());
        if (page == 1) {
            g.fillRect(0, 0, width, Math.round(height * BOX[1] * 0.8f));
        }
        g.setColor(Color.WHITE);
        g.fillRect(Math.round(width * BOX[0]), Math.round(height * BOX[1]), Math.round(width * (BOX[2] - BOX[0])), Math.round(height * (BOX[3] - BOX[1])));
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A PDF of PAGES blank pages of the publication's size. */
    static byte[] pdf(Publication publication) {
        int width = 595;
        int height = Math.round(width * ratio(publication));
        StringBuilder kids = new StringBuilder();
        String[] objects = new String[PAGES + 2];
        objects[0] = "<< /Type /Catalog /Pages 2 0 R >>";
        for (int page = 1; page <= PAGES; page++) {
            kids.append(page + 2).append(" 0 R ");
            objects[page + 1] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] >>";
        }
        objects[1] = "<< /Type /Pages /Kids [" + kids + "] /Count " + PAGES + " >>";
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.US, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The page's height over its width, from the catalog's cover size (1.4 without one). */
    private static float ratio(Publication publication) {
        try {
            return Float.parseFloat(publication.attributes.get("height")) / Float.parseFloat(publication.attributes.get("width"));
        } catch (RuntimeException e) {
            return 1.4f;
        }
    }

    private static byte[] zip(String[] names, byte[][] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        for (int i = 0; i < names.length; i++) {
            zip.putNextEntry(new ZipEntry(names[i]));
            zip.write(data[i]);
            zip.closeEntry();
        }
        zip.close();
        return out.toByteArray();
    }
}
