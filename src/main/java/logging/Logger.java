package logging;

/**
 * Static logging calls, forwarded to the current switchable logger. Nothing is logged until
 * setLogger is called.
 */
public final class Logger {

	private static volatile Logger2 logger = new Logger2(false);

	private Logger() {
	}

	public static void setLogger(Logger2 switchableLogger) {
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
