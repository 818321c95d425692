/*
 * Drives one SMS through a handler state machine. scheduleSms posts code 0, code 0 posts code 3,
 * and code 3 calls the sender. The sent-status receiver, registered for the SMS_SENT action at
 * construction, posts code 1 on failure. Code 1 either re-posts code 3 after the policy delay with
 * the count raised, or posts code 2 at the limit; code 2 reaches the default branch, which tells
 * the callback 303. The context is held weakly, and cancel stops pending work and unregisters the
 * receiver.
 */
package app.sms;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

import logging.Logger;

public final class SmsScheduler {
    /**
     * Weak so the scheduler does not keep the context alive; every handler message checks it
     * first.
     */
    private WeakReference<Context> contextRef;
    private RetryPolicy retryPolicy;
    private SmsSender sender;
    private SchedulerHandler handler;
    private Handler callback;

    
    public SmsScheduler(final Context context, Looper looper, RetryPolicy retryPolicy, SmsSenderFactory senderFactory, Handler callback) {
        this.handler = new SchedulerHandler(looper);
        this.sender = senderFactory.createSender(this.handler);
        this.contextRef = new WeakReference<Context>(context);
        this.retryPolicy = retryPolicy;
        this.callback = callback;
        
        context.registerReceiver(this.sender.createReceiver(), new IntentFilter("SMS_SENT"));
    }
    
    private final class SchedulerHandler extends Handler {
        public SchedulerHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) {
            try {
            Context context = contextRef.get();
            
            // Returning here drops the message silently, so neither the sender nor the callback
            // runs once the context is gone.
            if (context == null) {
                Logger.debug("SMS Scheduler", "Messaging Context does not exist, this means we are probably done with the activity.");
                return;
            }
            
            // Code 2 carries no object, so messageData is null for it; only the default branch
            // sees that case, and it does not read the value.
            SmsMessageData messageData = (SmsMessageData)msg.obj;
            
            switch(msg.what) {
            case 0: // initial message
                Logger.debug("SMS Scheduler", "Sending Initial Message");
                this.obtainMessage(3, messageData).sendToTarget();
                break;
            case 1: // retry
                Logger.debug("SMS Scheduler", "Attempting Retry Message [" + messageData.getRetryCount() + "]");
                
                // Check if we're exceeding the retry limit.
                if (messageData.getRetryCount() >= retryPolicy.getMaxRetries()) {
                    // 2: give up
                    this.obtainMessage(2).sendToTarget();
                } else {
                    // Retry...
                    messageData.incrementRetryCount();
                    // With a maximum of 3, failures seen at counts 0, 1 and 2 are resent as 1, 2
                    // and 3. The next failure finds 3 >= 3 and gives up, so there are three
                    // retries after the first send.
                    sendMessageDelayed(this.obtainMessage(3, messageData), retryPolicy.getRetryDelay());
                }               
                break;
            case 3: // send
                sender.send(context, messageData);
                break;
            default:
                Logger.debug("SMS Scheduler", "Error Sending SMS Message");
                // 303: sending aborted
                callback.obtainMessage(303).sendToTarget();
            }
            } catch (Exception e) {
                // Any exception is reported to the callback as 307, and the message that threw is
                // not retried.
                Log.e("SMS Scheduler", "Uncaught Exception", e);
                if (callback != null) {
                    // 307: uncaught exception
                    callback.obtainMessage(307).sendToTarget();
                }
            }
        }
        
    }
    
    public final void scheduleSms(String destinationAddress, String originatingAddress, String message) {
        SmsMessageData data = new SmsMessageData(destinationAddress, originatingAddress, message);              
        this.handler.obtainMessage(0, data).sendToTarget();
    }
    
    public final void cancel() {
        // A null token removes every pending message, including delayed retries, so nothing is
        // sent after cancel.
        this.handler.removeCallbacksAndMessages(null);
        Context context = this.contextRef.get();
        
        if (context != null) {
            if ( (this.sender != null) && (this.sender.createReceiver() != null) ) {
                context.unregisterReceiver(this.sender.createReceiver());
            }
        }
    }
    
}
