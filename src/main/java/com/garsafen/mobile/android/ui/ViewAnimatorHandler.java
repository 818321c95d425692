/*
 * Runs the payment panel's UI state machine on the looper it is given. Each message code does one
 * of four things: records a loaded part, swaps what the view animator shows, pushes a javascript:
 * call into the panel web view, or forwards a result to the payment panel handler. Codes 1, 2, 4
 * and 5 count loaded parts until the panel can open. Codes 31 and 44 form the show-then-resize
 * step that many cases end with, and 50 tears everything down. The panel's viewState field is
 * shared with PaymentPanelView and decides which transitions a message may make. Any exception
 * inside a case is reported to the payment panel handler as code 307.
 */
package com.garsafen.mobile.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.garsafen.mobile.android.HandsetData;
import logging.Logger;
import app.panel.ClientMessage;

import java.lang.ref.WeakReference;

/**
 * Handle UI thread messaging.
 */
final class ViewAnimatorHandler extends Handler {

    /** Reference to parent. */
    private WeakReference<PaymentPanelView> viewRef;

    /** Payment panel handler for user input, step conclusion and errors. */
    private Handler paymentPanelHandler;

    /**
     * Initialize fields.
     * @param looper Looper to run on.
     * @param panelReference WeakReference to view.
     * @param paymentPanelHandler PaymentPanel view handler.
     */
    public ViewAnimatorHandler(final Looper looper, final WeakReference<PaymentPanelView> panelReference, final Handler paymentPanelHandler) {
        // Messages are handled on this looper's thread; PaymentPanelView passes its context's main
        // looper, so every case below may touch views directly.
        super(looper);
        // Held weakly so pending messages do not keep the panel alive; once it is collected,
        // incoming messages are dropped by the checks below.
        this.viewRef = panelReference;
        this.paymentPanelHandler = paymentPanelHandler;
    }

