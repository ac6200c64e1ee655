package com.evsanor.pressreader.android.core.util;

import android.sax.EndTextElementListener;

import com.evsanor.pressreader.android.core.HttpRequestHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The reply of an XML call as named text nodes: each child of the reply's root that the caller
 * asked for, by element name.
 */
public class ApiResponse {

    /** One text element of the reply. */
    public static class Node {
        public final String name;
        public String value;

        Node(String name) {
            this.name = name;
        }
    }

    /**
     * Keyed by element name, so a repeated element leaves only its last text.
     */
    private final Map<String, Node> nodes = new HashMap<String, Node>();

    /** Collects the given children of the request's reply, once the request is executed. */
    public ApiResponse(HttpRequestHelper request, String... names) {
        for (final String name : names) {
            // Only direct children of the reply's root are watched. The listeners must be set
            // before the request runs, because the parser reports elements as it reads them.
            request.rootElement.getChild(name).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    setNode(name, body);
                }
            });
        }
    }

    /** Sets the element's text, as the reply would. */
    public void setNode(String name, String value) {
        // A new node each time, so a node handed out earlier keeps its old value.
        Node node = new Node(name);
        node.value = value;
        nodes.put(name, node);
    }

    /** The element of that name, or null when the reply has none. */
    public Node getNode(String name) {
        return nodes.get(name);
    }
}
