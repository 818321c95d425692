/*
 * Holds one keyed message text from an API response. ResponseParser creates it with a key and null
 * text and appends the element text through setMessage, while Response stores it in a map under
 * getKey.
 */
package app.panel;

import android.content.Context;

import com.garsafen.mobile.android.ui.DisplayDensity;

import app.http.ProgressView;

/**
 * The ClientMessage class holds a keyed textual message from an API response.
 */
public final class ClientMessage {

    private String key;
    private String message;

    public ClientMessage() {}

    public ClientMessage(String msgKey, String msg) {

        key = msgKey;
        message = msg;
    }

    /**
     * Static factory only: it uses no message state and just builds a ProgressView from the given
     * arguments.
     */
    public static ProgressView createProgressView(
        final Context context, final String key,
        final DisplayDensity displayDensity,
        final PanelStyle panelStyle) {

        return new ProgressView(context, key, displayDensity, panelStyle);
    }

    public final String getKey() {

        return key;
    }

    public final String getMessage(){

        return message;
    }

    public final void setMessage(final String msg) {

        message = msg;
    }
}
