/*
 * Protocol used to reach a VMS; the tests pair HTTP with the plain port and HTTPS with the TLS
 * port.
 */
package z9.om.dev.types;

public enum VMSCommType {
	HTTP,
	HTTPS
}
