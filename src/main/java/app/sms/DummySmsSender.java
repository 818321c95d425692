/*
 * Test sender that never uses the radio: each message goes to a DummySendTask, which reports it
 * over HTTP. It supplies no sent-status receiver, so createReceiver returns null.
 */
package app.sms;

import android.content.BroadcastReceiver;
import android.content.Context;

public final class DummySmsSender implements SmsSender {
    String dummyNetwork;
    
    public DummySmsSender(String dummyNetwork) {
        this.dummyNetwork = dummyNetwork;
    }
        
    @Override
    public final void send(Context context, SmsMessageData data) {
        new DummySendTask(this).execute(data);
    }
    
    @Override
    public BroadcastReceiver createReceiver() {
        return null;
    }

    public DummySmsSender() {
    }

}
