/*
 * Deprecated table of outcome codes, each paired with a user-facing message. Codes 0 and 100 mean
 * cancelled and success, and every code from 200 up is an error.
 */
package com.garsafen.mobile.api;

@Deprecated
public enum Result {
    /**
     * The user has chosen to cancel the transaction.
     */
    Cancelled(0, "Transaction Cancelled by User"),

    /**
     * Denotes success.
     */
    OK(100, "Success!"),
    NetworkError(200, "Network Error"),
    AirplaneMode(201, "Network Error. Is airplane mode turned on?"),
    TransactionFailed(202, "Transaction Failed"),
    InvalidArguments(203, "Invalid Arguments"),
    NoService(204, "Phone has no service"),
    SimError(205, "Phone is offline"),
    InvalidPhoneNumber(206, "Phone does not have a valid number"),

    /**
     * The expected SMS was not received in time.
     */
    SmsTimeout(207, "Did not recieve SMS from Boku Server"),

    /**
     * Indicates that there was a problem with the prepare call.
     */
    PrepareCallFailure(208, "Prepare Call failed"),

    /**
     * Indicates that there was a problem with the purchase call.
     */
    PurchaseCallFailure(209, "Purchase call failed"),

    /**
     * Indicates that the transaction timed out.
     */
    VerifyCallTimeout(210, "Transaction timed out"),

    /**
     * Indicates that there was a problem communicating with the servers.
     */
    HttpTimeout(211, "Timeout communicating with Boku servers"),

    /**
     * Indicates the response signature could not be validated.
     */
    InvalidResponseSignature(212, "Invalid response signature");

    /**
     * Set once per constant by the constructor and never changed afterwards.
     */
    private int code;
    private String message;

    Result(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public final int getCode() {
        return code;
    }

    public final String getMessage() {
        return message;
    }

    /**
     * A null result throws NullPointerException, because getCode is called on it.
     */
    public static boolean isError(Result result) {
        return isError(result.getCode());
    }

    /**
     * Compares against NetworkError's code of 200. So 100 (OK) and 0 (Cancelled) are not errors,
     * 207 (SmsTimeout) is, and so is any value at or above 200, even one that no constant uses.
     */
    public static boolean isError(int code) {
        return code >= NetworkError.getCode();
    }
}
