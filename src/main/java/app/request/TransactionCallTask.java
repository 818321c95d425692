package app.request;

import android.os.Handler;

import app.http.HttpHandler;
import logging.Logger;
import app.purchase.PurchaseInfo;

import app.config.TransactionRequest;

/**
 * Asynchronous task that fetches the transaction response from the supplied
 * url and notifies the payment panel of the result.
 */
public final class TransactionCallTask extends ResponseParsingTask {

	// ---------------------------------------------------------------
	// Members
	// ---------------------------------------------------------------
	private TransactionRequest transactionConfig;

	// ---------------------------------------------------------------
	// Constructor
	// ---------------------------------------------------------------
	/**
	 * Assigns the HttpHandler, which will assist with fetching the
	 * response from the remote web server.
	 * @param http               The Http handler to connect to the web.
	 * @param transactionConfig  The transaction receiving the trxId.
	 * @param handler            The handler for the payment panel.
	 */
	public TransactionCallTask(HttpHandler http, TransactionRequest transactionConfig, Handler handler) {
		super(http, handler);
		this.transactionConfig = transactionConfig;
	}

	@Override
	/**
	 * Stores the trxId and notifies the payment panel of the response.
	 * @param response The parsed response, or null.
	 */
	protected final void onResponse( PurchaseInfo response ) {
		// An error occurred ,somewhere
		if (response == null) {
			// A null response sends 301 without an object. The handler must not be null here,
			// because it is not checked.
			this.paymentPanelHandler.obtainMessage(301).sendToTarget();
		}

		// Success
		else {
			String message = response.toString();
			Logger.info("Acme HTTP Call", message);

			// The trxId is stored before the error check, so error responses also update the
			// request and the progress url.
			this.transactionConfig.setTrxId(response.getTrxId());

			// Error response
			if (response.getResultCode() != 0) {
				// Any nonzero error code sends 306 with the response. The timeout timer also sends
				// 306, but with no object, so receivers of 306 must allow a null obj.
				this.paymentPanelHandler.obtainMessage(306, response).sendToTarget();
			}

			// Success
			else {
				// Error code 0 sends 102 with the response.
				this.paymentPanelHandler.obtainMessage(102, response).sendToTarget();
			}

		}
	}
}
