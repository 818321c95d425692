/*
 * Sends a fake incoming message in the background. It builds a GET query to the configured dummy
 * endpoint from the first SmsMessageData argument and the owning sender's network, then fetches it
 * and ignores the response.
 */
package app.sms;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import app.config.EnvConfig;

import app.http.HttpHandler;

final class DummySendTask extends AsyncTask<SmsMessageData, Void, Void> {
    private DummySmsSender sender;
    
    DummySendTask(DummySmsSender sender) {
        super();
        this.sender = sender;
    }
    @Override
    protected Void doInBackground(SmsMessageData... params) {
        Log.i("Dummy", "Send Dummy MO: " +params[0]);
        // Only params[0] is read. The addresses and the message text are URL-encoded, the network
        // value is appended as is, and sessionId, command and tariff are sent empty.
        String query = EnvConfig.getInstance().getDummyMoUrl() + "/mo/test?" +
                "submit=true" +
                "&oa=" + Uri.encode(params[0].getOriginatingAddress()) +
                "&da=" + Uri.encode(params[0].getDestinationAddress()) +
                "&sessionId=" + "" +
                "&command=" + "" +
                "&tariff=" + "" +
                "&network=" + this.sender.dummyNetwork +
                "&msg=" + Uri.encode(params[0].getMessage());
        
        HttpHandler httpHandler = new HttpHandler();
        httpHandler.fetchResponse(query);

        return null;        
    }
}
