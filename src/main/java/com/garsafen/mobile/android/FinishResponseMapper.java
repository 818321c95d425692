package com.garsafen.mobile.android;

import app.response.Response;

import com.garsafen.mobile.android.ui.FinishCondition;

import logging.Logger;

/**
 * This class is responsible for mapping a FinishCondition on to a Response.
 * 
 */
public final class FinishResponseMapper {

	private Response activityResponse;
	
	/**
	 * Creates a new instance of the class.
	 * @param activityResponse The transaction response returned for a transaction termination
	 * or an unknown finish condition.
	 */
	public FinishResponseMapper(Response activityResponse) {
		this.activityResponse = activityResponse;
	}
	
	/**
	 * Maps the specified FinishCondition to a Response.
	 * @param condition A FinishCondition that indicates a reason for completing the payment flow.
	 * @return A Response containing a result code and result message. 
	 */
	public final Response resolveResponse(FinishCondition condition) {

		// This new Response is returned only for the two user-termination cases. Other cases
		// return the constructor's instance itself.
		Response r = new Response();
		
		// A null condition makes the switch throw NullPointerException.
		switch (condition)
		{
			case TRANSACTION_TERMINATION:
			
				//Pass on the response of the transaction unchanged.
				r = activityResponse;
				break;
				
			// Codes 302 and 301 are the same as those in TerminationResponses.
			case USER_TERMINATION_PRE_OPTIN:
				//The user left the payment flow before opting in.
				r.setResultCode(302);
				r.setResultMsg("user terminated before opting in");
				break;
				
			case USER_TERMINATION_POST_OPTIN:
				//The user left the payment flow after opting in.
				r.setResultCode(301);
				r.setResultMsg("user terminated after opting in");
				break;
			
			default:
			
				Logger.debug("Back Handler", "Unknown Finish Condition - " + condition);
				//We don't know whether the user has opted in or not.
				r = activityResponse;
				break;
		}
		
		return r;
	}

}
