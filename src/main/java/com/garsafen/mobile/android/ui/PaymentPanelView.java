package com.garsafen.mobile.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ViewAnimator;

import app.config.Localization;
import app.config.TransactionRequest;
import app.http.ProgressView;
import app.panel.ClientMessage;
import app.panel.PanelStyle;
import platform.SdkVersion;
import app.purchase.ClientAction;
import app.request2.MessageDispatcher;
import logging.Logger;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Provides the associated UI layout and logic for the payment panel widget.
 */
public abstract class PaymentPanelView implements PanelViewContract {

    /** Animator holding the progress and panel views. */
    ViewAnimator viewAnimator;

    /** Panel Layout. */
    LinearLayout panelLayout;

    /** The core payment panel view. */
    WebView webView;

    /** Javascript init url. */
    String initUrl;

    /** Progress Panel */
    ProgressView progressView;

    /** Current panel view state. */
    PanelType viewState = PanelType.SPLASH;

    /** Progress Dialog text. */
    String progressMessaging;

    /** Count of loaded panels. */
    int loadedPartCount;

    /** Screen density information. */
    DisplayDensity displayDensity;

    /**
     * Only read for the panel style in getPanelLayoutInfo.
     */
    private final TransactionRequest panelConfig;

    /** UI thread handler for all messaging. */
    private Handler viewHandler;

    /** Web-page messaging interface. */
    private MessageDispatcher messageBridge;

    /** Reference to the display metrics. */
    private DisplayMetrics displayMetrics;

    /** View builder to oversee async content concurrent content loading. */
    AsyncTask<String, String, String> loaderTask;

    /** Weak reference to context in case memory is needed during Async task loading. */
    WeakReference<Context> contextRef;

    /** Sanitizes panel response data from webpage. */
    private static final UrlQuerySanitizer.IllegalCharacterValueSanitizer urlSanitizer = new UrlQuerySanitizer.IllegalCharacterValueSanitizer(1013);

    /**
     * Constructor.
     *
     * @param contextReference Weak reference to the current context
     * @param displayMetrics Display metrics of the screen
     * @param loc Localized labels
     * @param entryUrl URL of the panel page
     * @param baseMessageHandle Base message handler
     * @param panelConfig Transaction request
     */
    public PaymentPanelView(WeakReference<Context> contextReference, DisplayMetrics displayMetrics, Localization loc, String entryUrl, Handler baseMessageHandle, TransactionRequest panelConfig) {

        // The context is dereferenced without a null check, so it must still be alive during
        // construction.
        this.contextRef = contextReference;
        this.displayMetrics = displayMetrics;
        this.loadedPartCount = 0;
        this.panelConfig = panelConfig;

        //get activity reference
        Context context = this.contextRef.get();

        //Initialize view animator
        this.viewAnimator = new ViewAnimator(context);
        this.viewAnimator.setBackgroundColor(Color.TRANSPARENT);

        //create post-construction handler for pre-populated content
        this.viewHandler = new ViewAnimatorHandler(context.getMainLooper(), new WeakReference<>(this), baseMessageHandle);

        //calculate dimensional sizes and densities of screen type
        DisplayMetrics metrics = this.displayMetrics;
        // The smaller screen side is used, so sizing does not depend on orientation. For example,
        // 1080x1920 gives 1080 either way.
        this.displayDensity = DisplayDensity.forDensity(
                new SdkVersion(Integer.valueOf(Build.VERSION.SDK).intValue()).getDensityResolver().resolve(metrics),
                metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels);

        Logger.debug("Boku View", "Providing screen details for " + this.displayDensity
                + " device.");

        //add default progress messaging view
        ProgressView defaultProgress = ClientMessage.createProgressView(context, loc.getLoadLabel(), this.displayDensity, PanelStyle.DEFAULT);
        // The default progress view is shown while the state is SPLASH, until message 31 replaces
        // it.
        this.viewAnimator.addView(defaultProgress.getView());

        //create messaging centralized for web panel communication
        this.messageBridge = new MessageDispatcher(this, this.viewHandler, urlSanitizer);

        //store default messaging
        this.progressMessaging = loc.getProgressLabel();

        //start loading the web-panel asynchronously
        this.loaderTask = new PanelViewBuilder(this.contextRef, this.viewHandler, this.displayDensity, entryUrl, baseMessageHandle, panelConfig);
        // Started last, because the builder needs the handler and displayDensity created above.
        this.loaderTask.execute("");
    }

    /**
     * Return the view hierarchy associated with this user input panel.
     *
     * @return The view animator.
     */
    @Override
    public final View getView() {
        return this.viewAnimator;
    }

