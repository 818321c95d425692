package app.config;

import android.content.Intent;

import app.panel.PanelStyle;
import app.http.ProgressView;

import com.garsafen.mobile.android.HandsetData;

import java.io.Serializable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Transaction Configuration, which defines the requester's configurations that is related to
 * each instance.
 */
public abstract class TransactionRequest implements Serializable {

    // ---------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------
    public TransactionRequest( Intent intent ) {
        // The intent must not be null. A missing string extra leaves its field null.
        this.merchantId    		= intent.getStringExtra("com.garsafen.mobile.android.merchant-id");
        this.apiKey        		= intent.getStringExtra("com.garsafen.mobile.android.api-key");
        this.serviceId     		= intent.getStringExtra("com.garsafen.mobile.android.service-id");
        this.currency      		= intent.getStringExtra("com.garsafen.mobile.android.currency");
        this.testMsisdn     	= intent.getStringExtra("com.garsafen.mobile.android.test-msisdn");
        this.testNetwork    	= intent.getStringExtra("com.garsafen.mobile.android.test-network");
        this.country        	= intent.getStringExtra("com.garsafen.mobile.android.country");
        // Missing boolean extras default to false.
        this.debugLogs      	= intent.getBooleanExtra("com.garsafen.mobile.android.debug-logs", false);
        this.offlineDemoMode 	= intent.getBooleanExtra("com.garsafen.mobile.android.offline-demo-mode", false);

        // Initiate the list of messages waiting on the UI to process.
        this.messages = new CopyOnWriteArrayList<String>();
    }

    // ---------------------------------------------------------------
    // Members
    // ---------------------------------------------------------------
    private String          merchantId;
    private String          apiKey;
    private String          serviceId;
    /**
     * The fields not read from the intent stay null until their setters are called.
     */
    private String          productDescription;
    private String          priceIncSalesTax;
    private String          currency;
    private String          msisdn;
    private String          trxId;
    private String          testNetwork;
    private String          testMsisdn;
    private String          rowRef;
    private String          subMerchantName;
    private String          subMerchantId;
    private String          shortDescription;
    private String 			country;
    private String mcc, mnc, imsi;
    private HandsetData  	handsetData;
    private boolean         debugLogs;
    private boolean         offlineDemoMode;
    private String progressHostname;
    private String pinText;
    private String backgroundColor;
    private String textColor;
    private String spinnerType;

    /**
     * Copy-on-write lets the background task and the UI thread add and iterate without locking.
     * Iterators see a snapshot taken when they were created.
     */
    private CopyOnWriteArrayList<String> messages;

    // ---------------------------------------------------------------
    // Contract
    // ---------------------------------------------------------------

    /**
     * Builds the signed progress url for this transaction.
     */
    public final String buildProgressUrl() {
        // The progress hostname and trxId are only set through setters, so calling this first
        // passes nulls for them.
        return(ProgressView.buildSignedUrl(this.progressHostname, this.trxId, this.merchantId, this.apiKey));
    }

    /**
     * Gets the apiKey.
     * @return The apiKey.
     */
    public final String getApiKey() {
        return (this.apiKey);
    }

    /**
     * Gets the merchantId.
     * @return The merchantId.
     */
    public final String getMerchantId() {
        return (this.merchantId);
    }

    /**
     * Gets the serviceId.
     * @return The serviceId.
     */
    public final String getServiceId() {
        return (this.serviceId);
    }

    /**
     * Gets the price including sales tax.
     * @return The price including sales tax.
     */
    public final String getPriceIncSalesTax() {
        return (this.priceIncSalesTax);
    }

    /**
     * Defines the price including sales tax.
     */
    public final void setPriceIncSalesTax( String priceIncSalesTax) {
        this.priceIncSalesTax = priceIncSalesTax;
    }

    /**
     * Gets the product description.
     * @return The product description.
     */
    public final String getProductDescription() {
        return (this.productDescription);
    }

    /**
     * Defines the product description.
     */
    public final void setProductDescription( String productDescription ) {
        this.productDescription = productDescription;
    }

    /**
     * Gets the currency.
     * @return The currency.
     */
    public final String getCurrency() {
        return (this.currency);
    }

    /**
     * Gets the country.
     * @return The country.
     */
    public final String getCountry() {
        return (this.country);
    }

    /**
     * Defines the country.
     */
    public final void setCountry( String country ) {
        this.country = country;
    }

    /**
     * Gets the network for testing purposes.
     * @return The network.
     */
    public final String getTestNetwork() {
        return (this.testNetwork);
    }

    /**
     * Gets the effective msisdn: the test msisdn when one is defined,
     * otherwise the msisdn.
     * @return The effective msisdn.
     */
    public final String getEffectiveMsisdn() {
        // A test msisdn from the intent always wins, so setMsisdn has no effect on the result
        // while a test msisdn is present.
        if (this.testMsisdn != null) {
            return (this.testMsisdn);
        }
        return (this.msisdn);
    }

