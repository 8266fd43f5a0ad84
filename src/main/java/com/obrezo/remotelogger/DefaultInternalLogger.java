package com.obrezo.remotelogger;

/**
 * Default implementation of a logger. Just prints to the console. It can be configured to be
 * silent.
 */
public class DefaultInternalLogger implements InternalLogger {
	private static final String FORMAT="[%s] %s";
	private final boolean mDebug;
	
	/**
	 * Start the logger.
	 *
	 * @param debug If true, log will be printed to the console, otherwise it will be silent.
	 */
	public DefaultInternalLogger(boolean debug) {
		mDebug = debug;
	}
	
	@Override
	public void info(String fmt, Object...params) {
		if (mDebug) {
			System.out.println(format(fmt, params));
		}
	}
	
	@Override
	public void error(String fmt, Object...params) {
		// Errors also go to standard output, and are dropped as well when debug is off.
		if (mDebug) {
			System.out.println(format(fmt, params));
		}
	}
	
	/**
	 * Adds the current thread name, e.g. "[ObreZoRemoteLogger] Pushing log records.". The
	 * message is passed as an argument to the outer format, so a '%' inside it is not read again.
	 */
	private String format(String format, Object...params) {
		String thread = Thread.currentThread().getName();
		String msg =  String.format(format, params);
		return String.format(FORMAT, thread, msg);
	}
	
	@Override
	public boolean isLoggerEnabled() {
		return mDebug;
	}
}
