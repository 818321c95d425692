/*
 * Runs a payment panel as an activity: onCreate builds the transaction request from the launching
 * intent, gathers SIM, country, network and phone-number data, installs the panel view and either
 * posts 101 to start the online purchase or fills in demo strings. All later progress goes through
 * UiHandler, a state machine on the main looper keyed by message codes that background tasks,
 * timers, the SMS receiver and PanelCallbacks post to it. Background workers wait on two
 * semaphores that the handler releases when an SMS arrives or an input page is finished. Terminal
 * states store transactionResult and broadcast it, and finish() always turns that result into the
 * activity's return intent.
 */
package com.garsafen.mobile.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.garsafen.mobile.android.ui.InputActionConfig;
import com.garsafen.mobile.api.Common;
import com.garsafen.mobile.android.ui.PanelViewContract;

import carrier.CarrierInfo;
import carrier.SimNotReadyException;
import app.config.EnvConfig;
import app.config.Localization;
import app.config.TransactionRequest;
import app.http.HttpHandler;
import logging.Logger;
import logging.SwitchableLogger;
import optin.OptInTask;
import app.panel.ClientMessage;
import app.purchase.ClientAction;
import app.purchase.IncomingSmsMessage;
import app.purchase.PurchaseInfo;
import app.request.OfflineModeTimer;
import app.request.PaymentTimeoutTimer;
import app.request.ResponseParsingTask;
import app.request.TransactionCallTask;
import app.response.Response;
import app.sms.RetryPolicy;
import app.sms.SmsReceiverFactory;
import app.sms.SmsScheduler;
import app.sms.SmsSenderFactory;
import verify.TransactionVerifier;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

/**
 * The main activity class for the panel. This class is the launcher activity for
 * the payment panel.
 */
public class PaymentPanelActivity extends Activity implements DialogInterface.OnDismissListener {

    /**
     * Used both as a handler message code and as the switch label that shows the error dialog.
     */
    private static final int INTERNAL_APP_ERROR = 307;

    /**
     * Public so the view callbacks log under the same tag.
     */
    public static final String LOG_TAG = "Mobile Panel";

    /**
     * The activity result code returned to the calling class.
     */
    private int resultCode = Activity.RESULT_OK;

    /**
     * The transaction termination object containing response and result codes.
     */
    Response transactionResult;

    /**
     * Start with zero permits; one permit is released per received SMS (107) and per completed
     * input page (116), and both semaphores are handed to OptInTask.
     */
    private Semaphore smsPermits;
    private Semaphore pageSemaphore;

    private HandsetData environment;

    /**
     * Country code taken from the SIM, the network or the developer configuration
     */
    private String countryCode;

    private String msisdn;

    /**
     * Overwritten in onCreate with the device's SDK level before the SMS sender and receiver
     * factories use it.
     */
    private int apiLevel = 3;

    /**
     * Held so cancelTasks can interrupt the verification and opt-in threads.
     */
    private Thread pollThread = null;
    private Thread paymentThread = null;

    private PanelViewContract panelView;

    private Localization strings;

    private SmsSenderFactory smsSenderFactory = null;

    private SmsReceiverFactory smsReceiverFactory = null;

    /**
     * Broadcast listener for incoming sms
     */
    private BroadcastReceiver smsReceiver = null;

    /**
     * Transaction request received from the launching activity
     */
    TransactionRequest transaction = null;

    Drawable transparentBackground;
    Drawable defaultBackground;

    /**
     * Contains the remaining details of the pending purchase
     */
    private PurchaseInfo response = null;

    /**
     * Reference to the web service handler for this transaction
     */
    private HttpHandler httpHandler;

    /**
     * Thread handler for updating the activity based on events from the
     * background thread
     */
    Handler uiHandler = null;

    private ResponseParsingTask chargeTask;

    /**
     * Read from the "skip-final-page" behavior at 102; decides at 111 whether the activity
     * finishes at once or shows the final page.
     */
    private boolean skipFinalPage;

    private SmsScheduler smsScheduler = null;

    /**
     * Used in offline mode to simulate the payment processing
     */
    OfflineModeTimer confirmTimer;

    private BillingRequest billingRequest;

