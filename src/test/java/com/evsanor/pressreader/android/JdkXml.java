package com.evsanor.pressreader.android;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Xml.parse of a stream (the news feed's RssChannelList) on the JDK's SAX parser: Android's Expat
 * parser is native, and Robolectric has none. robolectric.properties applies it to every test.
 */
@Implements(Xml.class)
public class JdkXml {
    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws IOException, SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace-aware, so the handler's startElement receives local names and namespace
            // URIs filled in.
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(new InputSource(in));
        } catch (ParserConfigurationException e) {
            // parse may only throw IOException or SAXException, so a parser configuration failure
            // is wrapped.
            throw new SAXException(e);
        }
    }
}
