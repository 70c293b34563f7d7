/*
 * Pairs the loaded settings with one DbFacade, which main builds and hands to the video driver's
 * run.
 */
package z9.daemon;

import z9.config.DaemonConfig;
import z9.db.DbFacade;

/**
 * What the back end's parts share.
 */
public class Z9DaemonGlobals {

	public final DaemonConfig daemonConfig;

	public final DbFacade dbFacade;

	public Z9DaemonGlobals(DaemonConfig daemonConfig, DbFacade dbFacade) {
		this.daemonConfig = daemonConfig;
		this.dbFacade = dbFacade;
	}
}