    /**
     * Attempts to resize the panel dynamically with layout params (and outer animator).
     *
     * @param width Panel width
     * @param height Panel height
     */
    protected final void resizePanel(final int width, final int height) {

        //resize panel
        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(width, height);
        // Needs panelLayout and webView from messages 1 and 2; a resize before both arrive throws.
        this.panelLayout.updateViewLayout(webView, panelParams);

        //resize animator
        FrameLayout.LayoutParams animParams = new FrameLayout.LayoutParams(width, height);
        this.viewAnimator.updateViewLayout(this.panelLayout, animParams);
    }

    /**
     * View behavior in the case of an input key.
     *
     * @param keyCode Key code.
     * @return False if the back key was handled, true for any other key.
     */
    @Override
    public final boolean onBackKey(final int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Logger.debug("Boku View", "Caught back key during view state: " + this.viewState);

            //apply appropriate action
            switch (this.viewState) {
                case SPLASH:
                    this.viewHandler.obtainMessage(50, FinishCondition.USER_TERMINATION_PRE_OPTIN).sendToTarget();
                    break;
                case PAYMENT_PANEL:
                    this.viewHandler.obtainMessage(50, FinishCondition.USER_TERMINATION_PRE_OPTIN).sendToTarget();
                    break;
                case INPUT_PROMPT_DIALOG:
                    this.viewHandler.obtainMessage(50, FinishCondition.USER_TERMINATION_PRE_OPTIN).sendToTarget();
                    break;
                case INPUT_ERROR_DIALOG:
                    // Back from the input error returns to the prompt instead of closing.
                    this.viewHandler.obtainMessage(37).sendToTarget();
                    break;
                case PROGRESS:
                    // The first back during progress opens the interruption dialog. A second back
                    // closes as post-optin.
                    this.viewHandler.obtainMessage(33).sendToTarget();
                    break;
                case PROGRESS_INTERRUPTION_DIALOG:
                    this.viewHandler.obtainMessage(50, FinishCondition.USER_TERMINATION_POST_OPTIN).sendToTarget();
                    break;
                case FINAL:
                    this.viewHandler.obtainMessage(50, FinishCondition.TRANSACTION_TERMINATION).sendToTarget();
                    break;
                default:
                    Log.w("Boku View", "Unknown view state setting: " + this.viewState);
            }
            return false;
        }

        return true;
    }

    /**
     * Installs the main messaging package for the boku panel and progress indicator.
     *
     * @param messages Messaging content.
     */
    @Override
    public final void updateMessaging(final Map<String, ClientMessage> messages) {
        if (messages != null) {
            this.messageBridge.onPrepareMessaging(messages);
        }
    }

    /**
     * Applies further modifications to messaging on the current panel.
     *
     * @param messageConfigs Parameters of message extensions per message type.
     */
    @Override
    public final void applyMessaging(final Map<String, ClientMessage> messageConfigs) {
        if (messageConfigs != null) {
            this.messageBridge.onMessagingUpdate(messageConfigs);
        }
    }

    /**
     * Determines view state for possibility of dismissal.
     *
     * @return True if the view state can be dismissed.
     */
    @Override
    public final boolean canDismiss() {
        // The view can be dismissed before the web view arrives or while still in SPLASH.
        if (this.viewState == PanelType.SPLASH || this.webView == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Abstract way to provide panel layout information.
     *
     * @return Panel layout enumeration
     */
    public final PanelStyle getPanelLayoutInfo() {
        return this.panelConfig.getStyle();
    }

    /**
     * Requests an input prompt.
     *
     * @param config Input action configuration.
     */
    @Override
    public final void showInputPrompt(InputActionConfig config) {
        this.viewHandler.obtainMessage(35, config).sendToTarget();
    }

    /**
     * Displays an invalid input error message.
     */
    @Override
    public final void showInputError() {
        this.viewHandler.obtainMessage(36).sendToTarget();
    }

    /**
     * Transitions to progress panel.
     *
     * @param nextClientAction Next client action to be executed.
     */
    @Override
    public final void handleNextAction(ClientAction nextClientAction) {
        // No progress view for a missing action or for input actions.
        if (nextClientAction != null && !nextClientAction.getType().toUpperCase().startsWith("INPUT")) {
            // The state is set right away so the back key maps to the progress behaviour even
            // before message 32 runs.
            this.viewState = PanelType.PROGRESS;
            this.viewHandler.obtainMessage(32).sendToTarget();
        }
    }
}
