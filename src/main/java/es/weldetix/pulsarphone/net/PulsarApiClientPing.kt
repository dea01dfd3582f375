package es.weldetix.pulsarphone.net

import es.weldetix.pulsarphone.PulsarPhoneApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ping(): Boolean = withContext(Dispatchers.IO) {
    val config = PulsarPhoneApp.instance.config

    if (PulsarApiClient.rawPing(config.pcIp, config.pcPort)) return@withContext true

    // Fallback: vpnIp stored separately
    if (config.vpnIp.isNotBlank() && config.vpnIp != config.pcIp) {
        if (PulsarApiClient.rawPing(config.vpnIp, config.pcPort)) {
            // Saving vpnIp as pcIp makes the next ping try it first.
            PulsarPhoneApp.instance.saveConfig(config.copy(pcIp = config.vpnIp))
            return@withContext true
        }
    }

    // Last resort: discover the PC; updates both pcIp and vpnIp
    val discovered = PulsarApiClient.discoverPc(config.token) ?: return@withContext false
    val (found, detectedVpnIp) = discovered
    PulsarPhoneApp.instance.saveConfig(
        config.copy(pcIp = found, vpnIp = detectedVpnIp.ifBlank { config.vpnIp })
    )
    true
}
