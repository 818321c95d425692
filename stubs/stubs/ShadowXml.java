/*
 * Stand-in for Android's native XML parser (expat), which Robolectric lacks: a shadow of
 * android.util.Xml.parse(InputStream, Xml.Encoding, ContentHandler) on the JDK's SAX parser.
 */
package stubs;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    public static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
            throws IOException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // The handlers read localName, which only a namespace-aware parser fills in.
        factory.setNamespaceAware(true);
        XMLReader reader;
        try {
            reader = factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        reader.setContentHandler(contentHandler);
        InputSource source = new InputSource(in);
        // Xml.Encoding.UTF_8.toString() is "UTF_8", which the JDK does not know: it takes "UTF-8".
        source.setEncoding(encoding.toString().replace('_', '-'));
        reader.parse(source);
    }
}
