/*
 * Holds the one SLF4J logger, named for the package, that the agent's classes log through.
 */
package com.eg.diagnostics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The agent's logger.
 */
public final class AppLogger {

	public static final Logger LOGGER = LoggerFactory.getLogger("com.eg.diagnostics");

	private AppLogger() {
	}
}
