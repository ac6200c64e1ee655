package com.evsanor.pressreader.android.core;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;

import com.evsanor.pressreader.android.core.resources.ResourceUrl;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.SAXParserFactory;

import static com.evsanor.pressreader.android.PressReaderApp.App;

/**
 * An XML call to the back end, named by its tag. The body is sent inside
 * &lt;request&gt;...&lt;/request&gt; (led by a &lt;default-auth&gt; block naming the device and
 * the service's account, unless includeDefaultAuth is off), POSTed to &lt;URL&gt;&lt;tag&gt;.
 * The &lt;response&gt; is parsed with the android.sax listeners set on rootElement. A reply with
 * an HTTP status other than 200, or with an &lt;error code="..."&gt; element, throws
 * ResponseException; &lt;message type="..."&gt; elements are kept in pendingMessages().
 */
public class HttpRequestHelper {

    /** A call the server answered with an error; code is its error code (206: not ready, retry). */
    public static class ResponseException extends RuntimeException {
        /**
         * The reply's &lt;error code&gt; when that is a number, else the HTTP status.
         */
        public final int code;

        public ResponseException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A reply that lacks what the call needs. */
    public static class InvalidResponseException extends Exception {
        public InvalidResponseException() {
            super("Invalid response");
        }
    }

    /** A message the server attached to a reply, for the app to show later. */
    public static final class ResponseMessage {
        public enum MessageType {
            Alert, Info
        }

        public final MessageType type;
        public final String message;

        public ResponseMessage(MessageType type, String message) {
            this.type = type;
            this.message = message;
        }
    }

    /**
     * One list shared by every call and thread. Copy-on-write lets one thread walk it while a call
     * adds to it.
     */
    private static final List<ResponseMessage> messages = new CopyOnWriteArrayList<>();

    /** The messages received and not yet shown; whoever shows one removes it. */
    public static List<ResponseMessage> pendingMessages() {
        // The live list, not a copy: removing a message here removes it for everyone.
        return messages;
    }

    public final String tag;
    /** The reply's &lt;response&gt; element: callers set listeners on its children. */
    public final RootElement rootElement = new RootElement("response");
    /** The call's fields (XML), sent inside &lt;request&gt;. */
    public String body;
    /** Whether the &lt;default-auth&gt; block goes with the call. */
    public boolean includeDefaultAuth = true;
    /** Whether a failed call is written to the log; calls that may well fail turn it off. */
    public boolean reportErrors = true;

    /**
     * These hold the state of one parse, so one helper must not run two calls at once.
     */
    private String errorCode;
    private String errorText;
    private ResponseMessage.MessageType messageType;

