/*
 * Talks to the Pulsar server on the PC over plain HTTP. Every request carries the active device's
 * token in the X-Pulsar-Token header. Each call runs on Dispatchers.IO, builds its URL from
 * baseUrl at call time, and turns HTTP errors and exceptions into a failed Result, or false,
 * instead of throwing. ping keeps the saved address current: it tries the stored LAN address, then
 * the stored VPN address, then a UDP discovery, and saves whichever answers through
 * PulsarPhoneApp, where every later call reads it. Fire-and-forget commands share postJson, while
 * the readers parse their own bodies with Gson or org.json.
 */
package es.weldetix.pulsarphone.net

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import es.weldetix.pulsarphone.PulsarPhoneApp
import es.weldetix.pulsarphone.data.FsRoot
import es.weldetix.pulsarphone.data.NotificationPayload
import es.weldetix.pulsarphone.data.PcApp
import es.weldetix.pulsarphone.data.PcMonitor
import es.weldetix.pulsarphone.service.PhoneStreamService
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client of the Pulsar PC server. Address and token are read from the active device on every call.
 */
object PulsarApiClient {

    val baseUrl: String
        get() {
            val config = PulsarPhoneApp.instance.config
            return "http://${config.pcIp}:${config.pcPort}"
        }

    val token: String
        get() = PulsarPhoneApp.instance.config.token

    /**
     * Short timeouts keep a dead address from stalling ping's chain of fallbacks: a host that
     * never answers fails after about 3 seconds at connect.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .build()

    val gson = Gson()

    val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * True only when the PC at ip:port answers the ping with a 2xx for our token.
     */
    suspend fun rawPing(ip: String, port: Int): Boolean = withContext(Dispatchers.IO) {
        // The token sent is the active device's, even when ip and port point elsewhere; any
        // exception, including a timeout, counts as no answer.
        try {
            val req = Request.Builder()
                .url("http://$ip:$port/api/ping")
                .header("X-Pulsar-Token", token)
                .get()
                .build()
            client.newCall(req).execute().use { resp -> resp.isSuccessful }
        } catch (e: Exception) { false }
    }

    /**
     * Asks the local network for the PC by UDP on the PC port. The PC answers only a right token,
     * with its LAN ip and VPN ip. Returns null when nobody answers in time.
     */
    suspend fun discoverPc(token: String): Pair<String, String>? = withContext(Dispatchers.IO) {
        try {
            // use closes the socket on every exit, the receive timeout included.
            DatagramSocket().use { socket ->
                socket.broadcast = true
                // receive blocks for at most 1.5 seconds; a timeout throws, and the catch turns it
                // into null.
                socket.soTimeout = 1500
                val probe = gson.toJson(mapOf("type" to "pulsar-discover", "token" to token)).toByteArray(Charsets.UTF_8)
                // Same setting as FlydropServer's fixed LAN addresses.
                val target = InetAddress.getByName(System.getProperty("pulsar.lan.address") ?: "255.255.255.255")
                // The probe goes to the active device's pcPort, so discovery only reaches a PC
                // listening on that same port.
                socket.send(DatagramPacket(probe, probe.size, target, PulsarPhoneApp.instance.config.pcPort))
                // Only the first reply is read, and a reply longer than 2048 bytes is cut to the
                // buffer size.
                val buf = ByteArray(2048)
                val packet = DatagramPacket(buf, buf.size)
                socket.receive(packet)
                val json = JSONObject(String(packet.data, 0, packet.length, Charsets.UTF_8))
                // A blank ip in the answer means the sender's own address.
                val ip = json.optString("ip").ifBlank { packet.address.hostAddress ?: "" }
                // A reply without vpnIp gives an empty string, which ping treats as no new VPN
                // address.
                Pair(ip, json.optString("vpnIp"))
            }
        } catch (e: Exception) { null }
    }

    /**
     * Returns true as soon as any route answers, saving the route that worked so that later calls
     * use it.
     */
    internal suspend fun ping(): Boolean = withContext(Dispatchers.IO) {
        val config = PulsarPhoneApp.instance.config

        if (rawPing(config.pcIp, config.pcPort)) return@withContext true

        // Fallback: vpnIp stored separately
        if (config.vpnIp.isNotBlank() && config.vpnIp != config.pcIp) {
            // After this save pcIp equals vpnIp, so the next ping tries the VPN address first and
            // skips this fallback; the earlier LAN address is no longer stored.
            if (rawPing(config.vpnIp, config.pcPort)) {
                PulsarPhoneApp.instance.saveConfig(config.copy(pcIp = config.vpnIp))
                return@withContext true
            }
        }

        // Last resort: discover the PC; updates both pcIp and vpnIp
        val (found, detectedVpnIp) = discoverPc(config.token) ?: return@withContext false
        PulsarPhoneApp.instance.saveConfig(
            config.copy(pcIp = found, vpnIp = detectedVpnIp.ifBlank { config.vpnIp })
        )
        true
    }

