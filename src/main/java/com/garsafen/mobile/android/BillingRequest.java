/*
 * Builds a signed billing "prepare" request URL from the transaction details carried by the Intent
 * that started the payment flow. The constructor wraps that Intent in an IntentData, which is then
 * the only source of data for prepareRequest. prepareRequest gathers the request fields into a
 * parameter map, adding optional fields only when present. It then hands the URL, the map and the
 * request's API key to MessageDispatcher.signRequestUrl and returns the result.
 */
package com.garsafen.mobile.android;

import android.content.Intent;

import app.config.EnvConfig;
import app.config.IntentData;
import app.config.TransactionRequest;
import app.request2.MessageDispatcher;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class BillingRequest {

	/**
	 * Assigned only in the constructor, so every value and the API key that prepareRequest uses
	 * come from the calling Intent.
	 */
	private TransactionRequest transactionRequest;
	
	public final TransactionRequest getTransactionRequest()
	{
		return transactionRequest;
	}
	
	public final String prepareRequest()
	{
		// The endpoint is the environment's prepare URL with "/billing/request" appended.
		String prepareUrl = EnvConfig.getInstance().getPrepareUrl() + "/billing/request";
		Map<String, String> sigParams = new HashMap<>();
		sigParams.put("action", "prepare");
		// These required fields are put unconditionally, so a null from a getter is stored as a
		// null map value rather than being left out.
		sigParams.put("merchant-id", transactionRequest.getMerchantId());
		sigParams.put("service-id", transactionRequest.getServiceId());
		sigParams.put("currency", transactionRequest.getCurrency());
		sigParams.put("country", transactionRequest.getCountry());
		// Optional fields are added only when non-null, so an absent value drops its key from the
		// signed parameters entirely.
		if (transactionRequest.getPriceIncSalesTax() != null) {
			sigParams.put("price-inc-salestax", transactionRequest.getPriceIncSalesTax());
		}
		if (transactionRequest.getRowRef() != null) {
			sigParams.put("row-ref", transactionRequest.getRowRef());
		}
		sigParams.put("mcc", transactionRequest.getMcc());
		sigParams.put("mnc", transactionRequest.getMnc());
		sigParams.put("imsi", transactionRequest.getImsi());
		sigParams.put("msisdn", transactionRequest.getEffectiveMsisdn());
		sigParams.put("purchase-type", "api");
		// Sends the default locale in its toString form, e.g. "en_US".
		sigParams.put("handset-locale", Locale.getDefault().toString());
		if (transactionRequest.getProductDescription() != null) {
			sigParams.put("desc", transactionRequest.getProductDescription());
		}
		if (transactionRequest.getShortDescription() != null) {
			// The short description goes out under the key "param", not "desc".
			sigParams.put("param", transactionRequest.getShortDescription());
		}
		if (transactionRequest.getSubMerchantName() != null) {
			sigParams.put("sub-merchant-name", transactionRequest.getSubMerchantName());
		}
		if (transactionRequest.getSubMerchantId() != null) {
			sigParams.put("sub-merchant-id", transactionRequest.getSubMerchantId());
		}
		if (transactionRequest.getTestNetwork() != null) {
		    sigParams.put("network", transactionRequest.getTestNetwork());
		}
		if (transactionRequest.getHandsetData() != null) {
		    // Handset details travel as a single JSON string parameter.
		    sigParams.put("handset-data", transactionRequest.getHandsetData().toJsonString());
		}
		return MessageDispatcher.signRequestUrl(prepareUrl, sigParams, transactionRequest.getApiKey());
	}
	
	public BillingRequest(Intent callingIntent)
	{	
		//Reads the transaction details from the calling intent.
		transactionRequest = new IntentData(callingIntent);
	}
}
