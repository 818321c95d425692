/*
 * Stateless provider: each call wraps the given intent in a new billing request, so no two calls
 * share one.
 */
package com.garsafen.mobile.android;

import android.content.Intent;

/**
 * Loaded by name by the activity; builds the billing request from the calling intent.
 */
public final class IntentHandlerProviderImpl implements BillingRequestProvider {

    @Override
    public BillingRequest getHandler(Intent intent) {
        return new BillingRequest(intent);
    }
}
