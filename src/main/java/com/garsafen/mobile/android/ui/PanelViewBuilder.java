package com.garsafen.mobile.android.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import app.config.EnvConfig;
import app.config.TransactionRequest;
import app.request2.MessageDispatcher;
import logging.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the payment panel view and hands its parts to the view handler.
 */
public final class PanelViewBuilder extends AsyncTask<String, String, String> {

    /** The panel view. */
    private View container;

    /** The web view component that holds the panel content. */
    private WebView webView;

    /** Weak context reference. */
    private WeakReference<Context> contextRef;

    /** Handler to message to the panel view during building. */
    private Handler viewHandler;

    /** Display details for panel sizing. */
    private DisplayDensity displayDensity;

    /** URL of the panel page. */
    private String entryUrl;

    /** Base handler to messaging during errors. */
    private Handler messageHandler;

    /** Transaction request supplying merchant and network details. */
    private TransactionRequest panelConfig;

    /**
     * Must run on the UI thread while the context is still alive, because the WebView is created
     * from contextReference.get() right here.
     */
    public PanelViewBuilder(WeakReference<Context> contextReference, Handler viewHandler, DisplayDensity displayDensity,
                            String entryUrl, Handler messageHandler, TransactionRequest panelConfig) {
        this.contextRef = contextReference;
        this.viewHandler = viewHandler;
        this.displayDensity = displayDensity;
        this.entryUrl = entryUrl;
        this.messageHandler = messageHandler;
        this.panelConfig = panelConfig;

        //create web view component
        this.webView = new WebView(contextReference.get());
        // A transparent background lets the layout behind the panel show through.
        this.webView.setBackgroundColor(Color.TRANSPARENT);

        //disable hardware acceleration on post honeycomb devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                // Looked up by reflection. Any failure is only logged, and the web view keeps its
                // default layer type.
                Method method = View.class.getMethod("setLayerType", int.class, Paint.class);
                method.invoke(this.webView, View.LAYER_TYPE_SOFTWARE, null);
            } catch (InvocationTargetException e) {
                Log.e("View Builder", "Failed to invoke method", e);
            } catch (NoSuchMethodException e) {
                Log.e("View Builder", "Failed to invoke method", e);
            } catch (IllegalAccessException e) {
                Log.e("View Builder", "Failed to invoke method", e);
            }
        }
    }

    /**
     * Setup any elements of the view that can be done on the UI thread.
     */
    @Override
    protected final void onPreExecute() {

        Context context = this.contextRef.get();
        if (context != null) {

            // If the context is gone, container stays null and the background step cancels the
            // task.
            LinearLayout stage = new LinearLayout(context);
            stage.setOrientation(LinearLayout.VERTICAL);
            stage.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            stage.setBackgroundColor(Color.TRANSPARENT);

            // The URL starts loading before the web view is attached. Its page-finished message 4
            // therefore counts toward the four parts.
            this.loadPanelUrl();

            android.view.ViewGroup.LayoutParams params =
                    new android.view.ViewGroup.LayoutParams(
                            this.displayDensity.getLayoutWidth(),
                            this.displayDensity.getLayoutHeight());

            stage.addView(this.webView, params);

            this.container = stage;
        }

        super.onPreExecute();
    }

    /**
     * Delivers the built panel parts to the view handler, off the UI thread.
     * @return Always null.
     */
    private String loadPanelInBackground() {
        try {
            // Without a container neither part is sent, so the handler never reaches four loaded
            // parts.
            if (this.container == null) {
                this.cancel(true);
            }

            if (!this.isCancelled()) {
                // Handler messages can be sent from this background thread; the handler processes
                // them on the UI looper.
                this.viewHandler.obtainMessage(1, this.container).sendToTarget();
            }

            //deliver web resource
            if (!this.isCancelled()) {
                // The web view is sent only after the container. Both arrive in order on the
                // handler's queue.
                this.viewHandler.obtainMessage(2, this.webView).sendToTarget();
            }
        } catch(Exception e) {
            Log.e("View Builder", "Boku Caught Exception", e);
            if (this.messageHandler != null) {
                this.messageHandler.obtainMessage(307).sendToTarget();
            }
        }

        return null;
    }

    /**
     * Configures the web view and loads the panel URL.
     */
    private void loadPanelUrl() {

        //chrome wrapper
        this.webView.setWebChromeClient(new WebChromeClient());

        //link WebView client with view Handler
        PanelWebViewClient webViewClient = new PanelWebViewClient(this.contextRef, this.viewHandler);
        this.webView.setWebViewClient(webViewClient);

        //ui settings
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.getSettings().setJavaScriptEnabled(true);

        //attach java JS-facing listeners
        PanelResizer panelResizer = new PanelResizer(this.viewHandler, this.displayDensity);
        // These names are the javascript globals the page calls into.
        this.webView.addJavascriptInterface(panelResizer, "resizer");

        PanelInputHandler inputHandler = new PanelInputHandler(this.viewHandler);
        this.webView.addJavascriptInterface(inputHandler, "inputHandler");

        /*
         * Default configuration; the result is not used.
         */
        Configuration configuration = new Configuration();
        configuration.setToDefaults();

        /*
         * Build the payment panel URL with display, locale, credential and merchant parameters.
         */
        URL panelUrl = null;
        try {
            Map<String, String> keyValues = new HashMap<>();
            // The page's width and height come from DisplayDensity apart from the layout size.
            keyValues.put("width", Integer.toString(this.displayDensity.getPageWidth()));
            keyValues.put("height", Integer.toString(this.displayDensity.getPageHeight()));
            keyValues.put("density", Integer.toString(this.displayDensity.getDpi()));
            keyValues.put("scaling", this.displayDensity.getScalingMode());
            keyValues.put("locale", Locale.getDefault().toString());
            keyValues.put("username", EnvConfig.getInstance().getWebcontentUsername());
            keyValues.put("password", EnvConfig.getInstance().getWebcontentPassword());
            keyValues.put("merchant-id", this.panelConfig.getMerchantId());
            keyValues.put("service-id", this.panelConfig.getServiceId());
            keyValues.put("mcc", this.panelConfig.getMcc());
            keyValues.put("mnc", this.panelConfig.getMnc());
            keyValues.put("country", this.panelConfig.getCountry());
            String accessToken = "";
            // The signed URL also carries the web content username and password as query
            // parameters.
            String requestSignerEntry = MessageDispatcher.signRequestUrl(this.entryUrl, keyValues, accessToken);
            panelUrl = new URL(requestSignerEntry);
        } catch (MalformedURLException murle) {
            Logger.error("View Builder", "Malformed url exception: " + murle.toString());
        }

        String url = panelUrl.toString();
        //query parameters carry credentials, keep them out of the log
        int queryStart = url.indexOf('?');
        Logger.info("View Builder", "Payment panel loading url: " + (queryStart >= 0 ? url.substring(0, queryStart) : url));

        this.webView.loadUrl(url);
    }

    @Override
    protected String doInBackground(String... uri) {
        // Always returns null; the result is not used.
        return this.loadPanelInBackground();
    }


}
