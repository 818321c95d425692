/*
 * Seven view states, from the splash through the dialogs to the final one.
 */
package com.garsafen.mobile.android.ui;

/**
 * The states of the panel view.
 */
public enum PanelType {
    SPLASH,
    PAYMENT_PANEL,
    INPUT_PROMPT_DIALOG,
    INPUT_ERROR_DIALOG,
    PROGRESS,
    PROGRESS_INTERRUPTION_DIALOG,
    FINAL
}
