package app.request;

import android.os.Handler;
import android.util.Log;
import android.util.Xml;

import app.http.HttpHandler;
import app.purchase.PurchaseInfo;
import app.purchase.PurchaseParser;
import app.result.HttpResult;

import java.io.InputStream;

/**
 * Asynchronous task that fetches the response from the supplied
 * url and parses the XML payload.
 */
public abstract class ResponseParsingTask extends HttpRequestTask {

	/**
	 * Assigns the HttpHandler, which will assist with fetching the
	 * response from the remote web server.
	 * @param http         The Http handler to connect to the web.
	 * @param activityHandler The handler for the activity.
	 */
	public ResponseParsingTask(HttpHandler http, Handler activityHandler) {
		super(http, activityHandler);
	}

	@Override
    /**
     * Parse the server response, which will result in a XML payload, and
     * pass the parsed response on.
     *
     * @param result A result object, which contains an input stream.
     */
	protected final void onPostExecute(HttpResult result) {
        // This runs on the UI thread after the background fetch.
        try {
            PurchaseInfo info = null;
            // A null result, meaning no url or a failed fetch, skips parsing and passes null to
            // onResponse.
            if (result != null) {
                InputStream stream = result.getStream();
                PurchaseParser xmlHandler = new PurchaseParser();

                // Execute the parsing of the document
                Xml.parse(stream, Xml.Encoding.UTF_8, xmlHandler);
                // The parsed information is taken from the parser only after Xml.parse has
                // consumed the whole stream.
                info = xmlHandler.getPurchaseInfo();

                // Warn when the response was not secure
                if (!result.isSecure()) {
                	// An insecure response is only logged and is still passed on.
                	Log.w("Acme HTTP Call", "Verify Response was Insecure");
                }
            }
            // onResponse runs inside the try, so an exception thrown by a subclass is also logged
            // and reported as 307.
            onResponse(info);
        }
        catch (Exception e) {
        	Log.e("Acme HTTP Call", "Uncaught Exception", e);
        	// With no handler set, the failure is only logged.
        	if (this.paymentPanelHandler != null) {
        		this.paymentPanelHandler.obtainMessage(307).sendToTarget();
        	}
        }
}

    /**
     * Define the post exceution response.
     * @param response The purchaseinfo parsed response, or null, if the
     * request wasn't successful.
     */
    protected abstract void onResponse(PurchaseInfo response);
}
