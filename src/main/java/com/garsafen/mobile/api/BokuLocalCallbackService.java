/*
 * Lets an app receive transaction callbacks by subclassing and overriding the two hook methods.
 * setUp registers an anonymous receiver for the CALLBACK action on the application context. A
 * broadcast is accepted only when its package-name extra equals this app's package; its type extra
 * then routes it to onTransactionRequested or onTransactionFinished. tearDown unregisters that
 * same receiver, so it must follow setUp. Both calls use the application context, so different
 * activity contexts of the same app may be passed to each.
 */
package com.garsafen.mobile.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

public abstract class BokuLocalCallbackService {

    private static final String LOG_TAG = BokuLocalCallbackService.class.getSimpleName();

    // Called when a transaction id has been received;
    // override this method, providing your own implementation.
    public void onTransactionRequested(String bokuTransactionId) {
    }

    // Called when a transaction has finished, successfully or not;
    // override this method, providing your own implementation.
    public void onTransactionFinished(String bokuResultCode,
            String bokuResultMessage,
            String bokuTrxId) {

    }

    /**
     * Set by setUp and read by tearDown; it stays null until setUp succeeds.
     */
    private BroadcastReceiver receiver;

    /**
     * Registers a receiver for callback broadcasts on the application context.
     * 
     * @param myContext
     *            of the calling activity.
     */
    public void setUp(Context myContext) throws IllegalArgumentException {
        // The IllegalArgumentException thrown for a null context is caught by this same try and
        // only logged, so callers never receive it despite the throws clause.
        try {
            if (myContext == null) {
                throw  new IllegalArgumentException("Context must not be null");
            }

            receiver = new BroadcastReceiver() {
                @Override
                public final void onReceive(Context context, Intent intent) {
                    if (intent == null) {
                        return;
                    }

                    // A missing package extra gives null, which never equals the package name, so
                    // such broadcasts are dropped.
                    String pkgName = intent.getStringExtra(Common.PKG_NAME);
                    if (!context.getApplicationContext().getPackageName()
                            .equals(pkgName)) {
                        Log.d(LOG_TAG, "My package ["
                                + context.getApplicationContext()
                                        .getPackageName() + "] "
                                + "Ignoring callback from [" + pkgName + "]");
                        return;
                    }
                    // A missing type defaults to 0, and any value other than 1 or 2 matches no
                    // case, so such a broadcast is ignored.
                    switch (intent.getIntExtra(Common.TYPE, 0)) {
                        case Common.TYPE_TRX_ID:
                            String trxId = intent.getStringExtra(Common.TRX_ID);
                            onTransactionRequested(trxId);
                            break;
                        case Common.TYPE_TRX_FINISH:
                            String code =
                                    intent.getStringExtra(Common.RESULT_CODE);
                            String message =
                                    intent.getStringExtra(Common.RESULT_MESSAGE);
                            String bokuTrxId = intent.getStringExtra(
                                    Common.BOKU_TRANSACTION_ID);
                            onTransactionFinished(code, message, bokuTrxId);
                            break;
                    }

                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Common.CALLBACK);
            // From API 33, a dynamically registered receiver must declare whether it is exported.
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                myContext.getApplicationContext().registerReceiver(receiver,
                        filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                myContext.getApplicationContext().registerReceiver(receiver,
                        filter);
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "Error processing broadcast.", e);
        }
    }

    public void tearDown(Context myContext) throws IllegalArgumentException {
        try {
            if (myContext == null) {
                throw  new IllegalArgumentException("Context must not be null");
            }
            // If setUp never ran, receiver is null and the platform call throws. That exception,
            // like the one from unregistering twice, is caught and logged.
            myContext.getApplicationContext().unregisterReceiver(receiver);
        } catch (Exception e) {
            Log.d(LOG_TAG, "Error unregistering broadcast receiver.", e);
        }
    }

}
