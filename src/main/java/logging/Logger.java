/*
 * Static facade over one shared SwitchableLogger. Each call reads the volatile field afresh, so a
 * logger set on one thread is used by later calls from any thread. log does the same as info.
 */
package logging;

/**
 * Static logging calls, forwarded to the current switchable logger. Nothing is logged until
 * setLogger is called.
 */
public final class Logger {

	private static volatile SwitchableLogger logger = new SwitchableLogger(false);

	private Logger() {
	}

	public static void setLogger(SwitchableLogger switchableLogger) {
		logger = switchableLogger;
	}

	public static void info(String tag, String msg) {
		logger.info(tag, msg);
	}

	public static void debug(String tag, String msg) {
		logger.debug(tag, msg);
	}

	public static void error(String tag, String msg) {
		logger.error(tag, msg);
	}

	public static void log(String tag, String msg) {
		logger.info(tag, msg);
	}
}
