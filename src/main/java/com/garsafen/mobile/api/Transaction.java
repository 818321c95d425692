/*
 * Holds the intent-extra key strings a caller uses to describe a purchase: merchant and service
 * ids, product description, currency, and optional sub-merchant and tax fields. It also holds test
 * overrides and the keys for a finished transaction's result. It defines no instance state or
 * behaviour; only the constants are used.
 */
package com.garsafen.mobile.api;

/**
 * The keys shared with Common have identical string values, so extras written with one class's
 * constants are read correctly with the other's.
 */
public class Transaction {

    private static final long serialVersionUID = 1L;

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
     * Key for the description of the product to be purchased.
     */
    public static final String PRODUCT_DESCRIPTION = "com.garsafen.mobile.android.product-description";
    /**
     * Key for the currency.
     */
    public static final String CURRENCY = "com.garsafen.mobile.android.currency";
    /**
     * Key for an optional param.
     */
    public static final String PARAM = "com.garsafen.mobile.android.param";
    /**
     * Key for the optional sub-merchant name.
     */
    public static final String SUB_MERCHANT_NAME = "com.garsafen.mobile.android.sub-merchant-name";
    /**
     * Key for the optional sub-merchant id.
     */
    public static final String SUB_MERCHANT_ID = "com.garsafen.mobile.android.sub-merchant-id";
    /**
     * Key for the optional flag telling if the price includes sales-tax.
     */
    public static final String PRICE_INC_SALES_TAX = "com.garsafen.mobile.android.price-inc-salestax";
    /**
     * Key for an optional reference string for merchant tracing.
     */
    public static final String ROW_REF = "com.garsafen.mobile.android.row-ref";
    /**
     * Key for the test msisdn.
     */
    public static final String TEST_MSISDN = "com.garsafen.mobile.android.test-msisdn";
    /**
     * Key for the debug logs flag.
     */
    public static final String DEBUG_LOGS = "com.garsafen.mobile.android.debug-logs";
    /**
     * Has the same value as Common.DEBUG_TOASTS, which is deprecated as well.
     */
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

    /**
     * Same value as the deprecated Common.MESSAGE. Finished transactions carry their message under
     * RESULT_MESSAGE, which is the key BokuLocalCallbackService reads.
     */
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
}
