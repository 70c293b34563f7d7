/*
 * Holds the simulator's shared runtime state: the camera list and the sets of issued session and
 * ticket tokens. Each collection is wrapped by Collections.synchronized*, so each single call
 * locks it, but iterating over one still needs a manual synchronized block on that collection.
 */
package z9.drivers.video.hanwha.api_sim

import java.util.Collections

class HanwhaApiSimModel {
    // Simulated cameras.
    val cameras: MutableList<SimHanwhaCamera> =
        Collections.synchronizedList(mutableListOf<SimHanwhaCamera>())

    @Volatile var pollCount: Int = 0

    // Issued session tokens.
    val sessionTokens: MutableSet<String> =
        Collections.synchronizedSet(mutableSetOf<String>())

    // Issued ticket tokens.
    val ticketTokens: MutableSet<String> =
        Collections.synchronizedSet(mutableSetOf<String>())
}
