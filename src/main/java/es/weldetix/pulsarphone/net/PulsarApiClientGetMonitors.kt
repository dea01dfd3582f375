package es.weldetix.pulsarphone.net

import es.weldetix.pulsarphone.data.PcMonitor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun getMonitors(): Result<List<PcMonitor>> = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder()
            .url("${PulsarApiClient.baseUrl}/api/stream/pc-to-phone/monitors")
            .header("X-Pulsar-Token", PulsarApiClient.token)
            .get()
            .build()

        PulsarApiClient.client.newCall(req).execute().use { response ->
            if (!response.isSuccessful) return@withContext Result.failure(Exception("HTTP ${response.code}"))
            val body = response.body?.string() ?: ""
            // An empty or non-JSON body throws here and is returned as a failure by the catch
            // below.
            val json = JSONObject(body)
            // A missing "monitors" array gives a successful empty list.
            val arr = json.optJSONArray("monitors") ?: JSONArray()
            val list = mutableListOf<PcMonitor>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // Missing string fields become empty strings, and missing flags default to false.
                list.add(
                    PcMonitor(
                        connector = obj.optString("connector"),
                        name = obj.optString("name"),
                        isPrimary = obj.optBoolean("isPrimary", false),
                        isBuiltin = obj.optBoolean("isBuiltin", false)
                    )
                )
            }
            Result.success(list)
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
