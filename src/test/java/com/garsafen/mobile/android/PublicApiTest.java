/*
 * Calls BokuService's static checks and a BokuLocalCallbackService subclass the way a host app
 * would, with answers from the BillingServer stub. The merchant, key and service it uses are the
 * ones PanelTestBase registers. The availability tests set the SIM operator with sim and the
 * served operators with serveOperator. The status and callback tests first open a real transaction
 * through shownPurchase, so the server knows its id.
 */
package com.garsafen.mobile.android;

import static com.garsafen.mobile.android.PanelHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garsafen.mobile.android.ui.UrlTrigger;
import com.garsafen.mobile.api.BokuAvailability;
import com.garsafen.mobile.api.BokuLocalCallbackService;
import com.garsafen.mobile.api.BokuService;
import com.garsafen.mobile.api.Common;
import com.garsafen.mobile.api.Result;
import com.garsafen.mobile.api.TransactionStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The static calls and the callback receiver, used as a host app uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicApiTest extends PanelTestBase {

    @Test
    public void availabilityIsTheServersAnswerForTheSimsOperator() {
        server.serveOperator(OPERATOR);
        sim(OPERATOR);
        assertEquals(BokuAvailability.AVAILABLE, BokuService.checkNetworkAvailability(app(), MERCHANT, KEY, SERVICE));

        // An operator the server was never told to serve gives UNAVAILABLE, not ERROR.
        sim("310410");
        assertEquals(BokuAvailability.UNAVAILABLE, BokuService.checkNetworkAvailability(app(), MERCHANT, KEY, SERVICE));
    }

    @Test
    public void availabilityIsErrorForBlankArgumentsAndBadSignatures() {
        server.serveOperator(OPERATOR);
        sim(OPERATOR);
        // A blank merchant id and a key the server does not hold both give ERROR rather than
        // UNAVAILABLE.
        assertEquals(BokuAvailability.ERROR, BokuService.checkNetworkAvailability(app(), " ", KEY, SERVICE));
        assertEquals(BokuAvailability.ERROR, BokuService.checkNetworkAvailability(app(), MERCHANT, "wrong-key", SERVICE));
    }

    @Test
    public void transactionStatusIsTheServersAnswer() {
        shownPurchase(KEY);
        String trxId = trxId();

        // The transaction is still NOTSTARTED, and the server answers code 0 with "Waiting for
        // payment" for any transaction it has not settled or declined.
        TransactionStatus status = BokuService.checkTransactionStatus(app(), MERCHANT, KEY, trxId);
        assertEquals(trxId, status.getTransactionId());
        assertEquals("0", status.getResultCode());
        assertEquals("Waiting for payment", status.getResultMessage());

        // An id the server never opened is refused with 40. An empty key instead gives -1 with
        // "Invalid Parameters", a code the server never sends.
        assertEquals("40", BokuService.checkTransactionStatus(app(), MERCHANT, KEY, "trx-999999").getResultCode());
        status = BokuService.checkTransactionStatus(app(), MERCHANT, "", trxId);
        assertEquals("-1", status.getResultCode());
        assertEquals("Invalid Parameters", status.getResultMessage());
    }

    @Test
    public void callbacksComeFromThisPackagesPanelUntilTornDown() {
        List<String> heard = new ArrayList<>();
        BokuLocalCallbackService callbacks = new BokuLocalCallbackService() {
            @Override
            public void onTransactionRequested(String trxId) {
                heard.add("requested " + trxId);
            }

            @Override
            public void onTransactionFinished(String code, String message, String trxId) {
                heard.add("finished " + code + " " + trxId);
            }
        };
        callbacks.setUp(app());
        // Replaces the opt-in flow with a single HTTP action. Its /confirm target names
        // trx-999999, which this server never opened, so confirm refuses with 40, and the finish
        // callback carries 40.
        server.setActions(new String[] {"HTTP", server.getBaseUrl() + "/confirm?merchant-id=" + MERCHANT
                + "&trx-id=trx-999999", null, null});
        PaymentPanelActivity activity = shownPurchase(KEY);
        String trxId = trxId();
        press(activity, UrlTrigger.BUY);
        // Both callbacks arrive for the panel's own transaction, the request first and then the
        // finish.
        await(() -> heard.size() == 2);
        assertEquals(List.of("requested " + trxId, "finished 40 " + trxId), heard);

        // A broadcast that names another package is ignored, so heard still has two entries
        // afterwards.
        app().sendBroadcast(new Intent(Common.CALLBACK).putExtra(Common.TYPE, Common.TYPE_TRX_ID)
                .putExtra(Common.TRX_ID, "trx-1").putExtra(Common.PKG_NAME, "com.example.other"));
        // idleFor lets the broadcast be delivered before the next step runs.
        idleFor(10);
        // After tearDown, even a broadcast from this package is no longer heard.
        callbacks.tearDown(app());
        app().sendBroadcast(new Intent(Common.CALLBACK).putExtra(Common.TYPE, Common.TYPE_TRX_ID)
                .putExtra(Common.TRX_ID, "trx-2").putExtra(Common.PKG_NAME, app().getPackageName()));
        idleFor(10);
        assertEquals(2, heard.size());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void resultCodesFromNetworkErrorUpAreErrors() {
        // isError is false for OK and for the code just below NetworkError, and true for
        // NetworkError and InvalidResponseSignature.
        assertFalse(Result.isError(Result.OK));
        assertFalse(Result.isError(Result.NetworkError.getCode() - 1));
        assertTrue(Result.isError(Result.NetworkError));
        assertTrue(Result.isError(Result.InvalidResponseSignature));
    }
}
