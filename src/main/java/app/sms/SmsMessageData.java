/*
 * Serializable value for one outgoing SMS plus its retry count, passed between the scheduler, the
 * senders and the sent-status receivers. toBundle writes it as intent extras, including a marker
 * flag that the sent receivers test for. fromIntent reads the same keys back, so the two key sets
 * must stay identical.
 */
package app.sms;

import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;

public final class SmsMessageData implements Serializable {
    private String destinationAddress;
    private String originatingAddress;
    private String message;
    /**
     * Boxed; starts at 0 and is raised only by incrementRetryCount. SmsScheduler compares it
     * against the retry limit to decide between resending and giving up.
     */
    private Integer retryCount;
    
    public SmsMessageData(String destinationAddress, String originatingAddress, String message) {
        this.destinationAddress = destinationAddress;
        this.originatingAddress = originatingAddress;
        this.message = message;
        this.retryCount = 0;
    }

    public final String getDestinationAddress() {
        return destinationAddress;
    }

    public final String getOriginatingAddress() {
        return originatingAddress;
    }

    public final String getMessage() {
        return message;
    }

    public final Integer getRetryCount() {
        return retryCount;
    }
    
    public final void incrementRetryCount() {
        this.retryCount += 1;
    }
        
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        
        bundle.putBoolean("com.garsafen.mobile.android.sms", true);
        bundle.putString("com.garsafen.mobile.android.sms.da", this.destinationAddress);
        bundle.putString("com.garsafen.mobile.android.sms.oa", this.originatingAddress);
        bundle.putString("com.garsafen.mobile.android.sms.message", this.message);
        bundle.putInt("com.garsafen.mobile.android.sms.retrycount", this.retryCount);
        
        return bundle;
    }
    
    public static SmsMessageData fromIntent(Intent intent) {
        String destinationAddress = intent.getStringExtra("com.garsafen.mobile.android.sms.da");
        String originatingAddress = intent.getStringExtra("com.garsafen.mobile.android.sms.oa");
        String message = intent.getStringExtra("com.garsafen.mobile.android.sms.message");
        // A missing retry-count extra defaults to Integer.MAX_VALUE. With a limit of 3, the
        // scheduler's check MAX_VALUE >= 3 holds, so the message is given up instead of retried.
        Integer retryCount = intent.getIntExtra("com.garsafen.mobile.android.sms.retrycount", Integer.MAX_VALUE);
        
        SmsMessageData messageData = new SmsMessageData(destinationAddress, originatingAddress, message);
        messageData.retryCount = retryCount;
        
        return messageData;
    }

    
}
