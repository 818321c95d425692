/*
 * Supplies canned failure responses for the payment flow. Each one is a single shared Response
 * built once in the static initializer with a fixed result code and message. Each getter attaches
 * a localized set of dialog messages to its shared instance and returns that same object, so every
 * caller receives and alters one shared Response. When no Localization is given, the getters that
 * accept one fall back to the device's default locale.
 */
package com.garsafen.mobile.android;

import app.config.Localization;
import app.panel.ClientMessage;
import app.response.Response;

import java.util.Locale;
import java.util.Map;

public final class TerminationResponses {

	/**
	 * Shared across all callers; the getter returns this same instance each time, so changes made
	 * through one call are visible to later ones.
	 */
	private static final Response preOptInTerminationResponse;
	
	private static final Response postOptInTerminationResponse;
	
	private static final Response networkErrorResponse;
	
	private static final Response simErrorResponse;
	
	private static final Response invalidSignatureResponse;
	
	private static final Response internalErrorResponse;
	
	private static final Response smsErrorResponse;
	
	static {
		
		preOptInTerminationResponse = new Response();
		// Codes 302 and 301 match the pre- and post-opt-in codes that FinishResponseMapper sets,
		// though the message wording differs slightly.
		preOptInTerminationResponse.setResultCode(302);
		preOptInTerminationResponse.setResultMsg("user terminated before opt in");
		
		postOptInTerminationResponse = new Response();
		postOptInTerminationResponse.setResultCode(301);
		postOptInTerminationResponse.setResultMsg("user terminated after opt in");
		
		networkErrorResponse = new Response();
		networkErrorResponse.setResultCode(303);
		networkErrorResponse.setResultMsg("User received a network error at some point during the transaction");
		
		simErrorResponse = new Response();
		simErrorResponse.setResultCode(304);
		simErrorResponse.setResultMsg("There was a problem reading the SIM card on the device.");
		
		invalidSignatureResponse = new Response();
		// 28 and 35 sit outside the 301–305 range used by the other termination responses.
		invalidSignatureResponse.setResultCode(28);
		invalidSignatureResponse.setResultMsg("invalid signature");
		
		internalErrorResponse = new Response();
		internalErrorResponse.setResultCode(35);
		internalErrorResponse.setResultMsg("internal error");
		
		smsErrorResponse = new Response();
		smsErrorResponse.setResultCode(305);
		smsErrorResponse.setResultMsg("There was a problem sending an SMS message");
	}
	
	public static Response getNetworkErrorResponse(Localization localization)
	{
		Map<String, ClientMessage> networkErrorMessages;
		// A null localization is replaced by one built from Locale.getDefault(), so a dialog
		// message set is always attached.
		if (localization == null) {
            Localization localeFromSystem = new Localization(Locale.getDefault());
            networkErrorMessages = localeFromSystem.getNetworkErrorDialog();
        }
        else {
        	networkErrorMessages = localization.getNetworkErrorDialog();
        }
    	// Messages are put onto the shared static instance, so the returned Response carries the
    	// dialog of the most recent call.
    	networkErrorResponse.putMessages(networkErrorMessages);
    	return networkErrorResponse;
	}
	
	public static Response getSimErrorResponse(Localization localization)
	{
		Map<String, ClientMessage> simErrorMessages;
		if (localization == null) {
            Localization localeFromSystem = new Localization(Locale.getDefault());
            simErrorMessages = localeFromSystem.getSimErrorDialog();
        }
        else {
        	simErrorMessages = localization.getSimErrorDialog();
        }
    	simErrorResponse.putMessages(simErrorMessages);
    	return simErrorResponse;
	}
	
	public static Response getInternalErrorResponse(Localization localization)
	{
		Map<String, ClientMessage> internalErrorMessages;
		if (localization == null) {
            Localization localeFromSystem = new Localization(Locale.getDefault());
            // The internal error has no dedicated dialog and uses the general error dialog.
            internalErrorMessages = localeFromSystem.getGeneralErrorDialog();
        }
        else {
        	internalErrorMessages = localization.getGeneralErrorDialog();
        }
    	internalErrorResponse.putMessages(internalErrorMessages);
    	return internalErrorResponse;
	}
	
	/**
	 * The localization argument is ignored; messages always come from the system locale's general
	 * error dialog.
	 */
	public static Response getInvalidSignatureResponse(Localization localization)
	{
		//Always uses the general error messages of the system locale.
    	Localization localeFromSystem = new Localization(Locale.getDefault());
		Map<String, ClientMessage> messages;
        messages = localeFromSystem.getGeneralErrorDialog();
		invalidSignatureResponse.putMessages(messages);
		return invalidSignatureResponse;
	}
	
	public static Response getSmsErrorResponse(Localization localization)
	{
		Map<String, ClientMessage> smsErrorMessages;
		if (localization == null) {
            Localization localeFromSystem = new Localization(Locale.getDefault());
            smsErrorMessages = localeFromSystem.getSmsErrorDialog();
        }
        else {
        	smsErrorMessages = localization.getSmsErrorDialog();
        }
    	smsErrorResponse.putMessages(smsErrorMessages);
    	return smsErrorResponse;
	}
}
