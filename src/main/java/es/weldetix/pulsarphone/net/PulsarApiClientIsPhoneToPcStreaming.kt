package es.weldetix.pulsarphone.net

import es.weldetix.pulsarphone.PulsarPhoneApp
import es.weldetix.pulsarphone.service.PhoneStreamService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Returns true from the local service without a network call. Otherwise any HTTP or parse error
 * reads as not streaming, never as a failure.
 */
internal suspend fun isPhoneToPcStreaming(): Boolean = withContext(Dispatchers.IO) {
    // Fast local check first
    if (PhoneStreamService.isStreaming()) return@withContext true
    // Also check server
    try {
        val app = PulsarPhoneApp.instance
        // The server status is asked for this device's id only.
        val deviceId = PhoneStreamService.getUniqueDeviceId(app)
        val req = Request.Builder()
            .url("${PulsarApiClient.baseUrl}/api/stream/phone-to-pc/status?deviceId=$deviceId")
            .header("X-Pulsar-Token", PulsarApiClient.token)
            .get().build()
        PulsarApiClient.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext false
            val body = resp.body?.string() ?: ""
            JSONObject(body).optBoolean("running", false)
        }
    } catch (_: Exception) { false }
}
