/*
 * Loads a key store of the given type from a classpath resource, and closes the stream even if
 * loading throws.
 */
package z9.util;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyStore;

public final class KeystoreUtil {

	private KeystoreUtil() {
	}

	/**
	 * Loads a key store from a classpath resource.
	 */
	public static KeyStore loadKeyStore(String path, String password, String type) throws Exception {
		KeyStore keyStore = KeyStore.getInstance(type);
		try (InputStream is = KeystoreUtil.class.getClassLoader().getResourceAsStream(path)) {
			// getResourceAsStream returns null for a missing resource. Without this check, load
			// would be given null, which KeyStore treats as a request to create an empty store.
			if (is == null) throw new FileNotFoundException("Key store not found on classpath: " + path);
			keyStore.load(is, password.toCharArray());
		}
		return keyStore;
	}
}
