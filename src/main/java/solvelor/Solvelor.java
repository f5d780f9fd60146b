/*
 * Holds one SLF4J logger, named "solvelor", for the whole library to fetch.
 */
package solvelor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Library-wide services.
 */
public class Solvelor {

	private static final Logger logger = LoggerFactory.getLogger("solvelor");

	public static Logger getLogger() {
		return logger;
	}
}
