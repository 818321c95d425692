/*
 * Contract for sending one SmsMessageData and supplying the receiver that watches its sent status.
 */
package app.sms;

import android.content.BroadcastReceiver;
import android.content.Context;

public interface SmsSender {
    void send(Context context, SmsMessageData data);
    
    BroadcastReceiver createReceiver();
}
