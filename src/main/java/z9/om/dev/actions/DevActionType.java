/*
 * The kinds of action listed in a platform's DevActionCapabilities.
 */
package z9.om.dev.actions;

public enum DevActionType {
	VMS_RESYNC
}
