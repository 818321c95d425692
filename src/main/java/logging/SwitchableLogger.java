/*
 * Wraps android.util.Log's info, debug and error calls behind one flag, which each method checks
 * before logging. Logger turns output on or off by swapping in a new instance.
 */
package logging;

import android.util.Log;

/**
 * Follows typical Log.d/e/i signature, but will not log unless the member enabled
 * is true.
 */
public final class SwitchableLogger {
	/**
	 * This is set only in the constructor, so each instance logs either everything or nothing for
	 * its whole life.
	 */
	private boolean enabled;

	public void info(String tag, String msg) {
		if (enabled)
			Log.i(tag, msg);
	}

	public void debug(String tag, String msg) {
		if (enabled)
			Log.d(tag, msg);
	}

	public void error(String tag, String msg) {
		if (enabled)
			Log.e(tag, msg);
	}

	public SwitchableLogger(boolean enabled) {
		this.enabled = enabled;
	}
}
