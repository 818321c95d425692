package com.garsafen.mobile.android.ui;

import android.view.View;

import app.panel.ClientMessage;
import app.purchase.ClientAction;

import java.util.Map;

/**
 * Implemented by PaymentPanelView, whose handler calls the last four methods during view
 * transitions.
 */
public interface PanelViewContract {

    /**
     * Return the view hierarchy associated with this user input panel.
     *
     * @return The root view.
     */
    View getView();

    /**
     * View behavior in the case of an input key.
     *
     * @param keyCode Key code.
     * @return False if the back key was handled, true for any other key.
     */
    boolean onBackKey(int keyCode);

    /**
     * Installs the main messaging package for the boku panel and progress indicator.
     *
     * @param messages Messaging content.
     */
    void updateMessaging(Map<String, ClientMessage> messages);

    /**
     * Applies further modifications to messaging on the current panel.
     *
     * @param messageConfigs Parameters of message extensions per message type.
     */
    void applyMessaging(Map<String, ClientMessage> messageConfigs);

    /**
     * Determines view state for possibility of dismissal.
     *
     * @return True if the view state can be dismissed.
     */
    boolean canDismiss();

    /**
     * Requests an input prompt.
     *
     * @param config Input action configuration.
     */
    void showInputPrompt(InputActionConfig config);

    /**
     * Displays an invalid input error message.
     */
    void showInputError();

    /**
     * Transitions to progress panel.
     *
     * @param nextClientAction Next client action to be executed.
     */
    void handleNextAction(ClientAction nextClientAction);

    /**
     * Proceed with buy payment action.
     */
    void onBuyPressed();

    /**
     * Called by message 50 after queued messages are cleared and the web view is destroyed.
     */
    void closeView(FinishCondition finishCondition);

    /**
     * Called before removeAllViews in messages 31, 32, 34 and 50.
     */
    void resetView();

    /**
     * Called in message 32 between removing all views and adding the progress view.
     */
    void showProgressView();

    /**
     * Called when the web view reports a load error through message 8.
     */
    void showLoadError();
}
