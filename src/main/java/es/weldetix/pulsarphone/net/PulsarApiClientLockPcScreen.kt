package es.weldetix.pulsarphone.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun lockPcScreen(): Result<Boolean> = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder()
            .url("${PulsarApiClient.baseUrl}/api/system/lock-screen")
            .header("X-Pulsar-Token", PulsarApiClient.token)
            .post("{}".toRequestBody(PulsarApiClient.jsonMediaType))
            .build()
        // A non-2xx status gives success(false); only thrown errors give a failure.
        PulsarApiClient.client.newCall(req).execute().use { resp ->
            Result.success(resp.isSuccessful)
        }
    } catch (e: Exception) { Result.failure(e) }
}
