/*
 * Six message kinds. The page script sees the constant names, so renaming one changes what the
 * script receives.
 */
package com.garsafen.mobile.android.ui;

/**
 * Messaging types handed to the panel page's script; the names reach it as they are.
 */
public enum MessagingType {
    PanelInitialization,
    Progress,
    OneButtonDialog,
    TwoButtonDialog,
    InputPromptDialog,
    InputErrorDialog
}
