/*
 * Immutable TransactionStatus holding one transaction's id, result code and result message. All
 * three are fixed in the constructor and returned unchanged, with null kept as null.
 */
package app.config;

import com.garsafen.mobile.api.TransactionStatus;

/**
 * The status of one transaction as the progress answer reports it.
 */
public final class TransactionStatusImpl implements TransactionStatus {

    private final String transactionId;
    private final String resultCode;
    private final String resultMessage;

    public TransactionStatusImpl(String transactionId, String resultCode, String resultMessage) {
        this.transactionId = transactionId;
        this.resultCode = resultCode;
        this.resultMessage = resultMessage;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }
}
