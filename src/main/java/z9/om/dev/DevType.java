/*
 * Kinds of dev; each name is also its subclass's discriminator value.
 */
package z9.om.dev;

public enum DevType {
	VMS,
	CAMERA
}
