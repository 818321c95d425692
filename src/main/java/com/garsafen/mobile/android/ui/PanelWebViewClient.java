package com.garsafen.mobile.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import logging.Logger;

import java.lang.ref.WeakReference;

/**
 * Real time monitors loading activities as well as page traversal.
 */
public class PanelWebViewClient extends WebViewClient {

    /** Tag for log output. */
    private static final String LOG_TAG = PanelWebViewClient.class.getCanonicalName();

    /** Reference to weak context. */
    private WeakReference<Context> contextRef;

    /** Reference to main view handler. */
    private Handler viewHandler;

    /**
     * Constructor.
     * @param contextReference Weak reference to context.
     * @param viewHandler main view handler.
     */
    public PanelWebViewClient(WeakReference<Context> contextReference, Handler viewHandler) {
        this.contextRef = contextReference;
        this.viewHandler = viewHandler;
    }

    /**
     * Notifies the view handler when the page has finished loading.
     *
     * @param view The web view.
     * @param url The loaded url.
     */
    @Override
    public void onPageFinished(WebView view, String url) {

        // Every page-finished event counts as one loaded part in the view handler.
        this.viewHandler.obtainMessage(4, view).sendToTarget();
    }

    /**
     * If the web UI itself invokes an open URL command (via its js API), then this method will
     * handle it. In some cases, the URL is itself a command such as BUY OK CANCEL BACK etc. and
     * requires that we handle it appropriately. Other urls are opened in the browser.
     * 
     * @param view The web view.
     * @param url The requested url.
     * @return Always true.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The full URL is logged here, including any query parameters.
        Logger.debug(LOG_TAG, "shouldOverrideUrlLoading(): user asked for: url=[" + url + "]");

        // Tokens are checked as substrings in this order, and the first match wins. A URL
        // containing two tokens takes the earlier branch.
        if (url.indexOf(UrlTrigger.BUY.getToken()) >= 0) {
            this.viewHandler.obtainMessage(21).sendToTarget();
        } else if (url.indexOf(UrlTrigger.CANCEL.getToken()) >= 0) {
            this.viewHandler.obtainMessage(50, FinishCondition.USER_TERMINATION_PRE_OPTIN).sendToTarget();
        } else if (url.indexOf(UrlTrigger.OK.getToken()) >= 0) {
            this.viewHandler.obtainMessage(50, FinishCondition.TRANSACTION_TERMINATION).sendToTarget();
        } else if (url.indexOf(UrlTrigger.BACK.getToken()) >= 0) {
            this.viewHandler.obtainMessage(50, FinishCondition.USER_TERMINATION_POST_OPTIN).sendToTarget();
        } else if (url.indexOf(UrlTrigger.WAIT.getToken()) >= 0) {
            this.viewHandler.obtainMessage(22).sendToTarget();
        } else if (url.indexOf(UrlTrigger.INPUT_ERROR_OK.getToken()) >= 0) {
            // Checked after OK. If this URL also contains the OK token, it is treated as OK.
            this.viewHandler.obtainMessage(37).sendToTarget();
        } else {
            Logger.debug(LOG_TAG, "Load url in browser: " + url);
            Intent browserIntent = new Intent();
            browserIntent.setAction(Intent.ACTION_VIEW);
            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Any other URL is handed to an external viewer. Returning true keeps the web view on
            // the panel page.
            browserIntent.setData(Uri.parse(url));

            Context context = this.contextRef.get();
            // If the context has been collected, or no app can open the link, it is dropped.
            if (context != null) {
                try {
                    context.startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    Logger.debug(LOG_TAG, "No app opens url: " + url);
                }
            }
        }

        return true;
    }

    /**
     * Reports a panel loading failure to the view handler.
     *
     * @param view WebView
     * @param errorCode Error code
     * @param description Error description
     * @param failingUrl Url that caused the error
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Logger.debug(LOG_TAG, "Panel loading failed. Url attempted: " + failingUrl + " description: "
                + description);
        // A load error shows the error view through 8. It does not count as a loaded part.
        this.viewHandler.obtainMessage(8).sendToTarget();
    }
}
