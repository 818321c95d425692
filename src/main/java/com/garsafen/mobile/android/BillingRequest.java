package com.garsafen.mobile.android;

import android.content.Intent;

import app.config.EnvConfig;
import app.config.IntentData;
import app.config.TransactionRequest;
import app.request2.MessageDispatcher;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Wraps the transaction details from the calling intent and turns them into the prepare URL.
 */
public final class BillingRequest {

	private TransactionRequest billingRequest;
	
	public final TransactionRequest getBillingRequest()
	{
		return billingRequest;
	}
	
	/**
	 * Builds the URL from EnvConfig's prepare URL plus "/billing/request". It is passed to
	 * signRequestUrl with the request parameters and the API key.
	 */
	public final String prepareRequest()
	{
		String prepareUrl = EnvConfig.getInstance().getPrepareUrl() + "/billing/request";
		// Optional fields are put only when non-null. The other keys are put even if their getter
		// returns null, which HashMap accepts.
		Map<String, String> sigParams = new HashMap<>();
		sigParams.put("action", "prepare");
		sigParams.put("merchant-id", billingRequest.getMerchantId());
		sigParams.put("service-id", billingRequest.getServiceId());
		sigParams.put("currency", billingRequest.getCurrency());
		sigParams.put("country", billingRequest.getCountry());
		if (billingRequest.getPriceIncSalesTax() != null) {
			sigParams.put("price-inc-salestax", billingRequest.getPriceIncSalesTax());
		}
		if (billingRequest.getRowRef() != null) {
			sigParams.put("row-ref", billingRequest.getRowRef());
		}
		sigParams.put("mcc", billingRequest.getMcc());
		sigParams.put("mnc", billingRequest.getMnc());
		sigParams.put("imsi", billingRequest.getImsi());
		sigParams.put("msisdn", billingRequest.getEffectiveMsisdn());
		sigParams.put("purchase-type", "api");
		// Uses the Locale.toString form, e.g. "en_US" for English in the United States.
		sigParams.put("handset-locale", Locale.getDefault().toString());
		if (billingRequest.getProductDescription() != null) {
			sigParams.put("desc", billingRequest.getProductDescription());
		}
		if (billingRequest.getShortDescription() != null) {
			sigParams.put("param", billingRequest.getShortDescription());
		}
		if (billingRequest.getSubMerchantName() != null) {
			sigParams.put("sub-merchant-name", billingRequest.getSubMerchantName());
		}
		if (billingRequest.getSubMerchantId() != null) {
			sigParams.put("sub-merchant-id", billingRequest.getSubMerchantId());
		}
		if (billingRequest.getTestNetwork() != null) {
		    sigParams.put("network", billingRequest.getTestNetwork());
		}
		// The handset data goes in as one JSON string under a single key.
		if (billingRequest.getHandsetData() != null) {
		    sigParams.put("handset-data", billingRequest.getHandsetData().toJsonString());
		}
		return MessageDispatcher.signRequestUrl(prepareUrl, sigParams, billingRequest.getApiKey());
	}
	
	public BillingRequest(Intent callingIntent)
	{	
		//Reads the transaction details from the calling intent.
		billingRequest = new IntentData(callingIntent);
	}
}
