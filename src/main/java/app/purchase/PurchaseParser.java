package app.purchase;

import java.util.Collections;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import app.response.Response;
import app.response.ResponseParser;

/**
 * The PurchaseParser class implements the API response parser for a MO
 * purchase.
 */
public final class PurchaseParser extends ResponseParser {

    /**
     * These hold an attribute from a start tag until that element's text reaches characters();
     * each is overwritten by the next element of the same name.
     */
    private String moShortCode = null;
    private String apiUrlType = null;
    private String behaviorName = null;
    private PurchaseInfo purchaseInfo;

	public final PurchaseInfo getPurchaseInfo() {
        return purchaseInfo;
    }

    /**
     * Initializes the instance.
     * 
     * @throws SAXException Thrown if the XML is malformed.
     */
    public final void startDocument() throws SAXException {
        super.startDocument();
        // New result object per document, so a reused parser carries nothing over.
        purchaseInfo = new PurchaseInfo();
    }

    public final void endDocument() throws SAXException {
        super.endDocument();
        // Copies result code, result message and the client message map gathered by the base
        // parser.
        purchaseInfo.copyFrom(response);

        // Puts client actions in seq order, whatever order they had in the XML.
        Collections.sort(purchaseInfo.getClientActions());
    }

    /**
     * Parses an XML node.
     * 
     * @param namespaceURI The URI for the namespace.
     * @param localName The local name (without prefix) of the node, or the empty string if namespace processing is not
     *            being performed.
     * @param qName The name of the node (with prefix), or the empty string if qualified names are not available.
     * @param attributes The attributes attached to the element. If there are no attributes, it must be an empty
     *            attributes node. This parameter must not be null.
     * @throws SAXException Thrown if the XML is invalid.
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String,
     *      org.xml.sax.Attributes)
     */
    public final void startElement(String namespaceURI, String localName, String qName, Attributes attributes)
        throws SAXException {
        super.startElement(namespaceURI, localName, qName, attributes);

        // Names match exactly, case included.
        if (localName.equals("price")) {

            String currency = attributes.getValue("currency");
            String symbol = attributes.getValue("symbol");
            purchaseInfo.setCurrency(currency);
            purchaseInfo.setSymbol(symbol);

        } else if (localName.equals("mo-message")) {

            // Kept so each mo-message text can be paired with its short code in characters().
            moShortCode = attributes.getValue("short-code");

        } else if (localName.equals("mo-wait-info")) {

            String timeBetweenRetry = attributes.getValue("time-between-retry");
        } else if (localName.equals("purchase-mo-text")) {

            String origShortCode = attributes.getValue("opt-in-shortcode");

        } else if (localName.equals("verify-info")) {

            String verificationUrl = attributes.getValue("url");
            // Kept as raw strings; null when the attribute is absent.
            purchaseInfo.setVerifyRetryInterval(attributes.getValue("time-between-retry"));
            purchaseInfo.setVerifyErrorCount(attributes.getValue("error-count"));
            String dm = attributes.getValue("delay-message");
            String delay = attributes.getValue("time-to-delay");
            String wait = attributes.getValue("time-to-wait");
            String wm = attributes.getValue("wait-message");

        }
        else if (localName.equals("behavior")) {
            behaviorName = attributes.getValue("name");
        }
        else if (localName.equals("api-url")) {
            apiUrlType = attributes.getValue("type");
        }
        else if (localName.equals("client-action")) {

            ClientAction ca = new ClientAction();

            // A missing or non-numeric seq throws NumberFormatException and stops the parse.
            ca.setSequence(Integer.valueOf(attributes.getValue("seq")));
            ca.setTarget(attributes.getValue("target"));
            ca.setType(attributes.getValue("type"));
            ca.setContent(attributes.getValue("content"));
            ca.setSubType(attributes.getValue("sub-type"));

            // Added in document order; endDocument sorts them.
            purchaseInfo.getClientActions().add(ca);
        }
    }

    @Override
    public final void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        super.endElement(namespaceURI, localName, qName);
    }

    @Override
    public final void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);

        String element;
        // The innermost open element decides where the text goes; the base class has already
        // handled result and client-message text.
        if ((element = tagStack.peek()) != null) {

            String value = new String(ch, start, length);

            if (element.equals("action")) {

                purchaseInfo.setAction(value);

            } else if (element.equals("trx-id")) {

                purchaseInfo.setTrxId(value);

            } else if (element.equals("price")) {

                purchaseInfo.setPrice(value);

            } else if (element.equals("mo-message")) {

                // Pairs this text with the short code from the latest mo-message start tag.
                IncomingSmsMessage messageData = new IncomingSmsMessage(moShortCode, value);
                purchaseInfo.moMessages.add(messageData);

            }
            else {
                // Text of these elements is matched here so no other branch takes it, and is
                // dropped.
                if (element.equals("product-description") || element.equals("flow-rule")){
                }
                else if (element.equals("purchase-mo-text")){
                    // Appended so text split over several characters() calls joins up.
                    purchaseInfo.appendText(value);
                }
                else if (element.equals("behavior")){
                    // Keyed by the name attribute of the open behavior tag; a repeated name
                    // overwrites the earlier value.
                    purchaseInfo.getBehaviors().put(behaviorName, value);
                }
                else if (element.equals("api-url")){
                    purchaseInfo.getApiUrls().put(apiUrlType, value);
                }
            }
        }
    }

    @Override
    public final Response getResponse() {
        // Callers get the purchase result, not the base Response.
        return purchaseInfo;
    }
}
