/*
 * Immutable record of one simulated camera. Only id and name are required, and status defaults to
 * "Online".
 */
package z9.drivers.video.hanwha.api_sim

data class SimHanwhaCamera(
    val id: String,
    val parentId: String = "{00000000-0000-0000-0000-000000000000}",
    val name: String,
    val url: String? = null,
    val status: String = "Online",
    val vendor: String? = null,
    val model: String? = null,
    val mac: String? = null,
)
