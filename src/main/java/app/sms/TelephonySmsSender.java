package app.sms;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.SmsManager;

/**
 * Concrete implementation of the SmsSender class for Telephony.
 */
public final class TelephonySmsSender implements SmsSender {

    private final BroadcastReceiver receiver;

    /** One per message, so a still pending sent-intent of an earlier message is not reused. */
    private static int requestCode;

    public TelephonySmsSender(Handler attemptHandler) {
        // Built once here; createReceiver hands back this same instance on every call.
        this.receiver = new SmsSentRetryReceiver(attemptHandler);
    }

    @Override
    public void send(final Context context, SmsMessageData messageData) {

        Intent intent = new Intent("SMS_SENT");
        intent.putExtras(messageData.toBundle());
        // Message data travels as extras so the SMS_SENT receiver can identify the message whose
        // send result arrives. From target SDK 31 on, the mutability flag must be given.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context, requestCode++, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(messageData.getDestinationAddress(),
                null, messageData.getMessage(), pendingIntent, null);
    }

    @Override
    public BroadcastReceiver createReceiver() {
        return receiver;
    }
}
