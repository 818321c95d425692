/*
 * Plays purchases through the panel's opt-in steps against BillingServer, with PanelHost acting as
 * the page and the phone. Each test scripts the server's client actions, then presses the panel's
 * buttons or delivers SMS. It then checks the server's state and received MO texts, the type-2
 * callbacks that carry an ending result code, and the activity's final result. The SMS tests build
 * their own SmsScheduler to watch retries on the shadow SmsManager.
 */
package com.garsafen.mobile.android;

import static com.garsafen.mobile.android.PanelHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;

import com.garsafen.mobile.android.ui.PanelType;
import com.garsafen.mobile.android.ui.UrlTrigger;
import com.garsafen.mobile.api.ClientState;
import com.garsafen.mobile.api.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import app.sms.RetryPolicy;
import app.sms.SmsScheduler;
import app.sms.SmsSenderFactory;
import stubs.BillingServer;

@RunWith(RobolectricTestRunner.class)
public class OptInStepsTest extends PanelTestBase {

    /**
     * Action rows of four strings. The SEND_MO row sends the payment text to the short code, and
     * WAIT_FOR_MT_PIN gives the pattern that the incoming PIN text must match.
     */
    private static final String[] SEND_MO = {"SEND_MO", BillingServer.SHORT_CODE, "PAY " + BillingServer.TRX_ID, null};
    private static final String[] WAIT_FOR_MT = {"WAIT_FOR_MT", BillingServer.SHORT_CODE, null, null};
    private static final String[] WAIT_FOR_MT_PIN = {"WAIT_FOR_MT_PIN", BillingServer.SHORT_CODE, "Your PIN is \\d{4}", null};

    private String confirmUrl(String trxId) {
        return server.getBaseUrl() + "/confirm?merchant-id=" + MERCHANT + "&trx-id=" + trxId;
    }

    /**
     * The step's URL ends in a ${MT_PIN_TEXT} placeholder for the received PIN text.
     */
    private String[] sendPin() {
        return new String[] {"SEND_PIN", server.getBaseUrl() + "/pin?merchant-id=" + MERCHANT + "&trx-id="
                + BillingServer.TRX_ID + "&text=${MT_PIN_TEXT}", null, null};
    }

    @Test
    public void inputIsValidatedAndFillsLaterActions() {
        // The INPUT row names the value zipCode, requires five digits and gives a hint; the later
        // SEND_MO text refers to it as ${zipCode}.
        server.setActions(new String[] {"INPUT", "zipCode", "\\d{5}", "Your ZIP code"},
                new String[] {"SEND_MO", BillingServer.SHORT_CODE, "PAY " + BillingServer.TRX_ID + " ZIP ${zipCode}", null},
                WAIT_FOR_MT);
        PaymentPanelActivity activity = shownPurchase(KEY);
        press(activity, UrlTrigger.BUY);
        await(() -> state(activity) == PanelType.INPUT_PROMPT_DIALOG);

        // Two digits fail the pattern, so an error dialog shows, and its OK leads back to the
        // prompt rather than on.
        input(activity, "12");
        assertEquals(PanelType.INPUT_ERROR_DIALOG, state(activity));
        press(activity, UrlTrigger.INPUT_ERROR_OK);
        assertEquals(PanelType.INPUT_PROMPT_DIALOG, state(activity));

        // The padded value is accepted and reaches the MO text as 94107, so surrounding spaces are
        // dropped before both the check and the substitution.
        input(activity, " 94107 ");
        await(() -> !server.getMoTexts().isEmpty());
        assertEquals("PAY " + trxId() + " ZIP 94107", server.getMoTexts().get(0));
        assertEquals(PanelType.PROGRESS, state(activity));
    }

    @Test
    public void pinFromTheMtIsSentBack() {
        server.setActions(WAIT_FOR_MT_PIN, sendPin(),
                new String[] {"START_PROGRESS_CHECK", null, null, null});
        PaymentPanelActivity activity = shownPurchase(KEY);
        String trxId = trxId();
        press(activity, UrlTrigger.BUY);

        // The right PIN arrives from the short code, and the flow goes on until the server reports
        // the transaction in progress and the panel shows the progress text.
        receiveSms(BillingServer.SHORT_CODE, "Your PIN is " + server.getPin(trxId));
        await(() -> server.getState(trxId) == ClientState.INPROGRESS);
        await(() -> "Processing your payment...".equals(progressText(activity)));
    }

    @Test
    public void wrongPinEndsTheOptInWithTheServersAnswer() throws InterruptedException {
        server.setActions(WAIT_FOR_MT_PIN, sendPin(), SEND_MO, WAIT_FOR_MT);
        PaymentPanelActivity activity = shownPurchase(KEY);
        press(activity, UrlTrigger.BUY);

        // A wrong PIN is refused, and the refusal comes back as callback code 41.
        receiveSms(BillingServer.SHORT_CODE, "Your PIN is 0000");
        await(() -> !callbacks(2).isEmpty());
        assertEquals("41", callbacks(2).get(0).getStringExtra(Transaction.RESULT_CODE));
        // Real sleeps give background work time to run while idleFor drains the main looper, so a
        // later SEND_MO would have had time to send; none does.
        Thread.sleep(500);
        idleFor(100);
        Thread.sleep(500);
        assertEquals(0, server.getMoTexts().size());
    }

    @Test
    public void acceptedHttpStepGoesOn() {
        // The confirm URL ends in an empty ref parameter and still counts as accepted.
        server.setActions(new String[] {"HTTP", confirmUrl(BillingServer.TRX_ID) + "&ref=", null, null}, SEND_MO, WAIT_FOR_MT);
        PaymentPanelActivity activity = shownPurchase(KEY);
        press(activity, UrlTrigger.BUY);

        await(() -> server.getState(trxId()) == ClientState.INPROGRESS);
    }

