/*
 * Issues short-lived login tickets from a video-management server for a configured VMS record. It
 * keeps one logged-in session per address, port and username and reuses it until the session is
 * five minutes old. crossAuthenticate reads transport and credentials from the record, gets a
 * session through getOrCreateSession, then asks that session for the requested number of tickets.
 * The session map is shared state, guarded by synchronizing the two private helpers on this
 * instance, while ticket requests run outside that lock. A failed login or ticket request evicts
 * and logs out the cached session, and a ticket failure gets one retry with a new session.
 */
package z9.drivers.video.hanwha;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import z9.drivers.video.VideoCrossAuthenticationException;
import z9.drivers.video.VideoCrossAuthenticator;
import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.dev.types.VMS;
import z9.om.dev.types.VMSCommType;
import z9.om.dev.types.VMSConfig;
import z9.util.NullSafe;

/**
 * API for Hanwha WAVE cross-authentication
 */
@NoObfuscate(reason=NoObfuscateReason.EXTERNAL)
public class HanwhaCrossAuthenticator implements VideoCrossAuthenticator {

	private final static Logger logger = LogManager.getLogger(HanwhaCrossAuthenticator.class);

	/**
	 * Equals 300000 ms. isExpired uses a strict greater-than, so a session exactly 300000 ms old
	 * still counts as valid.
	 */
	private final static long SESSION_MAX_AGE_MS = 5 * 60 * 1000; // 5 minutes

	/**
	 * Age is measured from construction, not from last use, so frequent reuse never extends a
	 * session past its five minutes.
	 */
	private static class CachedSession {
		final HanwhaJsonApi api;
		final long createdAt;
		CachedSession(HanwhaJsonApi api) {
			this.api = api;
			this.createdAt = System.currentTimeMillis();
		}
		boolean isExpired() {
			return (System.currentTimeMillis() - createdAt) > SESSION_MAX_AGE_MS;
		}
	}

	private final Map<String, CachedSession> sessionCache = new HashMap<>();

	private static String cacheKey(String address, int port, String username) {
		return address + ":" + port + ":" + username;
	}

	/**
	 * Each call first sweeps the whole map and logs out every expired entry, including entries for
	 * other servers, before it looks up this key. Login runs while the lock is held, so concurrent
	 * callers wait for it.
	 */
	private synchronized HanwhaJsonApi getOrCreateSession(
			String address, int port, boolean useHttps, boolean validateCert,
			String username, String password) throws Exception {

		String key = cacheKey(address, port, username);

		// Evict expired sessions
		Iterator<Map.Entry<String, CachedSession>> it = sessionCache.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, CachedSession> entry = it.next();
			if (entry.getValue().isExpired()) {
				if (logger.isDebugEnabled()) logger.debug("Expiring cached session for " + entry.getKey());
				entry.getValue().api.logoutSession();
				it.remove();
			}
		}

		// Reuse cached session
		CachedSession cached = sessionCache.get(key);
		if (cached != null && !cached.isExpired()) {
			if (logger.isTraceEnabled()) logger.trace("Reusing cached session for " + key);
			return cached.api;
		}

		// Create new session
		if (logger.isDebugEnabled()) logger.debug("Creating new v3 session for " + key);
		HanwhaJsonApi.ConnectionParams connectionParams = new HanwhaJsonApi.ConnectionParams(
			address, port, useHttps, username, password, false);
		HanwhaJsonApi api = new HanwhaJsonApi(connectionParams);
		api.bind(HanwhaJsonApi.createHttpClient(useHttps, validateCert, port));
		// If loginSession throws, the put below is skipped, so a session that failed to log in is
		// never cached.
		api.loginSession();
		sessionCache.put(key, new CachedSession(api));
		return api;
	}

	/**
	 * Does nothing when no entry exists under the key. logoutSession swallows its own errors, so
	 * this method does not throw from a failed logout.
	 */
	private synchronized void handleSessionError(String address, int port, String username) {
		String key = cacheKey(address, port, username);
		CachedSession removed = sessionCache.remove(key);
		if (removed != null) {
			if (logger.isDebugEnabled()) logger.debug("Removed failed session for " + key);
			removed.api.logoutSession();
		}
	}

	@Override
	public String crossAuthenticate(VMS vms, String method, org.hibernate.Session session) 
				throws VideoCrossAuthenticationException, Exception
	{
		// Requests exactly one ticket, so index 0 is always present on a normal return.
		List<String> tokens = crossAuthenticate(vms, method, session, 1);
		return tokens.get(0);
	}

	public List<String> crossAuthenticate(VMS vms, String method, org.hibernate.Session session, int tokenCount) 
				throws VideoCrossAuthenticationException, Exception 
	{
		if (logger.isTraceEnabled()) logger.trace("crossAuthenticate(tokenCount=" + tokenCount + "): method=" + method);

		String address = vms.getAddress();

		VMSConfig vmsConfig = vms.getVMSConfig();

		// A null port falls back to DEFAULT_PORT (7001).
		int port = vms.getPort() == null ? HanwhaJsonApi.DEFAULT_PORT : vms.getPort();
		boolean useHttps = HanwhaJsonApi.DEFAULT_HTTPS;

		// Any comm type other than HTTP or HTTPS, including null, uses DEFAULT_HTTPS, which is
		// false.
		if (vmsConfig.getCommType() == VMSCommType.HTTP) {
			useHttps = false;
		} else if (vmsConfig.getCommType() == VMSCommType.HTTPS) {
			useHttps = true;
		} else {
			useHttps = HanwhaJsonApi.DEFAULT_HTTPS;
		}
		// This path always validates certificates, because the record carries no setting for it.
		boolean validateCert = HanwhaJsonApi.DEFAULT_VALIDATE_CERT;

		if (NullSafe.isNullOrBlank(vmsConfig.getUsername())) throw new VideoCrossAuthenticationException("No username");
		if (NullSafe.isNullOrBlank(vmsConfig.getPassword())) throw new VideoCrossAuthenticationException("No password");

		HanwhaJsonApi api;
		try {
			api = getOrCreateSession(address, port, useHttps, validateCert, vmsConfig.getUsername(), vmsConfig.getPassword());
		} catch (Exception e) {
			// Drops anything cached under this key before the original exception goes back to the
			// caller.
			handleSessionError(address, port, vmsConfig.getUsername());
			throw e;
		}

		try {
			List<String> tokens = new ArrayList<>();
			// A tokenCount of zero or less returns an empty list.
			for (int i = 0; i < tokenCount; i++) {
				tokens.add(api.getTicket());
			}
			return tokens;
		} catch (Exception e) {
			// getTicket failed: evict the session and retry once with a fresh one
			if (logger.isDebugEnabled()) logger.debug("getTicket failed, evicting session and retrying: " + e);
			// Tickets gathered before the failure are discarded. If the retry fails, the exception
			// propagates with no further retry and the new session stays cached.
			handleSessionError(address, port, vmsConfig.getUsername());
			api = getOrCreateSession(address, port, useHttps, validateCert, vmsConfig.getUsername(), vmsConfig.getPassword());
			List<String> tokens = new ArrayList<>();
			for (int i = 0; i < tokenCount; i++) {
				tokens.add(api.getTicket());
			}
			return tokens;
		}
	}

}
