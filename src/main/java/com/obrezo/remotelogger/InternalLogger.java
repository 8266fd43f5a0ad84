package com.obrezo.remotelogger;

/**
 * Interface for internal logging.
 */
public interface InternalLogger {
	/**
	 * Log info.
	 * 
	 * @param fmt
	 * @param params
	 */
	public void info(String fmt,  Object...params);
	/**
	 * Log error.
	 * 
	 * @param fmt
	 * @param params
	 */
	public void error(String fmt,  Object...params);
	/**
	 * Check if logger is enabled.
	 * 
	 * @return
	 */
	public boolean isLoggerEnabled();
}
