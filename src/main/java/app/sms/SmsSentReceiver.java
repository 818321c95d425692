/*
 * Reacts to sent-status broadcasts for this code's own SMS, recognised by the marker flag that
 * SmsMessageData.toBundle sets; any other broadcast is only logged. It rebuilds the message from
 * the intent. For every result other than RESULT_OK, it posts code 1 to the scheduler handler so
 * the retry logic runs.
 */
package app.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import logging.Logger;

public final class SmsSentReceiver extends BroadcastReceiver {
    private final Handler handler;

    public SmsSentReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isOurSms = intent != null && intent.getBooleanExtra(
                "com.garsafen.mobile.android.sms", false);

        if (isOurSms) {
            SmsMessageData messageData = SmsMessageData.fromIntent(intent);

            switch (getResultCode()) {

            case Activity.RESULT_OK:
                // You're ok. We're done.
                break;
            case android.telephony.SmsManager.RESULT_ERROR_GENERIC_FAILURE:
            case android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE:
            case android.telephony.SmsManager.RESULT_ERROR_NULL_PDU:
            case android.telephony.SmsManager.RESULT_ERROR_RADIO_OFF:
            // The named errors and default share one branch, so unknown result codes are retried
            // too; SmsSentRetryReceiver ignores them instead.
            default:
                Logger.debug("Boku Panel",
                        "Sending message failed. Retrying.");
                if (messageData != null) {
                    // 1: retry the message
                    this.handler.obtainMessage(
                            1, messageData)
                            .sendToTarget();
                }
            }
        } else {
            Logger.debug("Boku Panel", "Not Our SMS. Skipping");
        }
    }

}
