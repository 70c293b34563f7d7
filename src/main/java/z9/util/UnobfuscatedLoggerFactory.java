package z9.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Gives loggers names that are given as strings, so they keep them when the class is renamed.
 */
public final class UnobfuscatedLoggerFactory {

	private UnobfuscatedLoggerFactory() {
	}

	public static Logger getLogger(Class<?> cls, String packageName, String className) {
		// The name is built from the two strings only, so "z9.util" and "Bytes" give
		// "z9.util.Bytes".
		return LogManager.getLogger(packageName + "." + className);
	}
}
