/*
 * Configured state of a dev; in the tests, a camera with the Unauthorized status shows as
 * DISABLED.
 */
package z9.om.dev.state;

public enum ConfigState {
	ENABLED,
	DISABLED
}
