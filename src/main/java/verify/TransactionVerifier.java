package verify;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.client.ClientConfig;
import app.config.TransactionRequest;
import app.http.HttpHandler;
import app.purchase.PurchaseInfo;
import app.response.Response;
import com.garsafen.mobile.android.PaymentPanelActivity;
import com.garsafen.mobile.api.ClientState;
import logging.Logger;

import java.lang.ref.WeakReference;

public final class TransactionVerifier implements Runnable {
	private WeakReference<PaymentPanelActivity> activity;
	private Handler handler;
	private HttpHandler http;
	private TransactionRequest transaction;
	private PurchaseInfo prepareResponse;

    public TransactionVerifier(PaymentPanelActivity activity, Handler handler, HttpHandler http, TransactionRequest trx, PurchaseInfo response) {
        this.activity = new WeakReference<PaymentPanelActivity>(activity);
        this.handler = handler;
        this.http = http;
        this.transaction = trx;
        this.prepareResponse = response;
    }

    @Override
	public void run() {
		try {
		    // Both values arrive as strings, and the interval is in seconds. A null or non-numeric
		    // value throws here and ends with 307.
		    Integer errorCount = Integer.parseInt(prepareResponse.getVerifyErrorCount());
		    // Convert Seconds to milliseconds
		    Integer delay = Integer.parseInt(prepareResponse.getVerifyRetryInterval())*1000;
			
			if (activity.get() == null) {
				return;
			}			
		
			if (handler == null || transaction == null || http == null || prepareResponse == null) {
				return;
			}

		    // Fetch the progress URL periodically while the transaction is not started or in progress
		    ClientConfig clientConfig = null;
		    long startTime = System.currentTimeMillis();
		    // Polling continues until a config arrives whose state is neither NOTSTARTED nor
		    // INPROGRESS. The message for that final state is posted before the loop exits.
		    while (clientConfig == null
		    		|| ClientState.NOTSTARTED.equals(clientConfig.getState())
		    		|| ClientState.INPROGRESS.equals(clientConfig.getState()))
		    {
		 		String url = transaction.buildProgressUrl();
		 		Logger.info("Verify Transaction", "url: " + url);
		 		long timePassed = System.currentTimeMillis() - startTime;
		 		Logger.debug("Verify Transaction", "Time Passed: "+timePassed);
		 		Response response = http.fetchClientConfig(url);
		 		// Back off by one second per poll up to the cap
		 		delay = delay <= 7000 ? delay + 1000 : delay;
			    if (response == null) {
			        // The logged count is the value before the decrement. With errorCount 3, the
			        // third null response posts 301. Only null responses count toward this,
			        // whether or not they are consecutive.
			        Logger.debug("Verify Transaction", "Network Error while verifying transaction - will retry " + (errorCount--) + " more times");
			        if (errorCount <= 0) {
			            handler.obtainMessage(301).sendToTarget();
			            return;
			        }
			    }
			    else if (!(response instanceof ClientConfig)) {
			    	handler.obtainMessage(306).sendToTarget();
			    	return;
			    }
			    else {
		            clientConfig = (ClientConfig)response;
		            Message message;
		            if (clientConfig.getState() == null) {
		                message = handler.obtainMessage(306, clientConfig);
		            }
		            else {
			            switch (clientConfig.getState()) {
			                case SUCCESS:
			                    message = handler.obtainMessage(111, clientConfig);
			                    break;
		
			                case INPROGRESS:
			                case NOTSTARTED:
			                    message = handler.obtainMessage(110, clientConfig);
			                    break;
		
			                default:
			                    message = handler.obtainMessage(306, clientConfig);
			                    break;
			            }
		            }
		            message.sendToTarget();
			        // The server's delay replaces the backoff value and is used as-is for the
			        // sleep.
			        if (clientConfig.getPollInterval() != null) {
			        	delay = clientConfig.getPollInterval();
			        }
			    }
		        try {
		        	Thread.sleep(delay);
		        }
		        catch (InterruptedException e) {
		        	Logger.info("Verify Transaction", "Transaction verification interrupted - exiting");
		        	return;
		        }
		    }
		}
		catch (Exception e) {
		    Log.e("Verify Transaction", "Uncaught Exception", e);
		    if (handler != null) {
		    	handler.obtainMessage(307).sendToTarget();
		    }			
		}
    }
}