    /**
     * Handle UI thread messages.
     *
     * @param msg Message
     */
    @Override
    public final void handleMessage(final Message msg) {
        // Wrapping every case means a bad payload or a missing view ends in code 307 rather than
        // an exception thrown on the UI thread, for example a cast failure on msg.obj or a null
        // webView before code 2 arrives.
        try {
            if (this.viewRef == null) {
                Logger.debug("Boku View", "View Handler Reference Null");
                return;
            }

            PaymentPanelView panel = this.viewRef.get();
            // The panel has been collected, so there is nothing left to update and the message is
            // dropped without any reply.
            if (panel == null) {
                Logger.debug("Boku View", "View Handler Null");
                return;
            }

            String message;

            switch (msg.what) {
                case 1:
                    Logger.debug("Boku View", "Panel view created.");
                    // Code 1 carries the LinearLayout built by PanelViewBuilder that holds the web
                    // view; cases 31 and 45 later place and size it in the animator.
                    panel.panelLayout = (LinearLayout) msg.obj;
                    panel.loadedPartCount++;
                    // Codes 1, 2, 4 and 5 each add one, so code 6 is sent on the fourth arrival
                    // whatever their order: after 1, 2 and 4 the count is 3, and code 5 makes it
                    // 4. Any later increment sends code 6 again.
                    if (panel.loadedPartCount > 3) {
                        obtainMessage(6).sendToTarget();
                    }
                    return;

                case 2:
                    Logger.debug("Boku View", "Panel web view created.");
                    panel.webView = (WebView) msg.obj;
                    // Focus goes to the web view now, and the touch listener requests it again on
                    // every touch down or up.
                    panel.webView.requestFocus(View.FOCUS_DOWN);
                    panel.webView.setOnTouchListener(new TouchFocusListener());
                    panel.loadedPartCount++;
                    if (panel.loadedPartCount > 3) {
                        obtainMessage(6).sendToTarget();
                    }
                    return;

                case 4:
                    Logger.debug("Boku View", "Panel content loading complete.");
                    // Code 4 comes from the web view client each time a page finishes loading.
                    panel.loadedPartCount++;
                    if (panel.loadedPartCount > 3) {
                        obtainMessage(6).sendToTarget();
                    }
                    return;

                case 5:
                    String initMsg = (String) msg.obj;
                    // The payload is placed into the call unescaped, so it must already be a valid
                    // javascript argument such as a JSON object.
                    String javascript = "javascript: handleMessaging(" + initMsg + ");";
                    Logger.debug("Boku View", "Setting panel initialization url: " + javascript);

                    // Only stored here; case 6 loads it once all four parts have arrived.
                    panel.initUrl = javascript;
                    panel.loadedPartCount++;
                    if (panel.loadedPartCount > 3) {
                        obtainMessage(6).sendToTarget();
                    }
                    return;

                case 6:
                    Logger.debug("Boku View", "Payment panel ready.");

                    //abort if view state has been changed out
                    if (panel.viewState == PanelType.FINAL) {
                        // FINAL means final messaging or a native dialog has already taken over,
                        // so the ready panel is not opened over it.
                        return;
                    }

                    //open panel
                    panel.webView.loadUrl(panel.initUrl);

                    //enable buy button
                    panel.webView.loadUrl("javascript: setBuyButtonEnabled(true);");

                    //switch to the payment panel state after a delay
                    this.sendMessageDelayed(obtainMessage(7), 1000);
                    return;

                case 7: //show the payment panel
                    // Runs one second after case 6 issued the init and buy-button calls, then
                    // shows the panel at the size DisplayDensity gives for PAYMENT_PANEL.
                    panel.viewState = PanelType.PAYMENT_PANEL;
                    obtainMessage(31, panel.displayDensity.getLayoutParams(panel.viewState)).sendToTarget();
                    return;

                case 8:
                    Logger.debug("Boku View", "Panel content loading failure.");
                    // Code 8 comes from the web view client when loading fails; how the error
                    // looks is left to the panel subclass.
                    panel.showLoadError();
                    return;

                case 21:
                    Logger.debug("Boku View", "User pressed Buy.");
                    // Code 21 is sent when a requested URL contains the buy trigger token; the
                    // purchase step itself belongs to the panel subclass.
                    panel.onBuyPressed();
                    return;

                case 22:
                    Logger.debug("Boku View", "User pressed Wait.");
                    // Wait takes the same progress transition as case 32, by message rather than a
                    // direct call.
                    obtainMessage(32).sendToTarget();
                    return;

                case 23: //forward user input to the payment panel
                    String userInput = (String) msg.obj;
                    // Input text goes to the payment panel handler as code 115; break leaves the
                    // switch just like the returns in other cases.
                    this.paymentPanelHandler.obtainMessage(115, userInput).sendToTarget();
                    break;

                case 32:
                    Logger.debug("Boku View", "View change - Progress");
                    // Set first, so a back key pressed while progress shows is turned into code 33
                    // by onBackKey.
                    panel.viewState = PanelType.PROGRESS;

                    //create default progress message
                    Context context = panel.contextRef.get();
                    // If the context has been collected, progressView keeps its earlier value, and
                    // that older view is the one re-added below.
                    if (context != null) {
                        // A new progress view is built each time, with the latest text saved by
                        // case 42 and the panel's style.
                        panel.progressView = ClientMessage.createProgressView(context, panel.progressMessaging,
                            panel.displayDensity, panel.getPanelLayoutInfo());
                    }

                    // The animator is emptied so the progress view becomes its only child.
                    panel.resetView();
                    panel.viewAnimator.removeAllViews();
                    panel.showProgressView();
                    panel.viewAnimator.addView(panel.progressView.getView());

                    //set up dialog messaging
                    message = "javascript: setMessagingType(" + "\"" + MessagingType.TwoButtonDialog + "\");";
                    // The page is switched to two-button dialog messaging while progress shows;
                    // case 33 sets the same type before the panel is brought back for an
                    // interruption.
                    panel.webView.loadUrl(message);
                    return;

                case 33:
                    Logger.debug("Boku View", "View change - Panel dialog");
                    // Code 33 comes from the back key during progress. The panel returns in
                    // PROGRESS_INTERRUPTION_DIALOG state, and case 41 later checks that state to
                    // skip re-adding the panel.
                    message = "javascript: setMessagingType(" + "\"" + MessagingType.TwoButtonDialog + "\");";
                    panel.webView.loadUrl(message);

                    //toggle back to panel
                    panel.viewState = PanelType.PROGRESS_INTERRUPTION_DIALOG;
                    obtainMessage(31, panel.displayDensity.getLayoutParams(panel.viewState)).sendToTarget();
                    return;

                case 31: //show the payment panel layout
                    Logger.debug("Boku View", "View change - Boku Panel");

                    //clean up ui
                    panel.resetView();
                    // Whatever the animator held, progress view or panel, is replaced by the panel
                    // layout alone.
                    panel.viewAnimator.removeAllViews();

                    //add panel
                    ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) msg.obj;
                    // Params are the size DisplayDensity picks for a state; null falls back to the
                    // layout's own parameters.
                    if (params != null) {
                        panel.viewAnimator.addView(panel.panelLayout, params);
                    } else {
                        panel.viewAnimator.addView(panel.panelLayout);
                    }

                    // Every panel display ends with code 44, which calls the page's resize
                    // handler.
                    obtainMessage(44).sendToTarget();
                    return;

                case 34:
                    Logger.debug("Boku View", "View change - Native Dialog");

                    //clean up ui
                    panel.resetView();
                    // The native dialog replaces the panel entirely: the animator is left empty
                    // while the AlertDialog is shown.
                    panel.viewAnimator.removeAllViews();

                    //display dialog and let listeners handle user interactions
                    AlertDialog dialog = (AlertDialog) msg.obj;
                    dialog.show();
                    return;

                case 35:
                    Logger.debug("Boku View", "View change - Input Prompt Dialog");

                    //track previous state
                    PanelType previousState = panel.viewState;
                    // The state changes before the checks below, so it stays INPUT_PROMPT_DIALOG
                    // even when the step is concluded with code 116.
                    panel.viewState = PanelType.INPUT_PROMPT_DIALOG;

                    //read input
                    InputActionConfig inputConfig = (InputActionConfig) msg.obj;
                    // A null config or a blank name cannot form a prompt, so the payment panel
                    // handler is told with code 116 to conclude the step.
                    if (inputConfig == null) {
                        Logger.debug("Boku View", "Input action configuration not available, concluding step.");
                        this.paymentPanelHandler.obtainMessage(116).sendToTarget();
                        return;
                    }

                    String inputName = inputConfig.getName();
                    String defaultInputValue = inputConfig.getDefaultValue();
                    String inputHint = inputConfig.getHint();
                    String inputErrorMessage = inputConfig.getErrorMessage();
                    if (HandsetData.isBlank(inputName)) {
                        Logger.debug("Boku View", "Invalid input action configuration, concluding step.");
                        this.paymentPanelHandler.obtainMessage(116).sendToTarget();
                        return;
                    }

                    //initialize js
                    message = "javascript: promptInput("
                            + toJsString(inputName) + ", "
                            + toJsString(defaultInputValue) + ", "
                            + toJsString(inputHint) + ", "
                            + toJsString(inputErrorMessage)
                            + ")";
                    // Each value goes through toJsString, so quotes or parentheses in the config
                    // arrive escaped and cannot break out of the promptInput call; a null value
                    // arrives as the string "null".
                    Logger.debug("Boku View", "Initializing input prompt: " + message);
                    panel.webView.loadUrl(message);


                    //initialize view and listeners
                    if (previousState == PanelType.PROGRESS) {
                        // Coming from progress, the animator holds only the progress view, so the
                        // panel is re-added through case 31 at default size. From any other state
                        // it is already shown and only needs a resize.
                        params = panel.displayDensity.getDefaultLayoutParams();
                        obtainMessage(31, params).sendToTarget();
                    } else {
                        obtainMessage(44).sendToTarget();
                    }

                    return;

                case 36:
                    // The error only toggles from the prompt, so repeated or stray code 36
                    // messages are ignored.
                    if (panel.viewState != PanelType.INPUT_PROMPT_DIALOG) {
                        return;
                    }

                    Logger.debug("Boku View", "View change - Toggle to Input Error Dialog");
                    panel.viewState = PanelType.INPUT_ERROR_DIALOG;

                    //show invalid input error message
                    message = "javascript: setMessagingType(" + "\"" + MessagingType.InputErrorDialog + "\");";
                    panel.webView.loadUrl(message);

                    //resize and display
                    obtainMessage(44).sendToTarget();
                    return;

                case 37:
                    // Code 37 comes from the error dialog's OK trigger or the back key; outside
                    // INPUT_ERROR_DIALOG it does nothing, so the prompt is restored only once.
                    if (panel.viewState != PanelType.INPUT_ERROR_DIALOG) {
                        return;
                    }

                    Logger.debug("Boku View", "View change - Toggle to Input Prompt Dialog");
                    panel.viewState = PanelType.INPUT_PROMPT_DIALOG;

                    //show input prompt
                    message = "javascript: setMessagingType(" + "\"" + MessagingType.InputPromptDialog + "\");";
                    panel.webView.loadUrl(message);

                    //resize and display
                    obtainMessage(44).sendToTarget();
                    return;

                case 41: //apply JSON panel messaging
                    Logger.debug("Boku View", "Apply Boku panel messaging.");
                    // FINAL is entered once: the first final messaging wins, and a later native
                    // dialog (case 43) or code 6 is then ignored as well.
                    if (panel.viewState == PanelType.FINAL) {
                        return;
                    }

                    // The earlier state decides the layout step below, after viewState has been
                    // overwritten.
                    PanelType stateMemento = panel.viewState;

                    panel.viewState = PanelType.FINAL;

                    message = (String) msg.obj; //JSON panel messaging
                    Logger.debug("Boku View", "Applying panel messaging via JSON: " + message);
                    // The JSON is inserted unescaped, like the init payload in case 5.
                    panel.webView.loadUrl("javascript: handleMessaging(" + message + ");");

                    //initialize web view size if necessary
                    if (stateMemento != PanelType.PROGRESS_INTERRUPTION_DIALOG) {
                        // From the interruption dialog the panel is already in the animator, so
                        // only a resize is asked. From any other state it is re-added at the FINAL
                        // size.
                        params = panel.displayDensity.getLayoutParams(panel.viewState);
                        obtainMessage(31, params).sendToTarget();
                    } else {
                        obtainMessage(44).sendToTarget();
                    }

                    return;

                case 42:
                    Logger.debug("Boku View", "Apply progress messaging.");
                    message = (String) msg.obj; //default progress content
                    // The text is applied to a progress view that already exists and saved for
                    // case 32 to use on the next one; sent before any progress, it only changes
                    // the saved text.
                    if (panel.progressView != null) {
                        panel.progressView.setMessage(message);
                    }

                    //save content for future use
                    panel.progressMessaging = message;
                    return;

                case 43:
                    Logger.debug("Boku View", "Apply native dialog messaging.");
                    if (panel.viewState == PanelType.FINAL) {
                        return;
                    }

                    //clean up ui and state
                    panel.viewState = PanelType.FINAL;
                    // The builder checks isCancelled before posting codes 1 and 2, so a delivery
                    // still pending is skipped.
                    panel.loaderTask.cancel(true);

                    //extract dialog messaging
                    NativeDialogContent dialogContent = (NativeDialogContent) msg.obj;

                    // Without a context no dialog can be built, so the step ends at once with
                    // TRANSACTION_TERMINATION.
                    context = panel.contextRef.get();
                    if (context != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(dialogContent.getHeader());
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.setMessage(dialogContent.getBody());
                        // Not cancelable, so the only way out is the button, which posts code 50.
                        builder.setCancelable(false);
                        builder.setPositiveButton(dialogContent.getButtonText(), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Runs later when the button is pressed, so the close goes through
                                // the same case 50 cleanup as any other.
                                obtainMessage(50, FinishCondition.TRANSACTION_TERMINATION).sendToTarget();
                            }
                        });
                        // The dialog is shown by case 34, after the animator has been emptied.
                        obtainMessage(34, builder.create()).sendToTarget();
                    } else {
                        obtainMessage(50, FinishCondition.TRANSACTION_TERMINATION).sendToTarget();
                    }
                    return;

