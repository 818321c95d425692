/*
 * Result of a purchase response. PurchaseParser fills its price, transaction id, action, MO
 * messages, client actions, behaviors, API URLs and verify settings while parsing, then copies in
 * the base result code and messages. Lookups by name go through getBehavior and getApiUrl, which
 * tolerate maps that were never created, while the parser writes through getBehaviors and
 * getApiUrls, which create the maps on first use.
 */
package app.purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.response.Response;

public final class PurchaseInfo extends Response {

    public ArrayList<IncomingSmsMessage> moMessages;
    private ArrayList<ClientAction> clientActions;

    private String action;
    private String trxId;
    private String price;
    private String currency;
    private String priceSymbol;
    private StringBuilder text;

    private String verifyRetryInterval;
    private String verifyErrorCount;

    private Map<String, String> behaviors;
    private Map<String, String> apiUrls;

    public PurchaseInfo() {

        // Placeholder code until PurchaseParser's endDocument calls copyFrom, which overwrites it
        // with the code from the base parser's Response.
        resultCode = -999;
        moMessages = new ArrayList<IncomingSmsMessage>();
        clientActions = new ArrayList<ClientAction>();
        text = new StringBuilder("");
    }

    /**
     * Returns null both when no behavior element was seen, so the map was never created, and when
     * the name is absent.
     */
    public final String getBehavior(final String params) {
        String s = null;
        if (behaviors != null) {
            s = behaviors.get(params);
        }
        return s;
    }

    public final String getApiUrl(final String params) {
        String s = null;
        if (apiUrls != null) {
            s = apiUrls.get(params);
        }
        return s;
    }

    /**
     * Builds a multi-line summary; a null field prints as the text null, and each MO message body
     * follows on its own line.
     */
    public final String toString() {
        String str = resultMsg;
        str += "\nAction: " + action;
        str += "\nTrx-Id: " + trxId;
        str += "\nPrice Symbol: " + priceSymbol;
        str += "\nPrice: " + price;
        str += "\nCurrency: " + currency;
        for (IncomingSmsMessage md : moMessages) {
            str += "\n" + md.getBody();
        }
        return str;
    }

    public final void setAction(String str) {
        action = str;
    }

    public final void setTrxId(String str) {
        trxId = str;
    }

    public final String getTrxId() {
        return this.trxId;
    }

    public final void setPrice(String str) {
        price = str;
    }

    public final void setCurrency(String str) {
        currency = str;
    }

    public final void setSymbol(String str) {

        priceSymbol = str;
    }

    public final void setVerifyRetryInterval(String str) {
        verifyRetryInterval = str;
    }

    public final String getVerifyRetryInterval() {
        return verifyRetryInterval;
    }

    public final void setVerifyErrorCount(String str) {
        verifyErrorCount = str;
    }

    public final String getVerifyErrorCount() {
        return verifyErrorCount;
    }

    public final void appendText(String str) {
        text.append(str);
    }

    public final Map<String, String> getBehaviors() {
        // Created on first use, so the parser can put entries without checking for null.
        if (behaviors == null) {
            behaviors = new HashMap<String, String>();
        }
        return behaviors;
    }

    public final Map<String, String> getApiUrls() {
        if (apiUrls == null) {
            apiUrls = new HashMap<String, String>();
        }
        return apiUrls;
    }

    public final ArrayList<ClientAction> getClientActions() {
        return clientActions;
    }
}
