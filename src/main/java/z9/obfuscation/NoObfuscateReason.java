package z9.obfuscation;

public enum NoObfuscateReason {
	/** Loaded or read by name through reflection */
	REFLECTION,
	/** Used by code outside this program */
	EXTERNAL
}
