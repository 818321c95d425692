/*
 * Parses a client-state XML response into a ClientConfig, on top of the result-code and
 * client-message handling of ResponseParser. Each parse starts a new ClientConfig in startDocument
 * and fills client-state and poll-interval from element text as it arrives. In endDocument it
 * copies the base result code, message and client messages into the config, so getClientConfig and
 * getResponse give a complete result only after endDocument.
 */
package app.client;

import com.garsafen.mobile.api.ClientState;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import app.response.Response;
import app.response.ResponseParser;

public final class ClientStateParser extends ResponseParser {

	private ClientConfig clientConfig;
	public final ClientConfig getClientConfig() {
		return clientConfig;
	}

	@Override
	public final void startDocument() throws SAXException {
		super.startDocument();
		// A new config per document, so values from an earlier parse do not carry over.
		clientConfig = new ClientConfig();
	}

	@Override
	public final void endDocument() throws SAXException {
		super.endDocument();

		clientConfig.copyFrom(response);
	}

	@Override
	public final void startElement(String namespaceURI, String localName,
			String qName, Attributes attributes) throws SAXException {
		super.startElement(namespaceURI,localName, qName, attributes);
	}

	@Override
	public final void endElement(String namespaceURI, String localName,
			String qName) throws SAXException {
		super.endElement(namespaceURI, localName, qName);
	}

	@Override
	public final void characters(char ch[], int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		String element;
		if ((element = tagStack.peek()) != null) {
			String value = new String(ch, start, length);
			if (element.equalsIgnoreCase("client-state")) {
				clientConfig.setClientState(ClientState.valueOf(value));
			} else if (element.equalsIgnoreCase("poll-interval")) {
				// Integer.valueOf throws NumberFormatException on text that is not a whole number,
				// such as a blank or "30s", and that exception propagates out of this callback.
				clientConfig.setPollInterval(Integer.valueOf(value));
			}
		}
	}

	@Override
	public final Response getResponse() {
		return clientConfig;
	}
}
