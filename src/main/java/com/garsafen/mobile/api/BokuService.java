/*
 * Static entry points that query the billing network with signed HTTP requests and never throw to
 * the caller. checkNetworkAvailability gathers handset and carrier data, signs them with the
 * secret into a URL, and maps the response to an availability value, falling back to ERROR.
 * checkTransactionStatus signs a progress URL for a transaction id and wraps the response in a
 * TransactionStatusImpl, using result code -1 for every failure. Both read their base URLs from
 * the EnvConfig singleton.
 */
package com.garsafen.mobile.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import carrier.CarrierInfo;
import carrier.SimNotReadyException;

import app.client.ClientConfig;

import com.garsafen.mobile.android.HandsetData;

import app.config.EnvConfig;
import app.config.TransactionStatusImpl;

import app.http.HttpHandler;
import app.http.ProgressView;

import java.util.HashMap;
import java.util.Map;

import app.request2.MessageDispatcher;

import app.response.Response;

import app.status.AvailabilityResponse;

public class BokuService {

    private static final String LOG_TAG = BokuService.class.getSimpleName();

    /**
     * Asks the network how available billing currently is for this handset.
     *
     * @param contextin             The Android Context being used.
     * @param merchantId            The merchant id.
     * @param secret                The secret used to sign the request.
     * @param serviceId             The service id.
     *
     * @return                      The reported availability, or ERROR on any failure.
     */
    public static BokuAvailability checkNetworkAvailability(
            Context contextin, CharSequence merchantId, CharSequence secret, CharSequence serviceId) {

        // Starts as ERROR and is replaced only by a non-null status from an availability response,
        // so every early return and every caught exception yields ERROR.
        BokuAvailability result = BokuAvailability.ERROR;

        try {
            // The CharSequence inputs are turned into strings with String.valueOf before the blank
            // checks, and the same conversion is used again when the request is built.
            if (null != contextin
                    && !HandsetData.isBlank(String.valueOf(merchantId))
                            && !HandsetData.isBlank(String.valueOf(secret))
                                    && !HandsetData.isBlank(String.valueOf(serviceId))) {

                ConnectivityManager cm = (ConnectivityManager) contextin.getSystemService(Context.CONNECTIVITY_SERVICE);
                // getActiveNetworkInfo can return null when no network is connected, and the value
                // goes to HandsetData as it is.
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                HandsetData hd = new HandsetData(contextin.getContentResolver(), activeNetwork);

                CarrierInfo carrier = new CarrierInfo();
                // A SIM that is not ready ends the call with ERROR before any network request is
                // made.
                try {
                    carrier.loadCarrier(contextin);
                } catch (SimNotReadyException e) {
                    Log.e(LOG_TAG, "Sim Card not ready");
                    return  result;
                }

                // The secret is used twice: once for this handler and once for the URL signer
                // below.
                HttpHandler httpHandler = new HttpHandler(String.valueOf(secret));

                String networkUrlBase = EnvConfig.getInstance().getNetworkUrl();
                String handsetData = hd.toJsonString();

                // mcc, mnc and msisdn come from the loaded carrier, and handset-data is the JSON
                // form of the device details; all six entries are signed together.
                Map<String, String> params = new HashMap<>();
                params.put("merchant-id", String.valueOf(merchantId));
                params.put("service-id", String.valueOf(serviceId));
                params.put("mcc", carrier.getMcc());
                params.put("mnc", carrier.getMnc());
                params.put("msisdn", carrier.getPhoneNumber());
                params.put("handset-data", handsetData);

                String signedUrl = MessageDispatcher.signRequestUrl(networkUrlBase, params,
                        String.valueOf(secret));

                Response response = httpHandler.fetchAvailability(signedUrl);
                // A null response or any other Response subtype counts as failure and is only
                // logged, leaving ERROR.
                if (null != response && response instanceof AvailabilityResponse) {
                    BokuAvailability availability = ((AvailabilityResponse) response).getStatus();
                    if (null != availability) {
                        result = availability;
                    }
                } else {
                    Log.e(LOG_TAG,  "Error. Cannot pull availability info.");
                }

            } else {
                // One of the required parameters was missing.
                Log.e(LOG_TAG, "Invalid Parameters passed in");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error", e);
        }
        return result;
    }


    /**
     * This method queries the network for the status of a prior transaction.
     * 
     * @param contextin
     *            the context of the activity requesting progress.
     * @param merchantId
     *            the assigned merchant ID.
     * @param secret
     *            the assigned secret code.
     * @param bokuTrxId
     *            the unique ID of the given transaction.
     * @return a TransactionStatus object that describes the result the specific
     *         transaction.
     */
    public static TransactionStatus checkTransactionStatus(Context contextin, CharSequence merchantId,
            CharSequence secret, CharSequence bokuTrxId) {
        Response response;
        try {
            if (contextin != null
                    && !HandsetData.isBlank(String.valueOf(merchantId))
                    && !HandsetData.isBlank(String.valueOf(secret))
                    && !HandsetData.isBlank(String.valueOf(bokuTrxId))) {

                HttpHandler httpHandler = new HttpHandler(String.valueOf(secret));
                String progressUrl = EnvConfig.getInstance().getProgressUrl();

                // The progress URL is signed over the transaction id and merchant id with the
                // secret.
                String signedUrl = ProgressView.buildSignedUrl(progressUrl,
                        String.valueOf(bokuTrxId), String.valueOf(merchantId),
                        String.valueOf(secret));

                response = httpHandler.fetchClientConfig(signedUrl);
                // Only a ClientConfig response counts. Its result code is converted with
                // String.valueOf, and its message is passed through unchanged.
                if (response != null && response instanceof ClientConfig) {
                    return new TransactionStatusImpl(
                            String.valueOf(bokuTrxId),
                            String.valueOf(response.getResultCode()),
                            response.getResultMsg());
                } else {
                    Log.e(LOG_TAG,  "Error. Cannot pull availability info.");
                    // -1 marks an internal failure, as the TransactionStatus contract states; the
                    // message tells network, parameter and unexpected errors apart.
                    return new TransactionStatusImpl(String.valueOf(bokuTrxId), "-1", "Network Error");
                }
            } else {
                // One of the required parameters was missing.
                Log.e(LOG_TAG, "Invalid Parameters passed in");
                return new TransactionStatusImpl(String.valueOf(bokuTrxId), "-1", "Invalid Parameters");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error. Problem checking transaction status", e);
        }
        // Reached only after an exception, since both branches above return.
        return new TransactionStatusImpl(String.valueOf(bokuTrxId), "-1", "Error");
    }
}
