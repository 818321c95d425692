package com.garsafen.mobile.android.ui;

import app.panel.ClientMessage;

import java.util.Map;

/**
 * Extracted dialog messages from client messaging notation.
 */
public final class NativeDialogContent {

    /** Dialog header placeholder. */
    private String header;

    /** Dialog body placeholder. */
    private String body;

    /** Dialog button text placeholder. */
    private String buttonText;

    /**
     * Constructor.
     * @param dialogMessaging Map of dialog client messaging.
     */
    public NativeDialogContent(final Map<String, ClientMessage> dialogMessaging) {

        // The map must be non-null. Header and body fall back to fixed English text when their key
        // is absent.
        ClientMessage headerMsg = dialogMessaging.get("DIALOG_HEADER");
        this.header = (headerMsg != null) ? headerMsg.getMessage() :
                "Error";

        ClientMessage bodyMsg = dialogMessaging.get("DIALOG_BODY");
        this.body = (bodyMsg != null) ? bodyMsg.getMessage() :
                "An unknown error occurred. Try again later.";

        ClientMessage button1Msg = dialogMessaging.get("DIALOG_BUTTON1");
        // With no DIALOG_BUTTON1 entry the button text is an empty string.
        this.buttonText = (button1Msg != null) ? button1Msg.getMessage() : "";
    }

    /**
     * Getter on the dialog header.
     * @return The dialog header.
     */
    public final String getHeader() {
        return this.header;
    }

    /**
     * Getter on the dialog body.
     * @return The dialog body.
     */
    public final String getBody() {
        return this.body;
    }

    /**
     * Getter on the dialog button text.
     * @return The dialog button text.
     */
    public final String getButtonText() {
        return this.buttonText;
    }
}
