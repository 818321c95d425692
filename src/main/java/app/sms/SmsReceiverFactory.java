/*
 * Chooses the incoming-SMS receiver for the running platform: SmsReceiver from Donut on, and
 * LegacySmsReceiver before it or when the newer class fails verification. Both receive the same
 * handler and sender set. A separate static helper loads a billing request provider by class name
 * through reflection.
 */
package app.sms;

import android.content.BroadcastReceiver;
import android.os.Handler;

import java.util.Set;

import logging.Logger;

public final class SmsReceiverFactory {
    private int apiLevel;
    private Handler handler;
    private Set<String> senderAddresses;
    
    public SmsReceiverFactory(int apiLevel, Handler handler, Set<String> senderAddresses) {
        this.apiLevel = apiLevel;
        this.handler = handler;
        this.senderAddresses = senderAddresses;
    }
    
    public final BroadcastReceiver createReceiver() {
        BroadcastReceiver receiver = null;

        if (this.apiLevel >= android.os.Build.VERSION_CODES.DONUT) {
            try {
                // The platform may reject this receiver class at verification time.
                receiver = new SmsReceiver(this.handler, this.senderAddresses);
            } catch(VerifyError e) {
                Logger.debug("Sms Receiver", e.toString());
                // The fallback gets the same handler and address set, so callers see the same 107
                // and 307 messages whichever receiver is built.
                receiver = new LegacySmsReceiver(this.handler, this.senderAddresses);
            }
        } else {
            receiver = new LegacySmsReceiver(this.handler, this.senderAddresses);
        }
        return receiver;
    }

    public SmsReceiverFactory() {
    }
    
    public static com.garsafen.mobile.android.BillingRequestProvider instantiate(String className) {
        com.garsafen.mobile.android.BillingRequestProvider instance = null;
        
        try {
            // The named class needs an accessible no-argument constructor. A missing class or a
            // failed construction is printed and null is returned. A class of another type makes
            // the cast throw ClassCastException, which is not caught here.
            Class<?> clazz = Class.forName(className);
            instance = (com.garsafen.mobile.android.BillingRequestProvider)clazz.newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
            
        return  instance;
    }
}
