/*
 * Receives incoming SMS broadcasts with the android.telephony SmsMessage API, used from Donut on.
 * Only messages from the allowed sender addresses are forwarded to the handler, as code 107 with
 * an IncomingSmsMessage. It mirrors LegacySmsReceiver but logs only the sender, not the body, and
 * reports parsing failures to the handler as code 307.
 */
package app.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.Set;

import logging.Logger;

import app.purchase.IncomingSmsMessage;

final public class SmsReceiver extends BroadcastReceiver {
    private Handler handler;
    private Set<String> senderAddresses;
    
    SmsReceiver(Handler handler, Set<String> senderAddresses) {
        this.handler = handler;
        this.senderAddresses = senderAddresses;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            // Guard against a null intent.
            return;
        }
        try {
            SmsMessage msgs[] = null;
            Bundle bundle = intent.getExtras();
            
            if (bundle == null)
                return;
            
            Object pdusObj[] = (Object[])bundle.get("pdus");
            
            msgs = new SmsMessage[pdusObj.length];
            for (int i = 0; i < msgs.length; i++) {
                msgs[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                if (msgs[i] != null) {
                    String originatingAddr = msgs[i].getOriginatingAddress();
                    // The match is exact string equality through the set, so an address written in
                    // any other form than the stored one is ignored.
                    if (this.senderAddresses.contains(originatingAddr)) {
                        Logger.debug("SMS Receiver", "Recieved SMS from " + originatingAddr);
                        // 107: incoming SMS
                        Message msg = Message.obtain(this.handler, 107, new IncomingSmsMessage(originatingAddr, msgs[i].getMessageBody().toString()));
                        // Handled synchronously, so a slow handler delays the completion of the
                        // broadcast.
                        handler.dispatchMessage(msg);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("SMS Receiver", "Uncaught Exception", e);
            if (handler != null) {
                // 307: uncaught exception
                handler.obtainMessage(307).sendToTarget();
            }
        }
    }
}
