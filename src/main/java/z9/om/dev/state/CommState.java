/*
 * Whether the back end reaches a dev; the tests expect null once it is disabled.
 */
package z9.om.dev.state;

public enum CommState {
	ONLINE,
	OFFLINE
}
