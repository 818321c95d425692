package com.garsafen.mobile.android.ui;

/**
 * URLs the panel page navigates to when the user presses one of its buttons.
 */
public enum UrlTrigger {
    BUY("panel://buy"),
    CANCEL("panel://cancel"),
    OK("panel://ok"),
    BACK("panel://back"),
    WAIT("panel://wait"),
    INPUT_ERROR_OK("panel://input-error-ok");

    private final String token;

    UrlTrigger(String token) {
        this.token = token;
    }

    public final String getToken() {
        return token;
    }
}