    public HttpRequestHelper(String tag) {
        this.tag = tag;
        // The error and message listeners are set here. android.sax takes one listener of each
        // kind per element, so callers must leave these two elements alone.
        Element error = rootElement.getChild("error");
        error.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                errorCode = attributes.getValue("code");
            }
        });
        error.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                errorText = text;
            }
        });
        Element message = rootElement.getChild("message");
        message.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Any type other than "Alert" in any case, a missing one included, counts as Info.
                messageType = "Alert".equalsIgnoreCase(attributes.getValue("type"))
                        ? ResponseMessage.MessageType.Alert : ResponseMessage.MessageType.Info;
            }
        });
        message.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                // Kept as soon as it is parsed, even when the same reply then throws.
                messages.add(new ResponseMessage(messageType, text));
            }
        });
    }

    /** Sets the call's fields (XML) for the service's account; execute(service) sends them. */
    public HttpRequestHelper withParameters(Service service, String parameters) {
        body = parameters;
        return this;
    }

    /** Sends the call to the service's URL (or the server's, with no service). */
    public void execute(Service service) throws IOException {
        execute(service, null);
    }

    /**
     * Sends the call to url, or when that is empty to the service's URL (or the server's), for
     * the service's account, and parses the reply.
     */
    public void execute(Service service, String url) throws IOException {
        String address = ResourceUrl.instance.buildRequestUrl(service, url, tag);
        // Encoded as UTF-8 to match the charset in Content-Type.
        byte[] request = envelope(service).getBytes("UTF-8");
        // Cleared so that a helper run again does not report the previous call's error.
        errorCode = null;
        errorText = null;

        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            // 10 s to connect and 60 s to read the reply.
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(60 * 1000);
            // Must be set before getOutputStream, which then sends the call as a POST.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("User-Agent", String.format("PressReader/%s (Android; %s; %s)", App.config.appVersion, App.config.osVersion, App.config.deviceModel));
            OutputStream out = connection.getOutputStream();
            try {
                out.write(request);
            } finally {
                out.close();
            }
            Logger.instance.debug("XML Web-Services", tag + " [RQ]: " + address);

            int status = connection.getResponseCode();
            // For status 400 and up the body comes from getErrorStream, since getInputStream
            // throws there. The error stream may be null.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            try {
                if (in != null) {
                    parse(in);
                }
            } catch (IOException e) {
                // An error status with a body that is not our XML still reports the status.
                if (status == HttpURLConnection.HTTP_OK) {
                    throw e;
                }
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            Logger.instance.debug("XML Web-Services", tag + " [RS]: " + status + (errorText != null ? " " + errorText : ""));

            // A 200 reply that carries an &lt;error&gt; fails as well.
            if (status != HttpURLConnection.HTTP_OK || errorCode != null) {
                int code = status;
                try {
                    // Integer.parseInt also throws NumberFormatException on null, so a missing
                    // code leaves the status. For example, status 500 with &lt;error
                    // code="402"&gt; throws code 402.
                    code = Integer.parseInt(errorCode);
                } catch (NumberFormatException e) {
                    // no code in the reply: the HTTP status is the code
                }
                // The reply's error text wins over the HTTP reason phrase.
                String message = errorText != null ? errorText : connection.getResponseMessage();
                if (reportErrors) {
                    Logger.instance.log("XML Web-Services", tag + " failed: " + code + " " + message);
                }
                throw new ResponseException(code, message);
            }
        } finally {
            // Runs on every path, thrown ones included.
            connection.disconnect();
        }
    }

    /** Ends the service's account on the server. */
    public void unregister(Service service) throws IOException {
        // Turns the auth block on for this helper's later calls too.
        includeDefaultAuth = true;
        execute(service, null);
    }

    private String envelope(Service service) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><request>");
        if (includeDefaultAuth) {
            sb.append("<default-auth><device-id>").append(XmlEscaper.escape(App.config.deviceId)).append("</device-id>");
            // With no service, the auth block names only the device.
            if (service != null) {
                sb.append("<service-name>").append(XmlEscaper.escape(service.name)).append("</service-name>");
                sb.append("<activation-number>").append(XmlEscaper.escape(service.activationNumber)).append("</activation-number>");
                sb.append("<user-name>").append(XmlEscaper.escape(service.userName)).append("</user-name>");
            }
            sb.append("</default-auth>");
        }
        // body is XML and goes in as it is; callers escape their own values.
        if (!TextUtils.isEmpty(body)) {
            sb.append(body);
        }
        return sb.append("</request>").toString();
    }

    /**
     * Fetches an XML document that is not a call's reply (such as an issue's activation) with a
     * GET and parses it with the handler.
     */
    public static void parse(String url, ContentHandler handler) throws IOException {
        // A plain GET with the connection's defaults: no envelope and no auth block.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(60 * 1000);
            int status = connection.getResponseCode();
            // Any status other than 200, other 2xx codes included, throws.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new ResponseException(status, connection.getResponseMessage());
            }
            InputStream in = connection.getInputStream();
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // Reports namespaces and local names to the handler.
                factory.setNamespaceAware(true);
                XMLReader reader = factory.newSAXParser().getXMLReader();
                reader.setContentHandler(handler);
                reader.parse(new InputSource(in));
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("Bad document at " + url + ": " + e.getMessage(), e);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private void parse(InputStream in) throws IOException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // android.sax matches elements by namespace and local name, which the reader gives
            // only when namespace aware.
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(rootElement.getContentHandler());
            reader.parse(new InputSource(in));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Bad reply to " + tag + ": " + e.getMessage(), e);
        }
    }
}
