package z9.om.dev.state;

/**
 * A part of a dev that has a state of its own.
 */
public enum DevAspect {
	/**
	 * State lookups pass null instead to mean the dev as a whole.
	 */
	CLOCK_SYNC,
	MOVIE
}
