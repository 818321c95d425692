/*
 * Holds the number of resends and the delay between them for a failed SMS. Left unchanged, a
 * failed text is retried up to 3 times, 5000 ms apart. setRetryCount writes the same field that
 * getMaxRetries reads.
 */
package app.sms;

/**
 * How often and how far apart a failed SMS is sent again.
 */
public final class RetryPolicy {

    private int maxRetries = 3;
    private long retryDelay = 5000L;

    public final void setRetryCount(int retryCount) {
        this.maxRetries = retryCount;
    }

    public final int getMaxRetries() {
        return maxRetries;
    }

    /**
     * @param retryDelay The delay before a retry, in ms.
     */
    public final void setRetryDelay(long retryDelay) {
        this.retryDelay = retryDelay;
    }

    public final long getRetryDelay() {
        return retryDelay;
    }
}
