/*
 * Activity of a dev aspect; the tests read it for MOVIE and CLOCK_SYNC.
 */
package z9.om.dev.state;

public enum ActivityState {
	ACTIVE,
	INACTIVE,
	WARNING
}
