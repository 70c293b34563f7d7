package z9.license;

/**
 * What a licence counts.
 */
public enum Quantifiable {
	/**
	 * CAMERA is the one kind a licence counts in this code.
	 */
	CAMERA
}
