package app.sms;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.gsm.SmsManager;

/**
 * Concrete implementation of the SmsSender class for GSM.
 *
 */
public final class GsmSmsSender implements SmsSender {
	
	private final BroadcastReceiver receiver;

    /** One per message, so a still pending sent-intent of an earlier message is not reused. */
    private static int requestCode;

    public GsmSmsSender(Handler attemptHandler) {
        this.receiver = new SmsSentReceiver(attemptHandler);
    }

	@Override
	public void send(final Context context, SmsMessageData messageData) {

        // The is the method used to send GSM SMS messges.
		Intent intent = new Intent("SMS_SENT");
        intent.putExtras(messageData.toBundle());
        // FLAG_ONE_SHOT lets this PendingIntent fire once, for the single sent-status callback of
        // this message.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context, requestCode++, intent, PendingIntent.FLAG_ONE_SHOT);

        // The message data rides along as intent extras so the SMS_SENT receiver can read it back
        // when the send result is broadcast.
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(messageData.getDestinationAddress(),
                null, messageData.getMessage(), pendingIntent, null);

    }

    /**
     * Returns the receiver built in the constructor, so every call yields the same instance.
     */
    @Override
    public BroadcastReceiver createReceiver() {
        return receiver;
    }

}