    private PaymentTimeoutTimer countdownTimer;

    /**
     * Starts at the 120000 ms default, so if input is requested before any countdown exists, the
     * resumed timer still gets two minutes.
     */
    private long trxTimeout = 120000L; // holds the remaining timeout while the timer is paused

    /**
     * Input prompt currently shown; its pattern validates at 115 and its position in the action
     * list picks the next action at 116.
     */
    private InputActionConfig currentInput = null;

    /**
     * Created at 101 and passed by reference to OptInTask at 103, so values stored at 115 are
     * visible to that task.
     */
    private Map<String, String> inputValues;

    /**
     * Captured in onCreate so finish() can restore whatever orientation the panel view may have
     * changed.
     */
    private int originalOrientation;

    /**
     * Overrides the default activity life-cycle method.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every failure in the setup below lands in the catch at the end, which shows the error
        // dialog once uiHandler exists.
        try {
            // Hide the Title bar
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            final Intent intent = getIntent();

            // Created early so that even later setup failures can post the internal error message.
            uiHandler = new UiHandler(getMainLooper());

            Log.i(LOG_TAG, "SDK Version: " + EnvConfig.getInstance().getSdkVersion());
            Log.d(LOG_TAG, "Should be Loading");

            strings = new Localization(Locale.getDefault());

            // Load handler instance for current request
            BillingRequestProvider provider = SmsReceiverFactory
                    .instantiate("com.garsafen.mobile.android.IntentHandlerProviderImpl");
            if (provider == null) {
                Logger.debug(LOG_TAG, "IntentHandlerProvider is null");
            }

            // The billing request supplies both the transaction request now and the purchase
            // payload posted at 101.
            billingRequest = provider.getHandler(getIntent());
            transaction = billingRequest.getTransactionRequest();

            smsPermits = new Semaphore(0);
            pageSemaphore = new Semaphore(0);

            // Build.VERSION.SDK is a string, so it is parsed to an int for the factories.
            apiLevel = Integer.parseInt(Build.VERSION.SDK);

            smsSenderFactory = new SmsSenderFactory(apiLevel, EnvConfig.getInstance()
                    .isDevelopment(), transaction.getTestNetwork());

            originalOrientation = getRequestedOrientation();

            // Enable logging if requested by the intent
            Logger.setLogger(new SwitchableLogger(transaction.isDebugLogs()));

            if (transaction.isOfflineDemoMode()) {
                Logger.info(LOG_TAG, "Running in offline demo mode");
            }

            final DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            final String entryUrl = EnvConfig.getInstance().getWebcontentHost()
                    + "/general_panel";

            transparentBackground = new ColorDrawable(Color.TRANSPARENT);
            defaultBackground = getResources().getDrawable(android.R.drawable.dialog_frame);

            // A SIM that is not ready only sets a flag here; the error is reported after the
            // content view exists, and MCC/MNC are still copied from whatever the carrier object
            // holds.
            CarrierInfo carrierInfo = new CarrierInfo();
            boolean simError = false;
            try {
                carrierInfo.loadCarrier(getApplicationContext());
            } catch (SimNotReadyException ex) {
                simError = true;
            }
            transaction.setMcc(carrierInfo.getMcc());
            transaction.setMnc(carrierInfo.getMnc());

            final TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            final ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            final NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

            // Country resolution order: SIM ISO code, then network ISO code if the SIM gives null
            // or empty, then the intent extra overrides both; e.g. SIM "" and network "us" gives
            // "us", and an extra of "gb" turns that into "gb".
            countryCode = phoneManager.getSimCountryIso();

            Logger.info(LOG_TAG, "Sim Country - " + countryCode);

            if (countryCode == null || countryCode.length() == 0) {
                Logger.info(LOG_TAG, "Network Country - " + countryCode);
                countryCode = phoneManager.getNetworkCountryIso();
            }

            if (intent.getStringExtra("com.garsafen.mobile.android.country") != null) {
                countryCode = intent.getStringExtra("com.garsafen.mobile.android.country");
                Logger.info(LOG_TAG, "Overriding country from developer configuration");
            }

            Logger.info(LOG_TAG, "Phone info countryCode:" + countryCode + " msisdn:"
                    + msisdn);

            environment = new HandsetData(getContentResolver(), networkInfo);
            transaction.setHandsetData(environment);
            transaction.setCountry(countryCode);

            // The view receives a weak reference to the activity context, while PanelCallbacks
            // keeps a direct reference for its callbacks.
            panelView = new PanelCallbacks(this, new WeakReference<Context>(this),
                    displayMetrics, strings, entryUrl, uiHandler, transaction);
            setContentView(panelView.getView());

            // Posted only after setContentView so the 306 handler can draw the SIM error on the
            // panel; returning skips the remaining checks and never posts 101.
            if (simError) {
                uiHandler.obtainMessage(306,
                        TerminationResponses.getSimErrorResponse(strings)).sendToTarget();
                return;
            }

            // Demo mode skips the phone-type and connectivity checks, so it runs without a SIM or
            // network.
            if (!transaction.isOfflineDemoMode()) {
                final int phoneType = phoneManager.getPhoneType();

                Logger.info(LOG_TAG, "Phone type: " + String.valueOf(phoneType));
                if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                    uiHandler.obtainMessage(306,
                            TerminationResponses.getSimErrorResponse(strings)).sendToTarget();
                    return;
                }

                // Network must be present, available and connected; any missing part posts a
                // network error response through 306.
                if (!(networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected())) {
                    uiHandler.obtainMessage(306,
                            TerminationResponses.getNetworkErrorResponse(strings)).sendToTarget();
                    return;
                }
            }

            final String androidId = Settings.Secure
                    .getString(getApplication().getContentResolver(),
                            Settings.Secure.ANDROID_ID);

            if (androidId != null) {
                Logger.info(LOG_TAG, "Android Id: " + androidId);
            }

            String imsi = phoneManager.getSubscriberId();
            if (imsi != null) {
                transaction.setImsi(imsi);
                Logger.info(LOG_TAG, "IMSI: " + imsi);
            }

            // Demo mode uses a fixed number; otherwise a test-number extra wins and the carrier
            // number is used only when that extra is blank.
            if (transaction.isOfflineDemoMode()) {
                msisdn = "15555555555";
            } else {
                msisdn = intent.getStringExtra("com.garsafen.mobile.android.test-msisdn");
                if (HandsetData.isBlank(msisdn)) {
                    msisdn = carrierInfo.getPhoneNumber();
                }
            }

            transaction.setMsisdn(msisdn);

            // Only the online path creates httpHandler and posts 101; demo mode never creates it
            // and instead waits for the buy button, where PanelCallbacks simulates the result.
            if (!transaction.isOfflineDemoMode()) {
                httpHandler = new HttpHandler(transaction.getApiKey());

                uiHandler.obtainMessage(101).sendToTarget(); // Initiate
            } else {
                // Provide some dummy strings for demo purposes
                final String productDescription = transaction
                        .getProductDescription();
                final String productPrice = "$1.00";

                // Keys map to ClientMessage objects so the view can look up each text by name, the
                // same shape the server messages take at 102.
                final Map<String, ClientMessage> messages = new HashMap<String, ClientMessage>();
                ClientMessage msg;

                // Header of confirmation dialog
                msg = new ClientMessage("HEADER_CONFIRM_PAYMENT",
                        "Confirm Payment");
                messages.put(msg.getKey(), msg);

                // Body of the confirmation dialog
                msg = new ClientMessage(
                        "PURCHASE_MESSAGE",
                        "Do you want to buy " + productDescription + " for "
                                + productPrice + "? It will be charged to your mobile phone bill.");
                messages.put(msg.getKey(), msg);

                // Cancel button of confirmation dialog
                msg = new ClientMessage("CANCEL", "Cancel");
                messages.put(msg.getKey(), msg);

                // Buy button of confirmation dialog
                msg = new ClientMessage("BUY_BUTTON_LC", "Buy");
                messages.put(msg.getKey(), msg);

                // Link text in the terms of use bubble
                msg = new ClientMessage("LINK_TERMS_TEXT",
                        "Terms of Use");
                messages.put(msg.getKey(), msg);

                // Terms of use link location
                msg = new ClientMessage("LINK_TERMS",
                        "http://www.payments.example/about/terms");
                messages.put(msg.getKey(), msg);

                // Privacy link text
                msg = new ClientMessage("LINK_PRIVACY_TEXT",
                        "Privacy Policy");
                messages.put(msg.getKey(), msg);

                // Privacy link destination URL
                msg = new ClientMessage("LINK_PRIVACY",
                        "http://www.payments.example/about/privacy");
                messages.put(msg.getKey(), msg);

                // Support link text
                msg = new ClientMessage("LINK_SUPPORT_TEXT",
                        "Contact Us");
                messages.put(msg.getKey(), msg);

                // Support link destination
                msg = new ClientMessage("LINK_SUPPORT",
                        "http://www.payments.example/support");
                messages.put(msg.getKey(), msg);

                // Back button dialog header
                msg = new ClientMessage("HEADER_BACK_DIALOG",
                        "Payment in Progress");
                messages.put(msg.getKey(), msg);

                // The back button dialog body
                msg = new ClientMessage(
                        "BACK_MESSAGE",
                        "It may take a few minutes to complete the order. It cannot be canceled. Wait for order to complete?");
                messages.put(msg.getKey(), msg);

                msg = new ClientMessage("BUTTON_BACK", "Back");
                messages.put(msg.getKey(), msg);

                msg = new ClientMessage("BUTTON_WAIT", "Wait");
                messages.put(msg.getKey(), msg);

                // Actually apply the strings to the UI
                panelView.updateMessaging(messages);
            }

        } catch (Exception ex) {
            // No rethrow: the activity stays open to show the error dialog, whose button calls
            // finish().
            Log.e(LOG_TAG, "Uncaught Exception", ex);
            // Any exception leads to a dialog error
            if (uiHandler != null) {
                uiHandler.obtainMessage(INTERNAL_APP_ERROR).sendToTarget();
            }
        }
    }

    /**
     * Reinstalls the view each time the activity resumes; panelView is null after onDestroy or if
     * onCreate failed before it was built.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (panelView != null) {
            setContentView(panelView.getView());
        }
    }

    /**
     * Overrides the default activity life-cycle method.
     */
    @Override
    protected void onDestroy() {
        // Stops threads and timers before fields are nulled, so no worker keeps running against a
        // dead activity.
        cancelTasks();
        if (smsScheduler != null) {
            smsScheduler.cancel();
        }
        if (smsReceiver != null) {
            // Unregistered through the application context, matching the application-level
            // registration made at 102.
            getApplicationContext().unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }

        // With transaction null, handleMessage drops any message that arrives after destruction.
        transaction = null;
        httpHandler = null;
        smsSenderFactory = null;
        response = null;
        panelView = null;
        uiHandler = null;

        super.onDestroy();
    }

