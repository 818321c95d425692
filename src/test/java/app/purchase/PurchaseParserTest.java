/*
 * Runs the purchase parser as a SAX content handler over a complete prepare answer. It checks the
 * result code, transaction id, retry settings, named behaviors, API URLs, client messages and
 * client actions. The answer lists its actions out of seq order, to show that the parser sorts
 * them.
 */
package app.purchase;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class PurchaseParserTest {

    /**
     * The client-action elements come with seq 3, 1, 2, and the message text holds an escaped
     * ampersand. The INPUT pattern is written with a doubled backslash so that the XML carries
     * \d{5}.
     */
    private static final String ANSWER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<billing-request-response>\n"
            + "<result-code>0</result-code>\n"
            + "<result-msg>OK</result-msg>\n"
            + "<trx-id>trx-1</trx-id>\n"
            + "<price currency=\"USD\" symbol=\"$\">1.00</price>\n"
            + "<verify-info time-between-retry=\"5\" error-count=\"3\"/>\n"
            + "<behavior name=\"trx-timeout\">60000</behavior>\n"
            + "<behavior name=\"skip-final-page\">true</behavior>\n"
            + "<api-url type=\"client-progress\">http://127.0.0.1/progress</api-url>\n"
            + "<client-message key=\"PURCHASE_MESSAGE\">Buy coins &amp; gems?</client-message>\n"
            + "<client-action seq=\"3\" type=\"START_PROGRESS_CHECK\"/>\n"
            + "<client-action seq=\"1\" type=\"SEND_MO\" target=\"77677\" content=\"PAY trx-1\"/>\n"
            + "<client-action seq=\"2\" type=\"INPUT\" target=\"zip\" content=\"\\d{5}\" sub-type=\"ZIP code\"/>\n"
            + "</billing-request-response>\n";

    @Test
    public void parsesThePrepareAnswerWithActionsInSeqOrder() throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // With namespace awareness on, SAX reports each element's local name, which it may
        // otherwise leave empty.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        PurchaseParser parser = new PurchaseParser();
        reader.setContentHandler(parser);
        reader.parse(new InputSource(new StringReader(ANSWER)));

        PurchaseInfo info = parser.getPurchaseInfo();
        // The result code comes back as an int, while the verify-info attributes stay strings.
        assertEquals(0, info.getResultCode());
        assertEquals("trx-1", info.getTrxId());
        assertEquals("5", info.getVerifyRetryInterval());
        assertEquals("3", info.getVerifyErrorCount());
        assertEquals("60000", info.getBehavior("trx-timeout"));
        assertEquals("true", info.getBehavior("skip-final-page"));
        assertEquals("http://127.0.0.1/progress", info.getApiUrl("client-progress"));
        // The XML parser has already turned &amp; into a plain ampersand by the time the text
        // reaches the handler.
        assertEquals("Buy coins & gems?", info.getMessages().get("PURCHASE_MESSAGE").getMessage());

        // Sorted by seq: SEND_MO (seq 1), then INPUT (seq 2), then START_PROGRESS_CHECK (seq 3).
        List<ClientAction> actions = info.getClientActions();
        assertEquals("SEND_MO", actions.get(0).getType());
        assertEquals("PAY trx-1", actions.get(0).getContent());
        // For INPUT, target is read back through getName, content through getErrorMessage and
        // sub-type through getHint.
        assertEquals("zip", actions.get(1).getName());
        assertEquals("\\d{5}", actions.get(1).getErrorMessage());
        assertEquals("ZIP code", actions.get(1).getHint());
        assertEquals("START_PROGRESS_CHECK", actions.get(2).getType());
    }
}
