/*
 * Declares no constants, so none can appear in DevPlatformInfo's set of sub codes.
 */
package z9.om.evt;

public enum EvtSubCode {
}
