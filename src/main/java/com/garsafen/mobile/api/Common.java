/*
 * Shared string and integer constants for the callback broadcast and for intent extras. CALLBACK
 * is the action, and TYPE selects TYPE_TRX_ID or TYPE_TRX_FINISH. PKG_NAME, TRX_ID and the result
 * keys carry the payload that BokuLocalCallbackService reads. The extra keys have the same values
 * as those in Transaction, so a change here must be matched there for senders and readers to
 * agree.
 */
package com.garsafen.mobile.api;

public class Common {

    private static final long serialVersionUID = 1L;

    /**
     * The sender of a callback broadcast must use this action and set PKG_NAME to the receiving
     * app's package, or the receiver drops the broadcast.
     */
    public static final String CALLBACK = "BOKU_CALLBACK";
    public static final String TYPE = "CALLBACK_TYPE";
    public static final String TRX_ID = "TRX_ID";
    public static final String PKG_NAME = "PKG_NAME";
    /**
     * Any TYPE value other than these two, including the default 0 when the extra is absent, is
     * ignored by the receiver.
     */
    public static final int TYPE_TRX_ID = 1;
    public static final int TYPE_TRX_FINISH = 2;
    /**
     * Key for the merchant id.
     */
    public static final String MERCHANT_ID = "com.garsafen.mobile.android.merchant-id";
    /**
     * Key for the API key.
     */
    public static final String API_KEY = "com.garsafen.mobile.android.api-key";
    /**
     * Key for the service id.
     */
    public static final String SERVICE_ID = "com.garsafen.mobile.android.service-id";
    /**
     * Key for the currency.
     */
    public static final String CURRENCY = "com.garsafen.mobile.android.currency";
    @Deprecated
    public static final String MESSAGE = "com.garsafen.mobile.android.message";
    /**
     * Key for the result code of a finished transaction.
     */
    public static final String RESULT_CODE = "com.garsafen.mobile.android.result-code";
    /**
     * Key for the result message of a finished transaction.
     */
    public static final String RESULT_MESSAGE = "com.garsafen.mobile.android.result-message";
    /**
     * Key for the transaction id of a finished transaction.
     */
    public static final String BOKU_TRANSACTION_ID = "com.garsafen.mobile.android.transaction-id";
    /**
     * Key for the test msisdn.
     */
    public static final String TEST_MSISDN = "com.garsafen.mobile.android.test-msisdn";
    /**
     * Key for the debug logs flag.
     */
    public static final String DEBUG_LOGS = "com.garsafen.mobile.android.debug-logs";
    @Deprecated
    public static final String DEBUG_TOASTS = "com.garsafen.mobile.android.debug-toasts";
    /**
     * Key for the test country override.
     */
    public static final String TEST_COUNTRY = "com.garsafen.mobile.android.country";
    /**
     * Key for the test network override.
     */
    public static final String TEST_NETWORK = "com.garsafen.mobile.android.test-network";
    /**
     * Key for the offline demo mode flag.
     */
    public static final String OFFLINE_DEMO_MODE = "com.garsafen.mobile.android.offline-demo-mode";
}
