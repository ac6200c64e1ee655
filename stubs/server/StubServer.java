/*
 * Stand-in for the app's back end (the real one can't be had): a small HTTP server on the JDK's
 * com.sun.net.httpserver that answers the calls the app makes, from the data it keeps (Accounts).
 *
 * Wire protocol (the client side is core.HttpRequestHelper and core.resources.ResourceUrl):
 * - XML call: POST <base>/<tag> or <base>/services/<service-name>/<tag>, body
 *   <request>[<default-auth>...</default-auth>]...call fields...</request>.
 * - Reply: <response>...</response>, HTTP 200. An error is HTTP <code> with
 *   <response><error code="<code>">message</error></response>; 206 means "not ready, retry".
 * - JSON call: <service-url><tag>?token=<online token> (the token comes from get-online-token).
 *   Its replies carry "Access-Control-Allow-Origin: *": the popups page, a local file, reads them.
 *
 * Run: java server.StubServer [port]   (default 8089, the app's service_base_url).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

public final class StubServer {

    /** One call the server answers, by tag. */
    public interface Call {
        Reply answer(Request request) throws CallException;
    }

    /** A call that fails: the code is sent as the HTTP status and in the error element. */
    public static final class CallException extends Exception {
        public final int code;

        public CallException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A request as the calls see it: its tag, service, query, body and (for XML) envelope. */
    public static final class Request {
        public final String tag;
        /** The service named in the path (services/<name>/...), or null. */
        public final String service;
        /** http://<host>:<port>/ as the client addressed this server. */
        public final String baseUrl;
        public final Map<String, String> query;
        public final String body;
        /** The <request> element of an XML call, or null. */
        public final Element xml;

        Request(String tag, String service, String baseUrl, Map<String, String> query, String body, Element xml) {
            this.tag = tag;
            this.service = service;
            this.baseUrl = baseUrl;
            this.query = query;
            this.body = body;
            this.xml = xml;
        }

        /** Text of the element at the given path under <request>, or null. */
        public String text(String... path) {
            Element e = element(path);
            return e == null ? null : e.getTextContent().trim();
        }

        public Element element(String... path) {
            Element e = xml;
            for (String name : path) {
                if (e == null) {
                    return null;
                }
                e = child(e, name);
            }
            return e;
        }

        private static Element child(Element parent, String name) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && name.equals(((Element) n).getTagName())) {
                    return (Element) n;
                }
            }
            return null;
        }

        /** The service the call is for: the one in the path, else the default-auth one. */
        public String serviceName() {
            return service != null ? service : text("default-auth", "service-name");
        }

        /** The URL of a service on this server, as given out in service-url. */
        public String serviceUrl(String serviceName) {
            return baseUrl + "services/" + encode(serviceName) + "/";
        }
    }

    /** A reply: an XML <response> built element by element, or any other body. */
    public static final class Reply {
        final int status;
        final String contentType;
        final StringBuilder body = new StringBuilder();
        /** The body of a file reply, or null. */
        byte[] bytes;
        /** The connection breaks off half way through the body. */
        boolean cut;

        private Reply(int status, String contentType) {
            this.status = status;
            this.contentType = contentType;
        }

        public static Reply xml() {
            return new Reply(200, "text/xml; charset=utf-8");
        }

        public static Reply json(String json) {
            return json(200, json);
        }

        /** A JSON reply with another HTTP status, such as an error's {"Message": ...}. */
        public static Reply json(int status, String json) {
            Reply reply = new Reply(status, "application/json; charset=utf-8");
            reply.body.append(json);
            return reply;
        }

        /** A file: its bytes as they are. */
        public static Reply file(String contentType, byte[] bytes) {
            Reply reply = new Reply(200, contentType);
            reply.bytes = bytes;
            return reply;
        }

        /** A file of which only the first half arrives: the connection breaks off, as a failing network's. */
        public static Reply cut(String contentType, byte[] bytes) {
            Reply reply = file(contentType, bytes);
            reply.cut = true;
            return reply;
        }

        /** Adds <name>value</name>; a null value adds nothing. */
        public Reply add(String name, String value) {
            if (value != null) {
                body.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
            }
            return this;
        }

        /** Adds already built XML. */
        public Reply raw(String xml) {
            body.append(xml);
            return this;
        }

        String text() {
            return contentType.startsWith("text/xml") ? "<?xml version=\"1.0\" encoding=\"utf-8\"?><response>" + body + "</response>" : body.toString();
        }
    }

    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    public final Accounts accounts = new Accounts();
    public final CatalogCalls catalog;
    public final OrderCalls orders;
    public final ArticleCalls articles;
    public final LibraryCalls library;
    public final MapsCalls maps;
    public final RegistrationCalls registration;
    private HttpServer http;
    private ExecutorService executor;

    public StubServer() {
        AccountCalls.install(this);
        catalog = CatalogCalls.install(this);
        orders = OrderCalls.install(this);
        ReportCalls.install(this);
        articles = ArticleCalls.install(this);
        library = LibraryCalls.install(this);
        DrawerCalls.install(this);
        maps = MapsCalls.install(this);
        registration = RegistrationCalls.install(this);
    }

    /** Answers the given tag with the call (replacing any call for it). */
    public void handle(String tag, Call call) {
        calls.put(tag, call);
    }

    public synchronized void start(int port) throws IOException {
        if (http != null) {
            throw new IllegalStateException("already started");
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
        log("listening on " + http.getAddress());
    }

    /** The port listened on (useful after start(0)). */
    public synchronized int getPort() {
        return http.getAddress().getPort();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
            executor = null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply = null;
        String path = exchange.getRequestURI().getRawPath();
        try {
            String tag = path.startsWith("/") ? path.substring(1) : path;
            String service = null;
            if (tag.startsWith("services/")) {
                int slash = tag.indexOf('/', "services/".length());
                if (slash < 0) {
                    throw new CallException(404, "No call in " + path);
                }
                service = URLDecoder.decode(tag.substring("services/".length(), slash), "UTF-8");
                tag = tag.substring(slash + 1);
            }
            tag = URLDecoder.decode(tag, "UTF-8");
            Call call = calls.get(tag);
            if (call == null) {
                throw new CallException(404, "Unknown call: " + tag);
            }
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Element xml = null;
            if (type != null && type.contains("xml")) {
                xml = parse(body);
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null) {
                host = exchange.getLocalAddress().getAddress().getHostAddress() + ":" + exchange.getLocalAddress().getPort();
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : "\n  " + body));
            reply = call.answer(new Request(tag, service, "http://" + host + "/", query, body, xml));
            if (reply.cut) {
                // chunked, so the client sees the break; the server drops the unfinished exchange
                exchange.sendResponseHeaders(reply.status, 0);
                exchange.getResponseBody().write(reply.bytes, 0, reply.bytes.length / 2);
                exchange.getResponseBody().flush();
                throw new IOException("cut off");
            }
            send(exchange, reply.status, reply.contentType, reply.bytes != null ? reply.bytes : reply.text().getBytes(StandardCharsets.UTF_8));
        } catch (CallException e) {
            sendError(exchange, e.code, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendError(exchange, 500, String.valueOf(e));
        } finally {
            if (reply == null || !reply.cut) {
                exchange.close();
            }
        }
    }

    private void sendError(HttpExchange exchange, int code, String message) throws IOException {
        log("  -> " + code + " " + message);
        send(exchange, code, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><response><error code=\"" + code + "\">"
                + escape(message == null ? "" : message) + "</error></response>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (contentType.startsWith("application/json")) {
            exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    private static Element parse(String xml) throws CallException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            Element root = doc.getDocumentElement();
            if (!"request".equals(root.getTagName())) {
                throw new CallException(400, "Expected <request>, got <" + root.getTagName() + ">");
            }
            return root;
        } catch (CallException e) {
            throw e;
        } catch (Exception e) {
            throw new CallException(400, "Bad XML: " + e.getMessage());
        }
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String encode(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    static void log(String message) {
        System.out.println("[stub-server] " + message);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        StubServer server = new StubServer();
        server.start(port);
    }
}
