package app.status;

import com.garsafen.mobile.api.BokuAvailability;

import app.response.ResponseParser;

import org.xml.sax.SAXException;

/**
 * This is a custom SAX handler for parsing XML HTTP responses.
 */
public final class StatusXmlHandler extends ResponseParser {

    // ---------------------------------------------------------------
    // Members
    // ---------------------------------------------------------------
    private AvailabilityResponse result;

    // ---------------------------------------------------------------
    // Contract
    // ---------------------------------------------------------------
    /**
     * Obtains the response object.
     *
     * @return A parsed XML status response.
     */
    @Override
    public final AvailabilityResponse getResponse() {
        // A parsed document that never set a status reports ERROR, so callers never get a result
        // with a null status. Before any parse has started, the result is null and is returned as
        // null.
        if ((this.result != null) && (this.result.getStatus() == null)) {
            this.result.setStatus(BokuAvailability.ERROR);
        }
        return this.result;
    }

    /**
     * Receive notification of the beginning of the document.
     */
     @Override
     public final void startDocument ()
        throws SAXException {
        super.startDocument();
        // A new result is created for every document, so reusing this handler does not carry over
        // the previous status.
        this.result = new AvailabilityResponse();
    }

    /**
     * Receive notification of the end of the document.
     *
     * @exception SAXException Any SAX exception, possibly
     *            wrapping another exception.
     */
    @Override
    public final void endDocument() throws SAXException {
        super.endDocument();
        // At document end the result code, message and client messages gathered by the base
        // parser are copied in; the status read from the status tag stands.
        this.result.copyFrom(this.response);
    }

    /**
     * Complete parsing of each tag.
     */
    @Override
    public final void characters (char ch[], int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // Only text whose innermost open tag is "status" is used. A null peek means the text is
        // outside any tracked tag.
        String tagName = tagStack.peek();
        if(tagName != null) {
            String charText = new String(ch, start, length);
            if (tagName.equals("status")) {
                // The trimmed text must match a BokuAvailability constant name exactly, case
                // included. Any other text throws IllegalArgumentException and ends the parse.
                this.result.setStatus(BokuAvailability.valueOf(charText.trim()));
            }
        }
    }
}
