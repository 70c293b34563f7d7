/*
 * Declares no constants, so a field of this type can only hold null.
 */
package z9.om.dev;

public enum DevSubType {
}
