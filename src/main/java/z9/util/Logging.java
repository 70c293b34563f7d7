/*
 * Installs the log4j bridge handler so that java.util.logging records go to log4j.
 */
package z9.util;

import org.apache.logging.log4j.jul.Log4jBridgeHandler;

public final class Logging {

	private Logging() {
	}

	/**
	 * Sends java.util.logging records to log4j.
	 */
	public static void redirectJulLogging() {
		Log4jBridgeHandler.install(true, null, true);
	}
}
