/*
 * Before each test setUp builds a new BillingServer that knows MERCHANT with KEY and prices
 * SERVICE at "1.00". start and shownPurchase keep the ActivityController in a field, so tearDown
 * can destroy that activity before it stops the server.
 */
package com.garsafen.mobile.android;

import static com.garsafen.mobile.android.PanelHost.*;

import android.content.Intent;
import android.widget.TextView;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

import stubs.BillingServer;

/**
 * Starts the billing server stand-in with one merchant and service for each test, and the
 * activity under test.
 */
abstract class PanelTestBase {

    ActivityController<PaymentPanelActivity> controller;
    BillingServer server;

    @Before
    public void setUp() throws IOException {
        server = new BillingServer();
        server.addMerchant(MERCHANT, KEY);
        server.addService(SERVICE, "1.00");
    }

    @After
    public void tearDown() {
        // controller stays null in tests that never start the panel, such as the static API
        // checks, so nothing is destroyed for them.
        if (controller != null) {
            controller.destroy();
        }
        // Stopping the server each time frees the address from env.properties, so the next test's
        // constructor can bind it again.
        server.stop();
    }

    PaymentPanelActivity start(Intent intent) {
        controller = PanelHost.start(intent);
        return controller.get();
    }

    /** Starts an online purchase and waits until the panel shows it. */
    PaymentPanelActivity shownPurchase(String apiKey) {
        sim(OPERATOR);
        PaymentPanelActivity activity = start(purchase(apiKey));
        // Polls until callbacks(1) has an entry before the panel is shown, because the server
        // answers on its own thread.
        await(() -> !callbacks(1).isEmpty());
        showPanel(activity);
        return activity;
    }

    String progressText(PaymentPanelActivity activity) {
        TextView text = activity.findViewById(android.R.id.message);
        // Gives null while the activity has no view with android.R.id.message, so await conditions
        // can poll before the progress view exists.
        return text == null ? null : text.getText().toString();
    }
}
