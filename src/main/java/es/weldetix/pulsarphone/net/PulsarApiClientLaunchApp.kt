package es.weldetix.pulsarphone.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun launchApp(appId: String, darkMode: Boolean): Result<String> =
    withContext(Dispatchers.IO) {
        try {
            val bodyMap = mapOf(
                "appId" to appId,
                "darkMode" to darkMode
            )
            val body = PulsarApiClient.gson.toJson(bodyMap).toRequestBody(PulsarApiClient.jsonMediaType)
            val req = Request.Builder()
                .url("${PulsarApiClient.baseUrl}/api/apps/launch")
                .header("X-Pulsar-Token", PulsarApiClient.token)
                .post(body)
                .build()

            PulsarApiClient.client.newCall(req).execute().use { response ->
                if (!response.isSuccessful) return@withContext Result.failure(Exception("HTTP ${response.code}: ${response.message}"))
                val responseBody = response.body?.string() ?: ""
                @Suppress("UNCHECKED_CAST")
                val payload = PulsarApiClient.gson.fromJson(responseBody, Map::class.java) as Map<String, Any>
                // A missing or non-string broadwayUrl still succeeds, with "", so callers must
                // treat an empty string as no URL.
                val broadwayUrl = payload["broadwayUrl"] as? String ?: ""
                Result.success(broadwayUrl)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
