package com.zenrorio.lfm;

/**
 * Development-mode flag and crash-logging hooks. Both hooks are currently no-ops.
 */
class CrashLogger {

	/** {@code true} in development builds, {@code false} otherwise. */
	static final boolean isInDevelopmentMode = false;

	/**
	 * Logs an exception with a tag and label. Currently a no-op.
	 */
	static void printStackTrace(String tag, String label, Throwable e) {}

	/**
	 * Logs an exception. Currently a no-op.
	 * @param e the exception to log
	 */
	static void printStackTrace(Throwable e) {}
}
