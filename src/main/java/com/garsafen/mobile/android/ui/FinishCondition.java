/*
 * One transaction-driven end and two user exits, split at opt-in.
 */
package com.garsafen.mobile.android.ui;

/**
 * Why the payment flow was closed.
 */
public enum FinishCondition {
    TRANSACTION_TERMINATION,
    USER_TERMINATION_PRE_OPTIN,
    USER_TERMINATION_POST_OPTIN
}