    /**
     * Idempotent: each worker is stopped once and its field cleared, so repeated calls from
     * terminal states and onDestroy do nothing extra.
     */
    protected final void cancelTasks() {
        if (paymentThread != null) {
            paymentThread.interrupt();
            paymentThread = null;
        }

        if (pollThread != null) {
            pollThread.interrupt();
            pollThread = null;
        }

        if (this.chargeTask != null) {
            this.chargeTask.cancel(true);
            this.chargeTask = null;
        }

        if (confirmTimer != null) {
            confirmTimer.cancel();
            confirmTimer = null;
        }

        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    @Override
    public void finish() {
        // Reset the orientation on activity completion if a request was made.
        setRequestedOrientation(originalOrientation);

        // A finish with no result yet, such as one from onDismiss or the back path, still reports
        // an internal error instead of failing on a null result.
        if (this.transactionResult == null) {
            transactionResult = TerminationResponses.getInternalErrorResponse(strings);
        }

        // The result message goes under two keys and the numeric code as a string; e.g. code 0
        // with "Success" yields result-code "0".
        final Intent responseIntent = new Intent();
        responseIntent.putExtra("com.garsafen.mobile.android.message",
                this.transactionResult.getResultMsg());
        responseIntent.putExtra("com.garsafen.mobile.android.result-code",
                String.valueOf(this.transactionResult.getResultCode()));
        responseIntent.putExtra("com.garsafen.mobile.android.result-message",
                this.transactionResult.getResultMsg());
        // The transaction id is added only when one exists, e.g. after 102 or the demo buy path.
        if (transaction != null && transaction.getTrxId() != null) {
            responseIntent.putExtra("com.garsafen.mobile.android.transaction-id",
                    transaction.getTrxId());
        }
        // resultCode is never reassigned in this class, so the outcome travels in the extras, not
        // in the activity result code.
        setResult(resultCode, responseIntent);

        super.finish();
    }

    /**
     * Sends a final callback to alert any modules who are waiting for a broadcast intent that
     * the panel has finished processing and ready for a result or during certain failures.
     */
    public final void sendCallbackBroadcast()
    {
        // Callers must have set transactionResult first; every caller in this class does so just
        // before calling.
        final Intent callbackIntent = new Intent( Common.CALLBACK );
        callbackIntent.putExtra( Common.TYPE, Common.TYPE_TRX_FINISH );
        callbackIntent.putExtra( Common.RESULT_CODE,
                String.valueOf( this.transactionResult.getResultCode() ) );
        callbackIntent.putExtra( Common.RESULT_MESSAGE,
                this.transactionResult.getResultMsg() );
        callbackIntent.putExtra( Common.PKG_NAME, this.getApplicationContext().getPackageName() );

        if ( this.transaction != null && this.transaction.getTrxId() != null ) {
            callbackIntent.putExtra( Common.BOKU_TRANSACTION_ID, transaction.getTrxId() );
        }

        this.getApplicationContext().sendBroadcast( callbackIntent );
    }

    @Override
    public boolean onKeyDown( final int keyCode, final KeyEvent event )
    {
        // When the view reports the key as not handled here, false is returned and super.onKeyDown
        // is skipped, so the default back handling does not run; after onDestroy panelView is null
        // and keys go straight to super.
        if ( ( panelView != null ) && !panelView.onBackKey( keyCode ) )
        {
            return false;
        }

        return super.onKeyDown( keyCode, event );
    }

    /**
     * Starts the transaction countdown timer with the given timeout.
     */
    private void startCountdownTimer(final long timeout) {
        // Replaces any previous timer reference; the timer reports to uiHandler, and 114 pauses it
        // by reading the time left and cancelling it.
        countdownTimer = new PaymentTimeoutTimer(timeout, uiHandler);
        countdownTimer.start();
    }

    /* ***********************************************************************************
     * The following code is essentially the application state machine.
     * ***********************************************************************************
     */

    /**
     * Thread handler to process draw requests from the background thread.
     */
    private final class UiHandler extends android.os.Handler {

        /**
         * Bound to the main looper, so every state change and view update runs on the UI thread in
         * posting order.
         */
        UiHandler(Looper loop) {
            super(loop);
        }

        /**
         * Always overwrites transactionResult with the internal error response and builds the
         * dialog from its DIALOG_HEADER, DIALOG_BODY and DIALOG_BUTTON1 messages; the button
         * finishes the activity.
         */
        private void showErrorDialog() {
            transactionResult = TerminationResponses.getInternalErrorResponse(strings);
            final AlertDialog dialog = new AlertDialog.Builder(PaymentPanelActivity.this).
                    setTitle( transactionResult.getMessages().get( "DIALOG_HEADER").getMessage()).
                    setMessage( transactionResult.getMessages().get( "DIALOG_BODY").getMessage()).
                    setPositiveButton( transactionResult.getMessages().get( "DIALOG_BUTTON1").getMessage(), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int whichButton)
                        {
                            PaymentPanelActivity.this.finish();
                        }
                    }).
                    create();

            dialog.show();
        }

