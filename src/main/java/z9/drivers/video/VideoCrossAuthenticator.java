package z9.drivers.video;

import z9.om.dev.types.VMS;

/**
 * Gets from a VMS the credentials with which a client may reach its video directly.
 */
public interface VideoCrossAuthenticator {

	/**
	 * @param method the HTTP method the credentials are for
	 * @return the credentials (such as a ticket)
	 */
	String crossAuthenticate(VMS vms, String method, org.hibernate.Session session)
		throws VideoCrossAuthenticationException, Exception;
}
