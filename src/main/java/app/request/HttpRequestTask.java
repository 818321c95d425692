package app.request;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import app.http.HttpHandler;
import app.result.HttpResult;

/**
 * Asynchronous task that pulls the response from the supplied
 * url (performing any defined GET parameters).
 */
public abstract class HttpRequestTask extends AsyncTask<String, HttpResult, HttpResult> {

	protected Handler paymentPanelHandler;
    private HttpHandler http;

    /**
     * Assigns the HttpHandler, which will assist with fetching the
     * response from the remote web server.
     * @param http The Http handler to connect to the web.
     * @param messageHandler The message handler to communicate to the UI.
     */
    protected HttpRequestTask( HttpHandler http, Handler messageHandler) {
        this.http = http;
        this.paymentPanelHandler = messageHandler;
    }

    /**
     * This runs on the worker thread. Only the first element of params is fetched.
     */
    @Override
    protected HttpResult doInBackground(String... params) {
        return fetchResponse(params);
    }

    /**
     * Defines the response action.
     *
     * @param result A result object, or null when no response was fetched.
     */
    @Override
    protected abstract void onPostExecute(HttpResult result);

    /**
     * Gets the response from the web server for the first url parameter.
     * @param params The url parameter of the remote web server.
     * @return The response, or null.
     */
    private HttpResult fetchResponse( String ... params ) {
        HttpResult response = null;
        try {

            // Null or empty params, or a null first url, return null without making a request.
            if (params != null && params.length > 0 && params[0] != null) {
            	response = this.http.fetchResponse(params[0]);

            	// Check if the response is secure.
            	if (response != null && !response.isSecure()) {
            		// An insecure response is logged and still returned.
            		Log.w("Acme HTTP Call", "Insecure Response: " + params[0]);
            	}
            }
        }
        catch (Exception e) {
        	Log.e("Acme HTTP Call", "Uncaught Exception", e);
        	if (this.paymentPanelHandler != null) {
        		// The message is queued to the handler's own thread. Returning null then makes
        		// onPostExecute run with null as well, so TransactionCallTask sends 301 after this
        		// 307.
        		this.paymentPanelHandler.obtainMessage(307).sendToTarget();
        		return null;
        	}
        }
        return (response);
    }
}
