/*
 * SAX handler that builds a Response from the result-code, result-message and client-message
 * elements of an API reply, and serves as the base for response-specific parsers. It tracks open
 * elements on tagStack so characters can tell which element its text belongs to. The shown
 * subclasses call each super method first and, in endDocument, copy this response into their own
 * result.
 */
package app.response;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import app.panel.ClientMessage;

public class ResponseParser extends DefaultHandler {

    protected Response response;
    /**
     * Pushed on each start tag and popped on each end tag, so its top is the innermost open
     * element.
     */
    protected Stack<String> tagStack = new Stack<String>();

    private int depth = 0;
    private String indent = new String();

    private void updateIndent() {

        indent = "";

        // Two spaces per level; for example, depth 3 gives six spaces.
        for (int ii = 0; ii < depth; ++ii) {
            indent += "  ";
        }
    }

    private ClientMessage cm;

    public Response getResponse() {

        return response;
    }

    public void startDocument() throws SAXException {
        super.startDocument();

        response = new Response();
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes)
        throws SAXException {
        super.startElement(namespaceURI, localName, qName, attributes);

        tagStack.push(localName);

        ++depth;

        updateIndent();

        if (localName.equalsIgnoreCase("client-message")) {

            String key = attributes.getValue("key");
            String lang = attributes.getValue("lang");
            cm = new ClientMessage(key, null);
        }
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        super.endElement(namespaceURI, localName, qName);

        tagStack.pop();

        --depth;

        updateIndent();
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);

        String element;
        if ((element = tagStack.peek()) != null) {
            String value = new String(ch, start, length);

            if (element.equals("result-code") || element.equals("status-code")) {
                // Integer.parseInt throws NumberFormatException on non-numeric text, which
                // propagates out of the parse.
                int code = Integer.parseInt(value);
                response.setResultCode(code);
            } else if (element.equals("result-msg") || element.equals("status-reason")) {
                response.setResultMsg(value);
            } else if (element.equals("client-message")) {

                // Text may arrive in several chunks, so each chunk is appended to the message
                // built so far and the same object is put again under its key.
                String v;
                if (cm.getMessage() != null) {
                    v = cm.getMessage();
                }
                else {
                    v = "";
                }
                v += value;
                cm.setMessage(v);
                response.addMessage(cm);
            }
        }
    }
}
