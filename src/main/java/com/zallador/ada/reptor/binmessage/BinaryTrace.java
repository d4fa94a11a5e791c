package com.zallador.ada.reptor.binmessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.zallador.ada.reptor.util.Define;

/**
 * Logging helpers shared by the binary message classes.
 */
public final class BinaryTrace {
	public static final String newLine = Define.newLine;

	private BinaryTrace() {
	}

	public static Logger getLogger(Class<?> clazz) {
		return LogManager.getLogger(clazz);
	}

	public static Logger getLogger(String name) {
		return LogManager.getLogger(name);
	}

	/**
	 * Logs the full stack trace of t, with its causes, at error level.
	 */
	public static void stackTraceToError(Logger logger, Throwable t) {
		logger.error(Define.stackTraceToString(t));
	}
}
