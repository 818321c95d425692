/*
 * One-method factory from a calling intent to its billing request.
 */
package com.garsafen.mobile.android;

import android.content.Intent;

/**
 * Provides the billing request handler for a calling intent.
 */
public interface BillingRequestProvider {
    BillingRequest getHandler(Intent intent);
}
