/*
 * Test helpers that drive PaymentPanelActivity under Robolectric from outside. They reach the
 * activity's private panel view and web view by reflection, and act as the page by calling the web
 * view client and script interface directly. They read sent broadcasts off the shadow application
 * and advance the main looper's clock; await and idleFor are what let posted work and timers run.
 */
package com.garsafen.mobile.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garsafen.mobile.android.ui.PanelInputHandler;
import com.garsafen.mobile.android.ui.PanelType;
import com.garsafen.mobile.android.ui.PaymentPanelView;
import com.garsafen.mobile.android.ui.UrlTrigger;
import com.garsafen.mobile.api.Transaction;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays the host app's and the panel page's part for tests: SIM and network, the starting
 * Intent, the page load, the page's trigger URLs and the incoming SMS.
 */
final class PanelHost {

    static final String MERCHANT = "merchant-1";
    static final String KEY = "merchant-key-1";
    static final String SERVICE = "service-1";
    static final String OPERATOR = "310260";

    private PanelHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A SIM of the given operator (null for none) that is ready, on a GSM phone. */
    static void sim(String operator) {
        // The permission is granted first so that the panel may read the SIM state set next.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimOperator(operator);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    }

    static Intent purchase(String apiKey) {
        Intent intent = new Intent(app(), PaymentPanelActivity.class);
        intent.putExtra(Transaction.MERCHANT_ID, MERCHANT);
        intent.putExtra(Transaction.API_KEY, apiKey);
        intent.putExtra(Transaction.SERVICE_ID, SERVICE);
        intent.putExtra(Transaction.CURRENCY, "USD");
        intent.putExtra(Transaction.PRODUCT_DESCRIPTION, "Gold Coins");
        return intent;
    }

    static ActivityController<PaymentPanelActivity> start(Intent intent) {
        // setup takes the activity from creation to a resumed, visible state before returning.
        return Robolectric.buildActivity(PaymentPanelActivity.class, intent).setup();
    }

    /** Runs the main looper, letting background threads work, until the condition holds. */
    static void await(BooleanSupplier condition) {
        // Allows 20 s of real time. Each turn moves the main looper's clock 100 ms, so timers
        // posted there also fire while waiting, and a 10 ms real sleep lets background threads
        // progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static WebView webView(PaymentPanelActivity activity) {
        // Null until the activity has built its panel view, which is what showPanel waits for.
        Object view = field(PaymentPanelActivity.class, "panelView", activity);
        return view == null ? null : (WebView) field(PaymentPanelView.class, "webView", view);
    }

    static PanelType state(PaymentPanelActivity activity) {
        return (PanelType) field(PaymentPanelView.class, "viewState", field(PaymentPanelActivity.class, "panelView", activity));
    }

    /** The page hands the user's input to the panel. */
    static void input(PaymentPanelActivity activity, String value) {
        ((PanelInputHandler) shadowOf(webView(activity)).getJavascriptInterface("inputHandler")).handleInput(value);
        idleFor(10);
    }

    /** Delivers the page load, then waits until the panel is shown. */
    static WebView showPanel(PaymentPanelActivity activity) {
        await(() -> webView(activity) != null);
        WebView webView = webView(activity);
        // The shadow WebView does not load pages, so the page-finished event is delivered by hand.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        // Shown means the web view sits inside a parent that is itself attached to another view.
        await(() -> webView.getParent() != null && ((View) webView.getParent()).getParent() != null);
        return webView;
    }

    /** The page navigates to the trigger's URL. */
    static void press(PaymentPanelActivity activity, UrlTrigger trigger) {
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.shouldOverrideUrlLoading(webView, trigger.getToken());
        // Lets the main-thread work posted by the trigger run before the test looks.
        idleFor(10);
    }

    static List<Intent> callbacks(int type) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            // An intent without CALLBACK_TYPE reads as 0, so it matches neither type 1 nor type 2.
            if ("BOKU_CALLBACK".equals(intent.getAction()) && intent.getIntExtra("CALLBACK_TYPE", 0) == type) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The transaction id of the panel's trx-id callback. */
    static String trxId() {
        // Fails with an index error if no type-1 callback has been sent yet.
        return callbacks(1).get(0).getStringExtra("TRX_ID");
    }

    static void backKey(PaymentPanelActivity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idleFor(10);
    }

    /** The user presses the button of the panel's native dialog; gives back its title. */
    static String acceptDialog() {
        await(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(10);
        return shadowOf(dialog).getTitle().toString();
    }

    static Intent result(PaymentPanelActivity activity) {
        // The result intent is read only after the activity has called finish.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent();
    }

    /** An SMS from the sender arrives, as the telephony stack broadcasts it. */
    static void receiveSms(String sender, String text) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The pdus extra holds one PDU, as when a single-part message arrives.
        intent.putExtra("pdus", new Object[] {deliverPdu(sender, text)});
        app().sendBroadcast(intent);
        idleFor(10);
    }

    /** An SMS-DELIVER PDU: no SMSC, the originating address, GSM 7-bit text. */
    private static byte[] deliverPdu(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        // The address length counts digits, not bytes: five for a five-digit sender.
        pdu.write(sender.length());
        pdu.write(0x81);
        // Digits are written two per byte, with the second digit in the high nibble and F padding
        // an odd count. For example, 12345 becomes 12345F, written as 0x21, 0x43, 0xF5.
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x00);
        pdu.writeBytes(new byte[] {0x62, 0x21, 0x51, 0x21, 0x00, 0x00, 0x00});
        // The length byte counts characters, which equals the septet count because each character
        // is packed as 7 bits.
        pdu.write(text.length());
        int bits = 0;
        int buffer = 0;
        // Packs the low 7 bits of each char end to end, least significant first. For ab, a (0x61)
        // fills bits 0 to 6 and b (0x62) fills bits 7 to 13. That gives 0x61, then, with 6 bits
        // left over, 0x31.
        for (char c : text.toCharArray()) {
            buffer |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(buffer & 0xff);
                buffer >>>= 8;
                bits -= 8;
            }
        }
        // Leftover bits short of a full byte are flushed as the last byte.
        if (bits > 0) {
            pdu.write(buffer & 0xff);
        }
        return pdu.toByteArray();
    }

    private static Object field(Class<?> type, String name, Object target) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become assertion errors, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }
}
