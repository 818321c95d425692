package com.garsafen.mobile.android;

import static com.garsafen.mobile.android.PanelHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import com.garsafen.mobile.android.ui.UrlTrigger;
import com.garsafen.mobile.api.Transaction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PaymentPanelActivityTest {

    private ActivityController<PaymentPanelActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    private PaymentPanelActivity start(Intent intent) {
        controller = PanelHost.start(intent);
        return controller.get();
    }

    @Test
    public void offlineDemoPurchaseSucceedsWithTheDemoTransaction() {
        sim(OPERATOR);
        PaymentPanelActivity activity = start(purchase(KEY).putExtra(Transaction.OFFLINE_DEMO_MODE, true));
        showPanel(activity);

        press(activity, UrlTrigger.BUY);
        idleFor(13000);
        press(activity, UrlTrigger.OK);

        Intent result = result(activity);
        assertEquals("0", result.getStringExtra(Transaction.RESULT_CODE));
        assertEquals("1234567890", result.getStringExtra(Transaction.BOKU_TRANSACTION_ID));
    }

    @Test
    public void noSimEndsWithTheSimError() {
        sim("");
        PaymentPanelActivity activity = start(purchase(KEY).putExtra(Transaction.OFFLINE_DEMO_MODE, true));
        idleFor(100);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(100);

        assertEquals("304", result(activity).getStringExtra(Transaction.RESULT_CODE));
    }
}