    /**
     * Defines the msisdn.
     */
    public final void setMsisdn( String msisdn ) {
        this.msisdn = msisdn;
    }

    /**
     * Gets the trxId.
     * @return The trxId.
     */
    public final String getTrxId() {
        return (this.trxId);
    }

    /**
     * Defines the trxId.
     */
    public final void setTrxId( String trxId ) {
        this.trxId = trxId;
    }

    /**
     * Gets the mcc.
     * @return The mcc.
     */
    public final String getMcc() {
        return (this.mcc);
    }

    /**
     * Defines the mcc.
     */
    public final void setMcc( String mcc ) {
        this.mcc = mcc;
    }

    /**
     * Gets the mnc.
     * @return The mnc.
     */
    public final String getMnc() {
        return (this.mnc);
    }

    /**
     * Defines the mnc.
     */
    public final void setMnc( String mnc ) {
        this.mnc = mnc;
    }

    /**
     * Gets the imsi.
     * @return The imsi.
     */
    public final String getImsi() {
        return (this.imsi);
    }

    /**
     * Defines the imsi.
     */
    public final void setImsi( String imsi ) {
        this.imsi = imsi;
    }

    /**
     * Defines the handset data.
     * @param handsetData The handset data.
     */
    public final void setHandsetData( HandsetData handsetData ) {
        this.handsetData = handsetData;
    }

    /**
     * Gets the handset data.
     * @return The handset data.
     */
    public final HandsetData getHandsetData() {
        return (this.handsetData);
    }

    /**
     * Gets the rowRef.
     * @return The rowRef.
     */
    public final String getRowRef() {
        return (this.rowRef);
    }

    /**
     * Defines the rowRef.
     */
    public final void setRowRef( String rowRef ) {
        this.rowRef = rowRef;
    }

    /**
     * Defines the subMerchantName.
     */
    public final void setSubMerchantName( String subMerchantName ) {
        this.subMerchantName = subMerchantName;
    }

    /**
     * Gets the sub-merchant name.
     * @return The sub-merchant name.
     */
    public final String getSubMerchantName() {
        return (this.subMerchantName);
    }

    /**
     * Gets the sub-merchant Id.
     * @return The sub-merchant Id.
     */
    public final String getSubMerchantId() {
        return (this.subMerchantId);
    }

    /**
     * Defines the sub-merchant Id.
     */
    public final void setSubMerchantId( String subMerchantId ) {
        this.subMerchantId = subMerchantId;
    }

    /**
     * Defines the shortDescription.
     */
    public final void setShortDescription( String shortDescription ) {
        // Limit the short description to 100 characters
        if (shortDescription != null) {
            // Text of 100 characters or more keeps only the first 100. Example: 150 characters
            // become 100, and exactly 100 is unchanged. Lengths count UTF-16 units.
            if (shortDescription.length() >= 100) {
                shortDescription = shortDescription.substring(0,100);
            }
        }
        this.shortDescription = shortDescription;
    }

    /**
     * Gets the short description.
     * @return The short description.
     */
    public final String getShortDescription() {
        return (this.shortDescription);
    }

    /**
     * Gets whether or not to show the debugging logs.
     * @return True or False.
     */
    public final boolean isDebugLogs() {
        return (this.debugLogs);
    }

    /**
     * Gets whether or not to use demo mode.
     * @return True or False.
     */
    public final boolean isOfflineDemoMode() {
        return (this.offlineDemoMode);
    }

    /**
     * Defines the progress hostname.
     */
    public final void setProgressHostname( String progressHostname) {
        this.progressHostname = progressHostname;
    }

    /**
     * Gets the messages while waiting on the UI to process.
     * @return The messages.
     */
    public final CopyOnWriteArrayList<String> getMessages() {
        // The live list is returned, not a copy, so additions are seen by every holder of this
        // request.
        return(this.messages);
    }

    /**
     * Defines the pinText.
     */
    public final void setPinText( String pinText) {
        this.pinText = pinText;
    }

    /**
     * Gets the pin text if any, or null if it doesn't.
     * @return The pin text or null.
     */
    public final String getPinText() {
        return(this.pinText);
    }

    /**
     * Defines the background color.
     */
    public final void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Defines the text color.
     */
    public final void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    /**
     * Defines the spinner type.
     */
    public final void setSpinnerType(String spinnerType) {
        this.spinnerType = spinnerType;
    }

    /**
     * Gets the UI panel style.
     * @return The style.
     */
    public final PanelStyle getStyle() {
        // A new style is built on each call from the current values. Any value not yet set is
        // passed as null.
        return (new PanelStyle(this.backgroundColor, this.textColor, this.spinnerType));
    }
}
