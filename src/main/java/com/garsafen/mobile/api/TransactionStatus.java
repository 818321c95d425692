/*
 * Read-only view of a transaction's outcome, as built by checkTransactionStatus, with the code and
 * message kept as strings.
 */
package com.garsafen.mobile.api;

public interface TransactionStatus {
    public String getTransactionId();
    /**
     * The result code denotes the generic status of the transaction.
     * @return the result code; -1 denotes an internal error.
     */
    public String getResultCode();

    public String getResultMessage();
}
