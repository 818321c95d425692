/*
 * Immutable pair of a received text's sender address and body, both fixed at construction.
 */
package app.purchase;

/**
 * A text message and its sender address.
 */
public final class IncomingSmsMessage {

    private final String sender;
    private final String body;

    public IncomingSmsMessage(String sender, String body) {
        this.sender = sender;
        this.body = body;
    }

    public final String getSender() {
        return sender;
    }

    public final String getBody() {
        return body;
    }
}
