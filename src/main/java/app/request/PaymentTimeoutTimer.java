package app.request;

import android.os.CountDownTimer;
import android.os.Handler;

/**
 * Count down timer that notifies the payment panel when the payment times
 * out, and keeps track of the time left.
 */
public final class PaymentTimeoutTimer extends CountDownTimer {

	// ---------------------------------------------------------------
	// Members
	// ---------------------------------------------------------------
	private Handler  paymentPanelHandler;
    private Long     timeLeft;

	// ---------------------------------------------------------------
	// Constructor
	// ---------------------------------------------------------------
    /**
     * Starts with the given timeout plus 30 seconds, ticking every 10 seconds.
     * @param timeout The timeout in ms.
     * @param paymentPanelHandler The handler notified when the timer finishes.
     */
	public PaymentTimeoutTimer(Long timeout, Handler paymentPanelHandler) {
		// A null timeout throws when unboxed. A 30 second grace period is added. Example: 60000
		// runs for 90000 ms and ticks every 10000 ms.
		super(timeout + 30000, 10000);
        this.paymentPanelHandler = paymentPanelHandler;
		// This starts at the full duration, so reads made before the first tick return the whole
		// timeout.
		this.timeLeft = timeout + 30000;
	}

	// ---------------------------------------------------------------
	// Contract
	// ---------------------------------------------------------------

	/**
	 * Notifies the payment panel that the timer has expired.
	 */
	public final void onFinish () {
        // 306 is sent with no object attached.
        paymentPanelHandler.obtainMessage(306).sendToTarget();
	}

	/**
	 * Tracks the time left.
	 * @param millisUntilFinished The time left in ms.
	 */
	public final void onTick (long millisUntilFinished) {
		// This is only updated every 10 seconds, so the value read can be up to 10 seconds stale.
		this.timeLeft = millisUntilFinished;
	}

	/**
	 * Gets the time left for this timer (counting down).
	 * @return Gets the time left in ms from when the timer
	 * was started.
	 */
	public final long getTimeLeft () {
		return (this.timeLeft);
	}
}
