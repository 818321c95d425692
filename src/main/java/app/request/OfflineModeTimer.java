/*
 * Simulates a payment offline for demo use, without any network call. The CountDownTimer runs for
 * 12 seconds and ticks every 2 seconds. Each tick sends the panel view a one-entry map with an
 * in-progress text. When the timer finishes, it sends a fixed success dialog with a header, a body
 * and a button.
 */
package app.request;

import android.os.CountDownTimer;

import logging.Logger;
import app.panel.ClientMessage;

import com.garsafen.mobile.android.ui.PanelViewContract;

import java.util.HashMap;
import java.util.Map;

/**
 * CountDownTimer contract, which finishes out messaging
 * Note: This is purely for demo mode
 */
public final class OfflineModeTimer extends CountDownTimer {

    // ---------------------------------------------------------------
    // Members
    // ---------------------------------------------------------------
    private PanelViewContract panelView;

    // ---------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------

    /**
     * 12 second timeout, 2 second ticks
     */
    public OfflineModeTimer( PanelViewContract panelView ) {
        // Total of 12000 ms with 2000 ms ticks, so onTick fires several times before onFinish.
        super(12000, 2000);
        this.panelView = panelView;
    }

    // ---------------------------------------------------------------
    // Contract
    // ---------------------------------------------------------------

    @Override
    /**
     * Shows the in-progress message.
     */
    public void onTick( long millisUntilFinished ) {
        Logger.debug("Offline Mode", "Tick: " + millisUntilFinished);

        Map<String, ClientMessage> dialog = null;
        String inProgressMsg;
        // The cutoff is strict. A tick with 6000 ms left shows the sending text, while one with
        // exactly 5000 or with 4000 ms left shows the processing text.
        if(millisUntilFinished > 5000) {
            inProgressMsg="Sending order...";
        } else {
            inProgressMsg="Processing order...";
        }

        // A new map is built on each tick, holding only the INPROGRESS entry keyed by the
        // message's own key.
        dialog = new HashMap<String, ClientMessage>();
        ClientMessage inProgressMessage = new ClientMessage("INPROGRESS", inProgressMsg);
        dialog.put(inProgressMessage.getKey(), inProgressMessage);
        this.panelView.applyMessaging(dialog);
    }

    /**
     * Shows the payment success dialog.
     */
    public void onFinish() {
        Map<String, ClientMessage> dialog = null;


        // The three texts are fixed English strings rather than localized ones, stored under the
        // standard dialog header, body and first button keys.
        dialog = new HashMap<String, ClientMessage>();
        ClientMessage headerMessage = new ClientMessage("DIALOG_HEADER", "Success");
        dialog.put(headerMessage.getKey(), headerMessage);

        ClientMessage bodyMessage = new ClientMessage("DIALOG_BODY", "Payment complete. Your phone bill was charged.");
        dialog.put(bodyMessage.getKey(), bodyMessage);

        ClientMessage buttonMessage = new ClientMessage("DIALOG_BUTTON1","OK");
        dialog.put(buttonMessage.getKey(), buttonMessage);

        this.panelView.applyMessaging(dialog);

    }
}
