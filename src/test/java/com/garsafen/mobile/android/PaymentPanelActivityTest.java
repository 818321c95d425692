/*
 * Robolectric tests that drive PaymentPanelActivity through the PanelHost helpers against the
 * BillingServer stub. Each test starts a purchase intent and presses UrlTrigger buttons or the
 * back key. Some tests move the server's transaction with settle or decline. Each then checks
 * RESULT_CODE in the activity result, and in most cases also in the callbacks(2) broadcasts. The
 * online tests wait with await on server state or view text, because the server answers on its own
 * threads. The offline demo test instead lets looper time pass with idleFor.
 */
package com.garsafen.mobile.android;

import static com.garsafen.mobile.android.PanelHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.garsafen.mobile.android.ui.PanelType;
import com.garsafen.mobile.android.ui.UrlTrigger;
import com.garsafen.mobile.api.ClientState;
import com.garsafen.mobile.api.Transaction;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BillingServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentPanelActivityTest extends PanelTestBase {

    @Test
    public void offlineDemoPurchaseSucceedsWithTheDemoTransaction() {
        sim(OPERATOR);
        PaymentPanelActivity activity = start(purchase(KEY).putExtra(Transaction.OFFLINE_DEMO_MODE, true));
        showPanel(activity);

        press(activity, UrlTrigger.BUY);
        // Lets 13000 ms of looper time pass between BUY and OK, so the demo flow can finish its
        // progress step first.
        idleFor(13000);
        press(activity, UrlTrigger.OK);

        Intent result = result(activity);
        assertEquals("0", result.getStringExtra(Transaction.RESULT_CODE));
        assertEquals("1234567890", result.getStringExtra(Transaction.BOKU_TRANSACTION_ID));
    }

    @Test
    public void noSimEndsWithTheSimError() {
        // An empty operator string is taken as no SIM, and even in demo mode the panel stops with
        // a SIM Error dialog and code 304.
        sim("");
        PaymentPanelActivity activity = start(purchase(KEY).putExtra(Transaction.OFFLINE_DEMO_MODE, true));
        assertEquals("SIM Error", acceptDialog());

        assertEquals("304", result(activity).getStringExtra(Transaction.RESULT_CODE));
    }

    @Test
    public void onlinePurchaseRunsTheOptInAndSucceedsOnceSettled() {
        PaymentPanelActivity activity = shownPurchase(KEY);
        String trxId = trxId();
        // prepare opens each transaction NOTSTARTED, and only an MO whose text holds the id, sent
        // to SHORT_CODE, moves it to INPROGRESS.
        assertEquals(ClientState.NOTSTARTED, server.getState(trxId));

        press(activity, UrlTrigger.BUY);
        await(() -> server.getState(trxId) == ClientState.INPROGRESS);
        // The first default client action sends "PAY " plus the transaction id to the short code,
        // and the server records that text.
        assertEquals(List.of("PAY " + trxId), server.getMoTexts());
        // The incoming SMS satisfies the WAIT_FOR_MT action. The progress polls, every 100 ms,
        // then get the INPROGRESS text "Processing your payment..." because the state is
        // INPROGRESS.
        receiveSms(BillingServer.SHORT_CODE, "Thank you, your order is being processed");
        await(() -> "Processing your payment...".equals(progressText(activity)));
        // While the server still reports INPROGRESS, no finish broadcast has been sent.
        assertTrue(callbacks(2).isEmpty());

        // settle sets SUCCESS, so the next progress poll answers result code 0 with the Thank You
        // dialog, and the finish broadcast follows.
        server.settle(trxId);
        await(() -> !callbacks(2).isEmpty());
        Intent finished = callbacks(2).get(0);
        assertEquals("0", finished.getStringExtra(Transaction.RESULT_CODE));
        assertEquals(trxId, finished.getStringExtra(Transaction.BOKU_TRANSACTION_ID));
        press(activity, UrlTrigger.OK);

        Intent result = result(activity);
        assertEquals("0", result.getStringExtra(Transaction.RESULT_CODE));
        assertEquals(trxId, result.getStringExtra(Transaction.BOKU_TRANSACTION_ID));
    }

    @Test
    public void skippedFinalPageStillSendsTheFinishBroadcast() {
        // Each behavior goes to the client as a behavior element of the prepare answer.
        server.setBehavior("skip-final-page", "true");
        PaymentPanelActivity activity = shownPurchase(KEY);
        String trxId = trxId();
        press(activity, UrlTrigger.BUY);
        await(() -> server.getState(trxId) == ClientState.INPROGRESS);
        server.settle(trxId);
        // Here the transaction is settled before the SMS arrives, so the first progress poll
        // already sees SUCCESS. With the final page skipped, the activity finishes without an OK
        // press.
        receiveSms(BillingServer.SHORT_CODE, "Thank you, your order is being processed");

        await(activity::isFinishing);
        assertEquals("0", callbacks(2).get(0).getStringExtra(Transaction.RESULT_CODE));
        assertEquals("0", result(activity).getStringExtra(Transaction.RESULT_CODE));
    }

    @Test
    public void unknownProgressColorsKeepTheDefaults() {
        // "sky" is no colour name, and "#12345" has five hex digits. The assertions show that both
        // are ignored, leaving rgb(75, 75, 75) text on a white background.
        server.setBehavior("progress-background-color", "sky");
        server.setBehavior("progress-text-color", "#12345");
        PaymentPanelActivity activity = shownPurchase(KEY);
        press(activity, UrlTrigger.BUY);

        TextView text = activity.findViewById(android.R.id.message);
        assertEquals(Color.rgb(75, 75, 75), text.getCurrentTextColor());
        assertEquals(Color.WHITE, ((ColorDrawable) ((View) text.getParent()).getBackground()).getColor());
    }

    @Test
    public void linkThatNoAppOpensKeepsThePanel() {
        PaymentPanelActivity activity = shownPurchase(KEY);
        // With checkActivities(true), startActivity throws for an intent that no activity
        // resolves, so the made-up scheme below has no handler.
        shadowOf(app()).checkActivities(true);
        WebView webView = webView(activity);

        // The WebViewClient still claims the URL, returning true, and the failed launch leaves the
        // panel in PAYMENT_PANEL.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "no-such-scheme://offer"));
        assertEquals(PanelType.PAYMENT_PANEL, state(activity));
    }

    @Test
    public void backKeyOnThePanelLeavesBeforeOptIn() {
        PaymentPanelActivity activity = shownPurchase(KEY);

        // Before BUY, back ends the purchase with 302, the same code the CANCEL trigger gives
        // below.
        backKey(activity);

        assertEquals("302", result(activity).getStringExtra(Transaction.RESULT_CODE));
    }

    @Test
    public void cancelTriggerLeavesBeforeOptIn() {
        PaymentPanelActivity activity = shownPurchase(KEY);

        press(activity, UrlTrigger.CANCEL);

        assertEquals("302", result(activity).getStringExtra(Transaction.RESULT_CODE));
    }

    @Test
    public void backFromTheInterruptionDialogLeavesAfterOptIn() {
        PaymentPanelActivity activity = shownPurchase(KEY);
        press(activity, UrlTrigger.BUY);

        // After BUY, back opens the interruption dialog instead of leaving, and WAIT returns to
        // PROGRESS.
        backKey(activity);
        assertEquals(PanelType.PROGRESS_INTERRUPTION_DIALOG, state(activity));
        press(activity, UrlTrigger.WAIT);
        assertEquals(PanelType.PROGRESS, state(activity));
        // A second back key does not finish the activity. Only the BACK trigger leaves, with 301
        // rather than the 302 given before opt-in.
        backKey(activity);
        assertFalse(activity.isFinishing());
        press(activity, UrlTrigger.BACK);

        assertEquals("301", result(activity).getStringExtra(Transaction.RESULT_CODE));
    }

    @Test
    public void refusedPrepareShowsTheServersMessagesAndEndsWithItsCode() {
        sim(OPERATOR);
        // "wrong-key" signs with a key the server does not hold, so prepare's signature check
        // fails. The refusal carries code 28 with a "Payment Error" dialog, and both the result
        // and the finish broadcast end with 28.
        PaymentPanelActivity activity = start(purchase("wrong-key"));

        assertEquals("Payment Error", acceptDialog());

        assertEquals("28", result(activity).getStringExtra(Transaction.RESULT_CODE));
        assertEquals("28", callbacks(2).get(0).getStringExtra(Transaction.RESULT_CODE));
    }

    @Test
    public void declinedPaymentEndsWithTheFailureState() {
        PaymentPanelActivity activity = shownPurchase(KEY);
        String trxId = trxId();
        press(activity, UrlTrigger.BUY);
        await(() -> server.getState(trxId) == ClientState.INPROGRESS);
        receiveSms(BillingServer.SHORT_CODE, "Your order is being processed");

        // decline sets FAILED, so progress answers 202 "Payment declined", which becomes the
        // RESULT_MESSAGE of the result.
        server.decline(trxId);
        await(() -> !callbacks(2).isEmpty());
        press(activity, UrlTrigger.OK);

        Intent result = result(activity);
        assertEquals("202", result.getStringExtra(Transaction.RESULT_CODE));
        assertEquals("Payment declined", result.getStringExtra(Transaction.RESULT_MESSAGE));
    }

    @Test
    public void noNetworkEndsWithTheNetworkError() {
        sim(OPERATOR);
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the panel shows Network Error and ends with 303 in both the
        // result and the broadcast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        PaymentPanelActivity activity = start(purchase(KEY));
        assertEquals("Network Error", acceptDialog());

        assertEquals("303", result(activity).getStringExtra(Transaction.RESULT_CODE));
        assertEquals("303", callbacks(2).get(0).getStringExtra(Transaction.RESULT_CODE));
    }
}