                case 44: //handle web-facing size change request
                    // Only asks the page to handle resizing; the native resize happens in case 45
                    // with the dimensions it carries.
                    panel.webView.loadUrl("javascript: handleResizeRequest();");
                    return;

                case 45: //handle native size change execution
                    PanelDimensions panelDimensions = (PanelDimensions) msg.obj;

                    int width = panelDimensions.getWidth();
                    int height = panelDimensions.getHeight();
                    Logger.debug("Boku View", "Executing panel resize to: " + width + "x" + height);
                    // resizePanel sets the same width and height on the web view inside the panel
                    // layout and on the panel layout inside the animator.
                    panel.resizePanel(width, height);
                    return;

                case 50: //request view close
                    Logger.debug("Boku View", "ViewChange - Finish");

                    // Stops the builder's delivery of parts in case the panel closes before it
                    // finishes.
                    panel.loaderTask.cancel(true);

                    //clear outstanding messages
                    this.removeMessages(1);
                    // Every code this handler acts on is purged, including other pending 50s, so
                    // nothing queued before the close runs against the torn-down panel. The
                    // message being handled is already out of the queue.
                    this.removeMessages(2);
                    this.removeMessages(4);
                    this.removeMessages(5);
                    this.removeMessages(6);
                    this.removeMessages(7);
                    this.removeMessages(8);
                    this.removeMessages(21);
                    this.removeMessages(22);
                    this.removeMessages(23);
                    this.removeMessages(31);
                    this.removeMessages(32);
                    this.removeMessages(33);
                    this.removeMessages(34);
                    this.removeMessages(35);
                    this.removeMessages(36);
                    this.removeMessages(37);
                    this.removeMessages(41);
                    this.removeMessages(42);
                    this.removeMessages(43);
                    this.removeMessages(44);
                    this.removeMessages(45);
                    this.removeMessages(50);