    internal suspend fun getMonitors(): Result<List<PcMonitor>> = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("$baseUrl/api/stream/pc-to-phone/monitors")
                .header("X-Pulsar-Token", token)
                .get()
                .build()

            // use closes the response, including on the early failure return inside the block.
            client.newCall(req).execute().use { response ->
                if (!response.isSuccessful) return@withContext Result.failure(Exception("HTTP ${response.code}"))
                val body = response.body?.string() ?: ""
                val json = JSONObject(body)
                // A body without monitors gives an empty list; a monitor missing connector or name
                // gets empty strings.
                val arr = json.optJSONArray("monitors") ?: JSONArray()
                val list = mutableListOf<PcMonitor>()
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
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

    /**
     * darkMode goes in the body next to appId, and the success value is the Broadway URL from the
     * PC's answer.
     */
    internal suspend fun launchApp(appId: String, darkMode: Boolean): Result<String> =
        withContext(Dispatchers.IO) {
            try {
                val bodyMap = mapOf(
                    "appId" to appId,
                    "darkMode" to darkMode
                )
                val body = gson.toJson(bodyMap).toRequestBody(jsonMediaType)
                val req = Request.Builder()
                    .url("$baseUrl/api/apps/launch")
                    .header("X-Pulsar-Token", token)
                    .post(body)
                    .build()

                client.newCall(req).execute().use { response ->
                    if (!response.isSuccessful) return@withContext Result.failure(Exception("HTTP ${response.code}: ${response.message}"))
                    val responseBody = response.body?.string() ?: ""
                    @Suppress("UNCHECKED_CAST")
                    val payload = gson.fromJson(responseBody, Map::class.java) as Map<String, Any>
                    // A response without broadwayUrl still succeeds, carrying an empty string.
                    val broadwayUrl = payload["broadwayUrl"] as? String ?: ""
                    Result.success(broadwayUrl)
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    internal suspend fun lockPcScreen(): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("$baseUrl/api/system/lock-screen")
                .header("X-Pulsar-Token", token)
                .post("{}".toRequestBody(jsonMediaType))
                .build()
            // Unlike postJson, a non-2xx answer here is a success holding false; only an exception
            // gives a failure.
            client.newCall(req).execute().use { resp ->
                Result.success(resp.isSuccessful)
            }
        } catch (e: Exception) { Result.failure(e) }
    }

    internal suspend fun getFsRoots(): Result<List<FsRoot>> = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("$baseUrl/api/fs/roots")
                .header("X-Pulsar-Token", token)
                .get()
                .build()
            client.newCall(req).execute().use { response ->
                if (!response.isSuccessful) return@withContext Result.failure(Exception("HTTP ${response.code}"))
                val body = response.body?.string() ?: ""
                // An empty body also ends in the catch, since Gson returns null and the lookup on
                // it throws.
                val map = gson.fromJson<Map<String, List<FsRoot>>>(
                    body, object : TypeToken<Map<String, List<FsRoot>>>() {}.type
                )
                // A reply without roots gives an empty list, not a failure.
                Result.success(map["roots"] ?: emptyList())
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * A local stream answers true without a network call; otherwise any failure on the server
     * query counts as not streaming.
     */
    internal suspend fun isPhoneToPcStreaming(): Boolean = withContext(Dispatchers.IO) {
        // Fast local check first
        if (PhoneStreamService.isStreaming()) return@withContext true
        // Also check server
        try {
            val app = PulsarPhoneApp.instance
            // This device id is the same one that startPhoneCastToPc and stopPhoneCastToPc send.
            val deviceId = PhoneStreamService.getUniqueDeviceId(app)
            val req = Request.Builder()
                .url("$baseUrl/api/stream/phone-to-pc/status?deviceId=$deviceId")
                .header("X-Pulsar-Token", token)
                .get().build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext false
                val body = resp.body?.string() ?: ""
                // A body without running reads as false.
                JSONObject(body).optBoolean("running", false)
            }
        } catch (_: Exception) { false }
    }

    suspend fun getApps(): Result<List<PcApp>> = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("$baseUrl/api/apps/list")
                .header("X-Pulsar-Token", token)
                .get()
                .build()
            client.newCall(req).execute().use { response ->
                if (!response.isSuccessful) return@withContext Result.failure(Exception("HTTP ${response.code}"))
                val body = response.body?.string() ?: ""
                val map = gson.fromJson<Map<String, List<PcApp>>>(
                    body, object : TypeToken<Map<String, List<PcApp>>>() {}.type
                )
                // A reply without apps gives an empty list, not a failure.
                Result.success(map["apps"] ?: emptyList())
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun startTerminalSession(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("$baseUrl/api/terminal/start")
                .header("X-Pulsar-Token", token)
                .post("{}".toRequestBody(jsonMediaType))
                .build()
            client.newCall(req).execute().use { response ->
                if (!response.isSuccessful) return@withContext Result.failure(Exception("HTTP ${response.code}: ${response.message}"))
                val body = response.body?.string() ?: ""
                // A body without a port is a failure.
                Result.success(JSONObject(body).getInt("port"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * POSTs a JSON body. Success only on a 2xx; any other status is a failure with its code.
     */
    private suspend fun postJson(path: String, payload: Any): Result<Boolean> =
        withContext(Dispatchers.IO) {
            try {
                // payload may be a map or a data class such as NotificationPayload; Gson writes
                // the fields of a data class under their SerializedName names.
                val body = gson.toJson(payload).toRequestBody(jsonMediaType)
                val req = Request.Builder()
                    .url("$baseUrl$path")
                    .header("X-Pulsar-Token", token)
                    .post(body)
                    .build()
                client.newCall(req).execute().use { response ->
                    if (!response.isSuccessful) return@withContext Result.failure(Exception("HTTP ${response.code}"))
                    Result.success(true)
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /**
     * The empty map is sent as the body {}.
     */
    suspend fun closeApp(): Result<Boolean> = postJson("/api/apps/close", emptyMap<String, Any>())

    suspend fun setSleepInhibit(inhibit: Boolean): Result<Boolean> =
        postJson("/api/system/sleep-inhibit", mapOf("inhibit" to inhibit))

    suspend fun syncClipboardToPc(text: String): Result<Boolean> =
        postJson("/api/clipboard/set", mapOf("text" to text))

    suspend fun sendNotification(payload: NotificationPayload): Result<Boolean> =
        postJson("/api/notifications/send", payload)

    // A null monitor is left out of the body, so the PC streams its primary monitor.
    suspend fun startPcDesktopStream(monitor: String?): Result<Boolean> =
        postJson("/api/stream/pc-to-phone/start", mapOf("monitor" to monitor))

    /**
     * audio is passed through as given, next to the device id that the stop call also sends.
     */
    suspend fun startPhoneCastToPc(audio: Boolean): Result<Boolean> = postJson(
        "/api/stream/phone-to-pc/start",
        mapOf("deviceId" to PhoneStreamService.getUniqueDeviceId(PulsarPhoneApp.instance), "audio" to audio)
    )

    suspend fun stopPhoneCastToPc(): Result<Boolean> = postJson(
        "/api/stream/phone-to-pc/stop",
        mapOf("deviceId" to PhoneStreamService.getUniqueDeviceId(PulsarPhoneApp.instance))
    )

    /**
     * Moves are relative: dx 3.5 and dy -2 are sent as {"dx":3.5,"dy":-2.0}.
     */
    suspend fun sendMouseMove(dx: Float, dy: Float): Result<Boolean> =
        postJson("/api/input/mouse/move", mapOf("dx" to dx, "dy" to dy))

    suspend fun sendMouseClick(button: String): Result<Boolean> =
        postJson("/api/input/mouse/click", mapOf("button" to button))

    suspend fun sendMouseScroll(dy: Float): Result<Boolean> =
        postJson("/api/input/mouse/scroll", mapOf("dy" to dy))

    suspend fun sendKeyboardText(text: String): Result<Boolean> =
        postJson("/api/input/keyboard/text", mapOf("text" to text))

    suspend fun sendKeyboardKey(key: String): Result<Boolean> =
        postJson("/api/input/keyboard/key", mapOf("key" to key))
}
