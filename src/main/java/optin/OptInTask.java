package optin;

import android.os.Handler;
import android.util.Log;

import com.garsafen.mobile.android.PaymentPanelActivity;

import app.purchase.ClientAction;
import app.config.TransactionRequest;
import app.http.HttpHandler;
import app.purchase.PurchaseInfo;
import app.request2.MessageDispatcher;
import app.response.Response;
import app.sms.SmsScheduler;
import logging.Logger;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

/**
 * Thread : OptInTask
 *
 * Executes the client actions of a prepared transaction: HTTP calls, sending MO SMS,
 * waiting for MT messages, and signalling the activity when user input is needed.
 */
public final class OptInTask implements Runnable {
	private WeakReference<PaymentPanelActivity> activity;
	private PurchaseInfo response;
	private Handler handler;
	private SmsScheduler smsScheduler;
	private int retryDelay;
	private Semaphore mtSemaphore;
	private Semaphore inputSemaphore;
	private HttpHandler http;
	private TransactionRequest transaction;
	private Map<String,String> inputs;
	
	public OptInTask(PaymentPanelActivity activity, PurchaseInfo response, Handler handler, SmsScheduler smsScheduler,
			String retryDelay, Semaphore mtSemaphore, Semaphore inputSemaphore, HttpHandler http,
			TransactionRequest transaction, Map<String,String> inputs) {
		this.activity = new WeakReference<PaymentPanelActivity>(activity);
		this.response = response;
		this.handler = handler;
		this.smsScheduler = smsScheduler;
		// A null delay falls back to 1000 ms below. A non-numeric string throws
		// NumberFormatException from the constructor.
		if (retryDelay != null) {
			this.retryDelay = Integer.parseInt(retryDelay);
		}
		this.mtSemaphore = mtSemaphore;
		this.inputSemaphore = inputSemaphore;
		this.http = http;
		this.transaction = transaction;
		this.inputs = inputs;
		int defaultRetryDelay = 1000;
		if (retryDelay == null) {
			this.retryDelay = defaultRetryDelay;
		}
	}

    @Override
	public void run() {
		boolean ranToCompletion = true;
		try {
			for (ClientAction action : response.getClientActions()) {
				// The task ends silently, with no message posted, once the activity has been
				// collected or there is no handler.
				if (activity.get() == null || handler == null) {
					return;
				}
				
				String clientActionType = action.getType();
				
				if(clientActionType.equalsIgnoreCase("START_PROGRESS_CHECK")) {
					Logger.debug("Acme Opt In", "Start Progress Check");
					handler.obtainMessage(109).sendToTarget();
				}
				else if(clientActionType.equalsIgnoreCase("WAIT_FOR_MT")) {
					ranToCompletion = waitForMt();
				}
				else if(clientActionType.equalsIgnoreCase("WAIT_FOR_MT_PIN")) 
				{
					ranToCompletion = waitForMtPin(action);						
				}
				else if(clientActionType.equalsIgnoreCase("HTTP")) {
					ranToCompletion = runHttpStep(http, action);
				}
				else if(clientActionType.equalsIgnoreCase("SEND_MO")) {
					ranToCompletion = sendMo(action);				
				}
				else if(clientActionType.equalsIgnoreCase("SEND_PIN")) 
				{
					Logger.debug("Acme Opt In", "Send PIN Step");
					String pinText = transaction.getPinText();
					// The PIN text is set by an earlier WAIT_FOR_MT_PIN step. Without it the step
					// is skipped and the loop continues.
					if (pinText == null) {
						Logger.debug("Acme Opt In", "No Pin Text Exists");
						continue;
					}

					String[] pieces = action.getTarget().split("\\?");
					String url = pieces[0];
					Map<String,String> query = Collections.emptyMap(); 
					if (pieces.length > 1)
						query = http.parseQuery(pieces[1]);
					
					// Every query value containing the placeholder gets the captured PIN text.
					// With no "?" in the target the map is empty and nothing is substituted.
					for (Map.Entry<String, String> entry : query.entrySet()) {
						if (entry.getValue() != null && entry.getValue().contains("${MT_PIN_TEXT}"))
							entry.setValue(entry.getValue().replace("${MT_PIN_TEXT}", pinText));
					}
					ranToCompletion = runHttpStep(http, url, query);
				}
				else if(clientActionType.toUpperCase().startsWith("INPUT")) {
					ranToCompletion = waitForInput(action);
				}                    

				// Any step that returns false stops the remaining actions. HTTP failures have
				// already posted their own message by then.
				if (!ranToCompletion) {
					Logger.debug("Acme Opt In", "Interrupted waiting for Opt In");
					return;
				}
			}
		} 
		catch (Exception e) {
			// Any exception, such as an invalid PIN pattern or a bad query, ends the task and
			// posts 307.
			Log.e("Acme Opt In", "Acme Caught Exception", e);
			if (handler != null) {
				handler.obtainMessage(307).sendToTarget();
			}
		}
	}

    private boolean waitForMt() {
	    Logger.debug("Acme Opt In", "Waiting for MT Step");
	    try {
		    mtSemaphore.acquire();
			return true;
	    }
	    catch (InterruptedException e) {
		    Logger.debug("Acme Opt In", "Interrupted waiting for MT");
		    return false;
	    }
    }

