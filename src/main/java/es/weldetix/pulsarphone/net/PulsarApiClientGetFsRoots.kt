package es.weldetix.pulsarphone.net

import com.google.gson.reflect.TypeToken
import es.weldetix.pulsarphone.data.FsRoot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun getFsRoots(): Result<List<FsRoot>> = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder()
            .url("${PulsarApiClient.baseUrl}/api/fs/roots")
            .header("X-Pulsar-Token", PulsarApiClient.token)
            .get()
            .build()
        // use closes the response on every path, including the early failure return.
        PulsarApiClient.client.newCall(req).execute().use { response ->
            if (!response.isSuccessful) return@withContext Result.failure(Exception("HTTP ${response.code}"))
            val body = response.body?.string() ?: ""
            val map = PulsarApiClient.gson.fromJson<Map<String, List<FsRoot>>>(
                body, object : TypeToken<Map<String, List<FsRoot>>>() {}.type
            )
            // A body without a "roots" key still succeeds, with an empty list.
            Result.success(map["roots"] ?: emptyList())
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