    @Test
    public void httpStepTakesTheAnswerOfItsLastTry() {
        // The first three confirm calls fail, yet the step still succeeds with no ending callback,
        // so failed tries are repeated and the final answer decides.
        server.breakConfirms(3);
        server.setActions(new String[] {"HTTP", confirmUrl(BillingServer.TRX_ID), null, null}, SEND_MO, WAIT_FOR_MT);
        PaymentPanelActivity activity = shownPurchase(KEY);
        press(activity, UrlTrigger.BUY);

        await(() -> server.getState(trxId()) == ClientState.INPROGRESS);
        assertTrue(callbacks(2).isEmpty());
    }

    @Test
    public void refusedHttpStepEndsWithTheServersAnswer() {
        server.setActions(new String[] {"HTTP", confirmUrl("trx-999999"), null, null}, SEND_MO, WAIT_FOR_MT);
        PaymentPanelActivity activity = shownPurchase(KEY);
        press(activity, UrlTrigger.BUY);

        await(() -> !callbacks(2).isEmpty());
        press(activity, UrlTrigger.OK);

        assertEquals("40", result(activity).getStringExtra(Transaction.RESULT_CODE));
        // A refused step stops the flow: the transaction never starts and no SEND_MO is sent.
        assertEquals(ClientState.NOTSTARTED, server.getState(trxId()));
        assertEquals(0, server.getMoTexts().size());
    }

    @Test
    public void smsFailuresAreRetriedThenEndWithTheSmsError() throws Exception {
        sim(OPERATOR);
        PaymentPanelActivity activity = start(purchase(KEY).putExtra(Transaction.OFFLINE_DEMO_MODE, true));
        showPanel(activity);
        // One retry, 500 ms apart, keeps the timeline short. activity.uiHandler is passed so that
        // the scheduler's outcome reaches this panel.
        RetryPolicy policy = new RetryPolicy();
        policy.setRetryCount(1);
        policy.setRetryDelay(500);
        SmsScheduler scheduler = new SmsScheduler(activity, Looper.getMainLooper(), policy,
                new SmsSenderFactory(Build.VERSION.SDK_INT, false, null), activity.uiHandler);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

        scheduler.scheduleSms(BillingServer.SHORT_CODE, "15555555555", "PAY 1");
        // Timeline: the first send fails. 400 ms later is still short of the 500 ms delay, so
        // nothing is resent. 200 ms more passes the delay, and the resend fails too. That leaves
        // no retries and ends with SMS error code 305.
        idleFor(10);
        fail(sms);
        idleFor(400);
        assertNull(sms.getLastSentTextMessageParams());
        idleFor(200);
        fail(sms);

        assertEquals("305", callbacks(2).get(0).getStringExtra(Transaction.RESULT_CODE));
        press(activity, UrlTrigger.OK);
        assertEquals("305", result(activity).getStringExtra(Transaction.RESULT_CODE));
    }

    @Test
    public void eachRetryResendsItsOwnTextUntilCancelled() throws Exception {
        // The default policy retries 5000 ms apart, and a plain main-looper handler takes the
        // place of a panel's.
        SmsScheduler scheduler = new SmsScheduler(app(), Looper.getMainLooper(), new RetryPolicy(),
                new SmsSenderFactory(Build.VERSION.SDK_INT, false, null), new Handler(Looper.getMainLooper()));
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        scheduler.scheduleSms(BillingServer.SHORT_CODE, "15555555555", "PAY 1");
        idleFor(10);
        scheduler.scheduleSms(BillingServer.SHORT_CODE, "15555555555", "PAY 2");
        idleFor(10);

        // The shadow keeps only the last text, PAY 2, so this fails PAY 2. After the 5000 ms delay
        // the resend is PAY 2 again, not PAY 1.
        fail(sms);
        idleFor(5000);
        assertEquals("PAY 2", sms.getLastSentTextMessageParams().getText());
        fail(sms);
        // After cancel, the pending retry of the second failure never sends.
        scheduler.cancel();
        idleFor(5000);
        assertNull(sms.getLastSentTextMessageParams());
    }

    /** The radio reports the last text as not sent. */
    private static void fail(ShadowSmsManager sms) throws PendingIntent.CanceledException {
        // Asserts that a text went to the short code and clears it, so that a later null proves
        // nothing new was sent. It then fires the text's sent intent with a generic failure, as
        // the radio would.
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        assertNotNull(sent);
        assertEquals(BillingServer.SHORT_CODE, sent.getDestinationAddress());
        sms.clearLastSentTextMessageParams();
        sent.getSentIntent().send(app(), SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        idleFor(10);
    }

    @Test
    public void unpaidPaymentTimesOutWithTheGeneralError() {
        // The server sets a 1000 ms transaction timeout. 31000 ms of looper time passes it with no
        // payment, ending with code 35.
        server.setBehavior("trx-timeout", "1000");
        PaymentPanelActivity activity = shownPurchase(KEY);
        press(activity, UrlTrigger.BUY);
        await(() -> server.getState(trxId()) == ClientState.INPROGRESS);

        idleFor(31000);
        assertEquals("35", callbacks(2).get(0).getStringExtra(Transaction.RESULT_CODE));
        press(activity, UrlTrigger.OK);

        assertEquals("35", result(activity).getStringExtra(Transaction.RESULT_CODE));
    }
}
