@file:JvmName("HanwhaApiSimKt")

package z9.drivers.video.hanwha.api_sim

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * Logs under the HanwhaApiSim class name, so output from this file shares that logger.
 */
internal val logger: Logger = LogManager.getLogger(HanwhaApiSim::class.java)
