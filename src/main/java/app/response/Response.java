/*
 * Carries the result code, result message and keyed client messages common to every parsed
 * response; subclass results take these over through copyFrom.
 */
package app.response;

import java.util.HashMap;
import java.util.Map;

import app.panel.ClientMessage;

public class Response {

    protected int resultCode;
    protected String resultMsg;
    private Map<String, ClientMessage> messages;

    /**
     * Copies by reference: when the source has a messages map, both objects then share that same
     * map, so a later addMessage on either shows in both.
     */
    public final void copyFrom(Response response) {

        resultCode = response.resultCode;
        resultMsg = response.resultMsg;
        messages = response.messages;
    }

    public final Map<String, ClientMessage> getMessages() {

        return messages;
    }

    public final int getResultCode() {

        return resultCode;
    }

    public final void setResultCode(int mResultCode) {

        resultCode = mResultCode;
    }

    public final String getResultMsg() {

        return resultMsg;
    }

    public final void setResultMsg(String mResultMsg) {

        resultMsg = mResultMsg;
    }

    public final void addMessage(ClientMessage m) {

        if (messages == null) {
            messages = new HashMap<String, ClientMessage>();
        }

        // A second message with the same key replaces the first.
        messages.put(m.getKey(), m);
    }

    public final void putMessages(Map<String, ClientMessage> ms) {

        if (messages == null) {
            messages = new HashMap<String, ClientMessage>();
        }

        messages.putAll(ms);
    }
}
