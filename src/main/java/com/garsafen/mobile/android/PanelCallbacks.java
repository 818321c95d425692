/*
 * Adapts the panel view's user events to the owning activity: the methods read and write the
 * activity's package-visible fields (transaction, uiHandler, transactionResult, timers,
 * backgrounds) directly, and mostly act by posting message codes to the activity's UI handler
 * rather than doing work themselves.
 */
package com.garsafen.mobile.android;

import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.garsafen.mobile.android.ui.FinishCondition;
import com.garsafen.mobile.android.ui.PaymentPanelView;

import app.config.Localization;
import app.config.TransactionRequest;
import logging.Logger;
import app.request.OfflineModeTimer;
import app.response.Response;

import java.lang.ref.WeakReference;

/**
 * Bridge between the core panel activity and the view handler.
 *
 */
final class PanelCallbacks extends PaymentPanelView {

    /**
     * Owning activity, whose fields hold the shared transaction state that every callback here
     * reads or replaces.
     */
    private PaymentPanelActivity activity;

    PanelCallbacks(PaymentPanelActivity activity, WeakReference<Context> applicationContext, DisplayMetrics metrics,
            Localization strings, String entryUrl, Handler uiHandler, TransactionRequest transaction)
    {
        super( applicationContext, metrics, strings, entryUrl, uiHandler, transaction );

        this.activity = activity;
    }

    @Override
    public final void onBuyPressed()
    {
        // Online purchases post 103 so the activity starts the first client action; demo mode
        // instead pre-fills a success result (code 0) and a fixed transaction id, then lets an
        // OfflineModeTimer simulate processing.
        if ( !activity.transaction.isOfflineDemoMode() )
        {
            activity.uiHandler.obtainMessage(103).sendToTarget();
        }
        else
        {
            activity.transactionResult = new Response();
            activity.transactionResult.setResultCode( 0 );
            activity.transactionResult.setResultMsg( "Success" );
            activity.transaction.setTrxId("1234567890");

            this.activity.confirmTimer = new OfflineModeTimer( this );
            this.activity.confirmTimer.start();
        }
    }

    @Override
    public final void closeView(FinishCondition condition)
    {
        Logger.debug(PaymentPanelActivity.LOG_TAG, "ViewHandler finished under condition: " + condition );

        // The mapper receives the current result, which may be null, and returns the response for
        // this finish condition; finish() then packs it into the result intent.
        FinishResponseMapper mapper = new FinishResponseMapper( activity.transactionResult );
        activity.transactionResult = mapper.resolveResponse( condition );
        activity.finish();
    }

    /**
     * Swaps the window back to the transparent drawable, the counterpart of showProgressView's
     * dialog frame.
     */
    @Override
    public final void resetView()
    {
        activity.getWindow().setBackgroundDrawable(activity.transparentBackground);
    }

    @Override
    public final void showProgressView() {
        activity.getWindow().setBackgroundDrawable(activity.defaultBackground);

    }

    @Override
    public final void showLoadError() {
        // Code 301 makes the handler store a network error response, cancel running tasks and send
        // the finish broadcast.
        activity.uiHandler.obtainMessage( 301 ).sendToTarget();
    }
}