    private boolean waitForMtPin(ClientAction action) {
	    boolean ranToCompletion;
	    Logger.debug("Acme Opt In", "Waiting for MT PIN Step");
	    try {
		    mtSemaphore.acquire();
		    // The action content is a regex that must match a whole message. The last matching
		    // message wins; if none matches, null is stored as the PIN text.
		    Pattern pattern = Pattern.compile(action.getContent());
		    String pinText = null;
		    for (String message : transaction.getMessages()) {
			    if (pattern.matcher(message).matches())
				    pinText = message;
		    }
		    if (pinText == null)
			    Logger.debug("Acme Opt In", "Could not find PIN message, exiting");
		    transaction.setPinText(pinText);
		    ranToCompletion = true;
	    }
	    catch (InterruptedException e) {
		    return false;
	    }
	    return ranToCompletion;
    }

    private boolean waitForInput(ClientAction action) {
	    Logger.debug("Acme Opt In", "Waiting for Input Step");
	    // Message 114 carries the action so the activity can ask the user. The thread then blocks
	    // until inputSemaphore is released.
	    handler.obtainMessage(114, action).sendToTarget();
	    try {
		    inputSemaphore.acquire();
			return true;
	    }
	    catch (InterruptedException e) {
		    Logger.debug("Acme Opt In", "Interrupted waiting for Input from User");
		    return false;
	    }
    }

    private boolean sendMo(ClientAction action) {
	    Logger.debug("Acme Opt In", "Send MO Step");
	    Logger.debug("Acme Opt In", "Embedded API [before]: " + action.getContent());
	    this.substituteParams(action);
	    Logger.debug("Acme Opt In", "Embedded API [after]: " + action.getContent());
	    smsScheduler.scheduleSms(action.getTarget(), transaction.getEffectiveMsisdn(), action.getContent());
	    try {
		    // After the SMS is scheduled, the thread pauses for retryDelay ms before the next
		    // action.
		    Thread.sleep(retryDelay);
			return true;
	    }
	    catch (InterruptedException e) {
			return false;
	    }
    }

    /**
     * Replaces ${key} placeholders from the user's inputs in the action's content and target.
     */
    private void substituteParams(ClientAction action) {
		if (action == null) {
			return;
		}
		String actionContent = action.getContent();
		String actionTarget = action.getTarget();
		for (Map.Entry<String, String> param : inputs.entrySet()) {
			// Input keys are trimmed and wrapped as ${key}. The presence check ignores case, but
			// the replacement below only covers some casings.
			String key = "${" + (param.getKey().trim()) + '}';
			if (actionContent != null && actionContent.toLowerCase().contains(key.toLowerCase())) {
				action.setContent(actionContent.replace(key, param.getValue()));
				action.setContent(replaceIgnoreCase(action.getContent(), key, param.getValue()));
				actionContent = action.getContent();
			}
			if (actionTarget != null && actionTarget.toLowerCase().contains(key.toLowerCase())) {
				action.setTarget(actionTarget.replace(key, param.getValue()));
				action.setTarget(replaceIgnoreCase(action.getTarget(), key, param.getValue()));
				actionTarget = action.getTarget();
			}
		}
	}
	
	private static String replaceIgnoreCase(String value, String target, String replacement) {
		// Only the all-lower and all-upper forms are replaced. For example, ${pin} and ${PIN} are
		// replaced but ${Pin} is not.
		return value.replace(target.toLowerCase(),replacement).replace(target.toUpperCase(), replacement);
	}

    /**
     * Runs a single HTTP step: splits the action's target into URL and query and fetches it.
     */
    private boolean runHttpStep(HttpHandler http, ClientAction action) {
        Logger.debug("Acme Opt In", "Http Call Step");

        String[] pieces = action.getTarget().split("\\?");
        String url = pieces[0];
        // With no "?" in the target, the query stays null and is passed to the signer that way.
        Map<String,String> query = null; 
	    if (pieces.length > 1)
	        query = http.parseQuery(pieces[1]);
	    
	    return this.runHttpStep(http, url, query);
    }
    
    private boolean runHttpStep(HttpHandler http, String url, Map<String,String> query) {
		url = MessageDispatcher.signRequestUrl(url, query, transaction.getApiKey());

		Response result = null;

	    // Null results are retried 4 s apart. Once the retries run out, the step posts 301 and
	    // fails.
	    int retriesLeft = 3;
	    while (result == null) {
			result = http.fetchRecord(url);
			if (result == null && retriesLeft-- <= 0) {
				handler.obtainMessage(301).sendToTarget();
				return false;
			}

			if (result == null) {
			    try {
					Thread.sleep(4000);
			    }
			    catch (InterruptedException e) {
				    return false;
			    }
		    }
	    }

		// A fetched response with a non-zero result code posts 306 with that response and fails
		// the step.
		if (result != null && result.getResultCode() != 0) {
			handler.obtainMessage(306, result).sendToTarget();
			return false;
		}
		
	    return true;
    }
}
