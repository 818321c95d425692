/*
 * Builds a transaction request from the calling intent. The base constructor reads what it needs,
 * then six optional string extras are copied onto the request. getStringExtra gives null for an
 * absent extra, and that null is stored as it is.
 */
package app.config;

import android.content.Intent;

/**
 * The transaction request built from the calling intent, with its optional extras.
 */
public final class IntentData extends TransactionRequest {

    public IntentData( Intent intent ) {
        super(intent);
        setProductDescription(intent.getStringExtra("com.garsafen.mobile.android.product-description"));
        setShortDescription(intent.getStringExtra("com.garsafen.mobile.android.param"));
        setSubMerchantName(intent.getStringExtra("com.garsafen.mobile.android.sub-merchant-name"));
        setSubMerchantId(intent.getStringExtra("com.garsafen.mobile.android.sub-merchant-id"));
        setPriceIncSalesTax(intent.getStringExtra("com.garsafen.mobile.android.price-inc-salestax"));
        setRowRef(intent.getStringExtra("com.garsafen.mobile.android.row-ref"));
    }
}
