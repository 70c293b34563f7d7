/*
 * Mutable simulator settings: HTTP and HTTPS listen ports plus the one accepted username and
 * password.
 */
package z9.drivers.video.hanwha.api_sim

data class HanwhaApiSimConfig @JvmOverloads constructor(
    var listenPort: Int = 4381,
    var validUsername: String = "admin",
    var validPassword: String = "testpass",
    var httpsListenPort: Int = 4382
)