        @Override
        public final void handleMessage(final Message msg)
        {
            try {
                // Messages posted before onDestroy but delivered after it are dropped here.
                if(transaction == null)
                    return;

                Logger.info(LOG_TAG,
                        "Changing the TransactionState into " + Integer.toString(msg.what));

                Response resp = null;

                // Each case either starts a background worker or reacts to one; the normal online
                // order is 101, 102, 103, then SMS, input and verification codes, and one terminal
                // code.
                switch (msg.what) {
                case 101: // send purchase
                    /*
                     * Begin the purchase transaction
                     */
                    chargeTask = new TransactionCallTask(httpHandler,
                            transaction,
                            uiHandler);
                    chargeTask
                            .execute(billingRequest.prepareRequest());
                    // A new map per purchase start; it must exist before 103 hands it to
                    // OptInTask.
                    inputValues = new HashMap<String, String>();

                    break;
                // The purchase info stored in response is needed by 103, 109 and 116; those cases
                // rely on this one having run first.
                case 102: // purchase response

                    /*
                     * The purchase response contains the initial purchase
                     * request response and a set of client instructions for the
                     * device to carry out in order to obtain success / failure.
                     */

                    PurchaseInfo purchase = (PurchaseInfo) msg.obj;

                    response = purchase;

                    purchase.getApiUrl("pin");
                    purchase.getApiUrl("purchase");

                    // Progress host and the progress colors and spinner are copied into the
                    // transaction for the view to use.
                    transaction.setProgressHostname(purchase.getApiUrl("client-progress"));
                    transaction.setBackgroundColor(purchase.getBehavior("progress-background-color"));
                    transaction.setTextColor(purchase.getBehavior("progress-text-color"));
                    transaction.setSpinnerType(purchase.getBehavior("progress-spinner-type"));

                    // MT style sms verification
                    final Set<String> addrs = new HashSet<String>();

                    // Only WAIT_FOR_MT and WAIT_FOR_MT_PIN actions contribute addresses; the set
                    // removes duplicate targets before the receiver is built.
                    for (final ClientAction nxt : purchase.getClientActions())
                    {
                        final String type = nxt.getType();
                        if ("WAIT_FOR_MT".equals(type) || "WAIT_FOR_MT_PIN".equals(type))
                        {
                            addrs.add( nxt.getTarget() );
                        }
                    }

                    smsReceiverFactory = new SmsReceiverFactory(apiLevel, uiHandler, addrs);
                    smsReceiver = smsReceiverFactory.createReceiver();
                    final IntentFilter intentFilter = new IntentFilter(
                            "android.provider.Telephony.SMS_RECEIVED");

                    // Register the receiver with the system
                    getApplication().registerReceiver(smsReceiver, intentFilter);

                    // Boolean.valueOf gives false for null or any text other than "true" in any
                    // case.
                    skipFinalPage = Boolean.valueOf(purchase.getBehavior("skip-final-page"));

                    panelView.updateMessaging(response.getMessages());

                    // Tells listeners the transaction id as soon as it is known, before any
                    // terminal broadcast.
                    final Intent progressIntent = new Intent( Common.CALLBACK );
                    progressIntent.putExtra( Common.TYPE, Common.TYPE_TRX_ID );
                    progressIntent.putExtra( Common.TRX_ID, transaction.getTrxId() );
                    progressIntent.putExtra( Common.PKG_NAME, getApplicationContext().getPackageName() );
                    getApplicationContext().sendBroadcast( progressIntent );

                    break;
                // Posted by PanelCallbacks when the user presses buy.
                case 103: // action start

                    // Start either the opt-in / buy task on java thread

                    ArrayList<ClientAction> actions = response.getClientActions();
                    ClientAction startAction = null;
                    // A null or empty action list passes null to the view as the start action.
                    if (actions != null && actions.size() >= 1) {
                        startAction = actions.get(0);
                    }
                    panelView.handleNextAction(startAction);

                    // Blank behaviors keep RetryPolicy's defaults; a non-numeric value throws, and
                    // the catch below shows the error dialog.
                    final RetryPolicy smsRetryConfig = new RetryPolicy();
                    String nxtConfig = response.getBehavior("sms-retry-count");
                    if (nxtConfig != null && !nxtConfig.equals("")) {
                        smsRetryConfig.setRetryCount(Integer.valueOf(nxtConfig));
                    }
                    nxtConfig = response.getBehavior("sms-retry-delay");
                    if (nxtConfig != null && !nxtConfig.equals("")) {
                        smsRetryConfig.setRetryDelay(Long.valueOf(nxtConfig));
                    }
                    // The scheduler gets this handler and its looper, so its callbacks run on the
                    // UI thread.
                    smsScheduler = new SmsScheduler(PaymentPanelActivity.this, this.getLooper(),
                            smsRetryConfig, smsSenderFactory, this);

                    // The opt-in task runs on a plain thread and coordinates with this handler
                    // only through the shared semaphores, the input map and posted messages.
                    paymentThread = new Thread(
                            new OptInTask(PaymentPanelActivity.this, response, uiHandler,
                                    smsScheduler, response.getVerifyRetryInterval(), smsPermits,
                                    pageSemaphore, httpHandler, transaction, inputValues));
                    paymentThread.start();

                    // Default 120000 ms; a blank "trx-timeout" keeps it, "60000" gives one minute,
                    // and "abc" fails parsing and falls back to 120000.
                    Long timeoutValue = 120000L;
                    if (!HandsetData.isBlank(response.getBehavior("trx-timeout"))) {
                        try
                        {
                            timeoutValue = Long.valueOf(
                                    response.getBehavior("trx-timeout") );
                        }
                        catch (final NumberFormatException ex )
                        {
                            // Ignore the value and use the default instead
                            timeoutValue = 120000L;
                        }
                    }

                    startCountdownTimer( timeoutValue );
                    break;
                case 109: // send verify

                    pollThread = new Thread(new TransactionVerifier(PaymentPanelActivity.this,
                            uiHandler,
                            httpHandler,
                            transaction, response));
                    pollThread.start();

                    break;
                // Code 107 carries the SMS as an IncomingSmsMessage.
                case 107: // sms received
                    // Accept the incoming message, decode and decide which Surface
                    // to update
                    final IncomingSmsMessage sms = (IncomingSmsMessage) msg.obj;

                    Logger.debug(LOG_TAG, "SMS from " + sms.getSender() + " " +
                            sms.getBody());

                    // The body is stored before the permit is released, so a task woken by the
                    // release can already read it.
                    transaction.getMessages().add(sms.getBody());

                    // Message is received - release the waiting task
                    smsPermits.release(1);
                    break;
                // With skipFinalPage the result is broadcast and 200 is posted to finish;
                // otherwise the final page is shown, work is stopped and the activity stays open
                // until the view closes it.
                case 111: // success

                    resp = (Response) msg.obj;
                    transactionResult = resp;

                    if (skipFinalPage) {
                        sendCallbackBroadcast();
                        obtainMessage(200).sendToTarget();
                    } else {
                        panelView.applyMessaging(resp.getMessages());
                        cancelTasks();
                        sendCallbackBroadcast();
                    }

                    break;
                // Updates the on-screen text without changing state or stopping any task.
                case 110: // informational message
                    resp = (Response) msg.obj;
                    if (resp != null) {
                        panelView.applyMessaging(resp.getMessages());
                    }
                    break;

                // Posted by onCreate for SIM, phone-type and connectivity failures; a response
                // without messages is replaced by the general error dialog and the internal error
                // result.
                case 306: // phone network error
                    resp = (Response) msg.obj;
                    transactionResult = resp;
                    if (resp != null && resp.getMessages() != null && !resp.getMessages().isEmpty()) {
                        panelView.applyMessaging(resp.getMessages());
                    }else{
                        panelView.applyMessaging(strings.getGeneralErrorDialog());
                        transactionResult = TerminationResponses.getInternalErrorResponse(strings);
                    }

                    cancelTasks();
                    sendCallbackBroadcast();
                    break;
                // Replaces any earlier result with the SMS error response, then shows it, stops
                // all work and broadcasts.
                case 303: // sms error

                    Logger.debug(LOG_TAG, "Sms Network Error");
                    transactionResult = TerminationResponses.getSmsErrorResponse(strings);
                    panelView.applyMessaging(transactionResult.getMessages());
                    cancelTasks();
                    sendCallbackBroadcast();
                    break;
                case 301: // network error

                    Logger.debug(LOG_TAG, "Network Error");
                    transactionResult = TerminationResponses.getNetworkErrorResponse(strings);
                    panelView.applyMessaging(transactionResult.getMessages());
                    cancelTasks();
                    sendCallbackBroadcast();
                    break;
                // Also reached from onCreate's catch.
                case INTERNAL_APP_ERROR:
                    showErrorDialog();
                    break;
                // Posted from 111 when the final page is skipped.
                case 200: // finish
                    PaymentPanelActivity.this.finish();
                    break;

                case 113: // show progress
                    panelView.applyMessaging(strings.getProgressDialog());
                    break;

                // Pauses the countdown while the user types: e.g. 90000 ms left is saved in
                // trxTimeout and restarted at 116; with no timer the saved value from earlier
                // stays.
                case 114: // input request

                    if ( countdownTimer == null )
                    {
                        Log.i(LOG_TAG, "Cannot pause - countdown timer does not exist" );
                    }
                    else
                    {
                        trxTimeout = countdownTimer.getTimeLeft();
                        countdownTimer.cancel();
                        countdownTimer = null;
                    }

                    // The view shows the prompt while the opt-in task waits for the page semaphore
                    // released at 116.
                    InputActionConfig config = (InputActionConfig) msg.obj;
                    currentInput = config;
                    panelView.showInputPrompt(config);

                    break;
                // msg.obj is the raw input string.
                case 115: // input validation

                    if ( currentInput != null )
                    {
                        String inputValue = (String)msg.obj;
                        String inputRef = currentInput.getName();

                        Logger.debug(LOG_TAG, "Captured input value [ " + inputValue + " ] for input id [ " + inputRef + " ]");

                        boolean validInput = false;
                        // The error-message field holds a regex; a blank one accepts any input,
                        // blank included, while a non-blank one rejects blank input outright.
                        if ( HandsetData.isBlank(currentInput.getErrorMessage()) )
                        {
                            validInput = true;
                        }
                        else if ( !HandsetData.isBlank(inputValue) )
                        {
                            // Pattern.matches needs the whole value to match; with "[0-9]{4}",
                            // "1234" passes but "12345" fails.
                            validInput = Pattern.matches( currentInput.getErrorMessage(), inputValue );
                        }

                        // Only valid input is stored and advanced; invalid input leaves the prompt
                        // open so the user can retry.
                        if ( validInput )
                        {
                            if ( inputRef != null )
                            {
                                inputValues.put( inputRef, inputValue );
                            }
                            this.obtainMessage( 116 ).sendToTarget();
                        }
                        else
                        {
                            panelView.showInputError();
                        }
                    }
                    else
                    {
                        // No active prompt means there is nothing to validate, so the flow moves
                        // on.
                        this.obtainMessage( 116 ).sendToTarget();
                    }

                    break;
                // Also reached without an input prompt, in which case indexOf on a null
                // currentInput finds no match.
                case 116: // input processed

                    InputActionConfig activeAction = currentInput;
                    ArrayList<ClientAction> actionList = response.getClientActions();

                    // The next action is the one after the current input in the list; e.g. in a
                    // three-action list, index 1 gives index 2, while the last index or no match
                    // gives null.
                    int currentIndex = actionList.indexOf(activeAction);
                    ClientAction nextAction = null;
                    if(currentIndex >= 0 && currentIndex < actionList.size() - 1)
                    {
                        nextAction = actionList.get(currentIndex+1);
                    }

                    panelView.handleNextAction(nextAction);
                    // Releasing one permit lets the waiting opt-in task continue after the view
                    // has moved on.
                    pageSemaphore.release(1);

                    // Restarts with the time saved at 114, so the paused input time is not counted
                    // against the transaction.
                    startCountdownTimer( trxTimeout );

                    // Apply any messages attached to the request
                    resp = (Response) msg.obj;
                    // Only present when the sender attached a Response; internally posted 116
                    // messages carry none.
                    if (resp != null) {
                        panelView.applyMessaging(resp.getMessages());
                    }
                    break;
                // Unknown codes are only logged and leave the state unchanged.
                default:
                    Log.w(LOG_TAG, "Unknown Transaction State " + msg.what);
                }

            } catch (final Exception e) {

                // Any failure inside a state, such as a missing response or a bad number format,
                // replaces the result with the internal error and shows the dialog.
                Log.e(LOG_TAG, "Uncaught Exception", e);

                this.showErrorDialog();
            }
        }
    }

    /**
     * Dismissing any dialog that uses this listener ends the panel, so finish() writes whatever
     * result is stored.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }
}
