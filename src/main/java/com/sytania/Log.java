/*
 * Static front for two SLF4J loggers, "main" for general messages and "main.model" for
 * model-change tracing. Each level has an is...Enabled check, so callers can skip building a
 * message string that would be thrown away. The ...Throwable variants use the exception's own
 * toString as the message and also pass the exception, so its stack trace is logged. The
 * ...WithCause variants take a separate message. The two loggers are created once when the class
 * loads and are the only state.
 */
package com.sytania;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Log {

	private Log() {}

	private static final Logger log = LoggerFactory.getLogger("main");

	public static boolean isDebugEnabled() {
		return log.isDebugEnabled();
	}

	public static void debug(String msg) {
		log.debug(msg);
	}

	public static boolean isInfoEnabled() {
		return log.isInfoEnabled();
	}

	public static void info(String msg) {
		log.info(msg);
	}

	public static boolean isWarnEnabled() {
		return log.isWarnEnabled();
	}

	public static void warn(String msg) {
		log.warn(msg);
	}

	public static void warnThrowable(Throwable e) {
		log.warn(String.valueOf(e), e);
	}

	public static void warnWithCause(String message, Throwable cause) {
		log.warn(message, cause);
	}

	public static boolean isErrorEnabled() {
		return log.isErrorEnabled();
	}

	public static void error(String msg) {
		log.error(msg);
	}

	public static void errorThrowable(Throwable e) {
		log.error(String.valueOf(e), e);
	}

	public static void errorWithCause(String message, Throwable cause) {
		log.error(message, cause);
	}

	// Logger dedicato alle modifiche degli oggetti del modello dati ("main.model")
	private static final Logger modelLog = LoggerFactory.getLogger("main.model");

	public static boolean isModelDebugEnabled() {
		return modelLog.isDebugEnabled();
	}

	public static void modelDebug(String msg) {
		modelLog.debug(msg);
	}
}