                    panel.resetView();
                    panel.viewAnimator.removeAllViews();

                    // webView is still null if the close came before code 2 delivered it.
                    if (panel.webView != null) {
                        panel.webView.destroy();
                    }

                    // closeView gets the reason chosen by the sender, e.g.
                    // USER_TERMINATION_PRE_OPTIN for a back key on the splash or the panel.
                    panel.closeView((FinishCondition) msg.obj);
                    return;

                default:
                    // Unknown codes are only logged; no state changes.
                    Log.w("Boku View", "Unknown AnimatorHandler message: " + msg.what);
            }
        } catch (Exception e) {
            Log.d("Boku View", "Uncaught Throwable", e);
            // Code 307 is the same failure code PanelViewBuilder sends to this base handler for
            // its own errors.
            this.paymentPanelHandler.obtainMessage(307).sendToTarget();
        }
    }

    /**
     * Formats a value as a double-quoted javascript string literal.
     *
     * @param value Text value, may be null.
     * @return Quoted javascript string literal.
     */
    private static String toJsString(final String value) {
        // String.valueOf turns null into the four letters null, so a missing value reaches the
        // page as the string "null", not a javascript null.
        String text = String.valueOf(value);
        // Two extra slots hold the quotes; escapes make the result longer, and the builder grows
        // as needed.
        StringBuilder sb = new StringBuilder(text.length() + 2);
        sb.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only ASCII letters, digits and space pass through; everything else, including
            // quotes, backslashes and non-ASCII text, is escaped, so the literal can never close
            // early.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ') {
                sb.append(c);
            } else {
                // A char is one UTF-16 unit, so its hex has at most four digits. A character
                // outside the basic plane becomes two escapes, one per surrogate.
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                // Zero padding makes exactly four digits: a double quote gives hex 22 and is
                // written as backslash, u, 0022, and é gives e9, written as 00e9.
                for (int p = hex.length(); p < 4; p++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        sb.append('"');
        return sb.toString();
    }
}
