/*
 * Runs a small receive-side file and text transfer service: a raw-socket HTTP/1.1 server answers
 * device-info, prepare-upload and upload requests, while UDP code announces this device and
 * answers peer announcements. A transfer starts with prepare-upload, which parses the sender's
 * file list, may block for the user's Accept or Decline through a notification and a dialog, then
 * stores an IncomingSession holding one random token per file. Each later upload must present a
 * matching session id and token. Its body is either kept in memory as shared text, copied to the
 * clipboard and shown, or streamed into a new file in the public Downloads folder and announced
 * with a notification. start must run first, since it sets the application context every other
 * path reads and launches the server, listener and announcer coroutines; state shared across
 * connections lives in two concurrent maps keyed by session id.
 */
package es.weldetix.pulsarphone.net

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import es.weldetix.pulsarphone.PulsarPhoneApp
import es.weldetix.pulsarphone.R
import es.weldetix.pulsarphone.ui.FileReceivedActivity
import es.weldetix.pulsarphone.ui.TextReceivedActivity

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * LocalSend-compatible server embedded in Pulsar Phone.
 *
 * HTTP endpoints:
 *   GET  /api/localsend/v2/info         → device info
 *   POST /api/localsend/v2/prepare-upload → register incoming transfer
 *   POST /api/localsend/v2/upload       → receive file bytes
 *
 * Also listens for UDP discovery (MulticastSocket on 224.0.0.167:53317)
 * so LocalSend clients on the LAN can discover this device automatically.
 */
object FlydropServer {

    private const val TAG = "FlydropServer"
    /**
     * The group address can be replaced through the pulsar.lan.address system property; the
     * listener joins it only when it is a multicast address.
     */
    private val MULTICAST_GROUP_IPV4 = System.getProperty("pulsar.lan.address") ?: "224.0.0.167"
    /**
     * Default UDP discovery and HTTP port.
     * The HTTP server may bind a later port (up to 53325) and includes it
     * as "port" in the announcement JSON.
     */
    internal const val DEFAULT_PORT = 53317

    /**
     * All work here is blocking socket or file I/O, hence the IO dispatcher; the SupervisorJob
     * keeps one failed child, such as a single client handler, from cancelling the server,
     * listener and announcer coroutines.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Shared Gson instance; when parsing into Map<String, Any>, Gson turns JSON numbers into
     * Double, which is why sizes and ports below are read through Number.
     */
    private val gson = Gson()
    /**
     * Clipboard, Toast, dialog and activity launches are posted here from IO threads so they run
     * on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Assigned only in start; code that touches it before start throws
     * UninitializedPropertyAccessException, which the try blocks around notification cancelling
     * absorb.
     */
    private lateinit var appContext: Context
    /**
     * Set by start; it turns repeat start calls into no-ops and is the condition of the accept,
     * UDP receive and announcement loops.
     */
    private var isRunning = false
    /**
     * Holds the first socket that bound in startHttpServer; null means no port in the range could
     * be bound.
     */
    private var serverSocket: ServerSocket? = null
    /** Actual port the HTTP server is listening on (53317-53325). */
    private var boundPort: Int = DEFAULT_PORT

    // Sessions: sessionId → incoming transfer state
    private val activeSessions = ConcurrentHashMap<String, IncomingSession>()

    /** Pending user decisions: sessionId → CompletableDeferred<Boolean> */
    private val pendingDecisions = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()

    /** Called when the user taps Accept/Decline in the notification or the dialog. */
    fun respondDecision(sessionId: String, accepted: Boolean) {
        // remove makes the answer one-shot: the notification and the dialog can both call in, and
        // only the first caller finds and completes the deferred; later calls, or calls after the
        // 60 s timeout, find nothing and do nothing.
        pendingDecisions.remove(sessionId)?.complete(accepted)
        try {
            // The id matches the one promptUserForAcceptance used (sessionId.hashCode()), so this
            // clears the Accept/Decline notification.
            val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(sessionId.hashCode())
        } catch (_: Exception) {}
    }

    // ── Info / discovery payload ────────────────────────────────────────────

    private val fingerprint: String by lazy { UUID.randomUUID().toString() }

    private val deviceAlias: String
        get() = "Pulsar Phone (${Build.MODEL})"

    /**
     * Shared payload for GET info, UDP announcements, peer replies and the HTTP register call.
     * port is read at call time, so a payload built before startHttpServer binds advertises
     * DEFAULT_PORT, and after a fallback bind to, say, 53318 it advertises 53318. Both
     * announcement and announce are set so peers reading either key see an announcement.
     */
    private fun getDeviceInfoMap(): Map<String, Any> = mapOf(
        "alias"          to deviceAlias,
        "version"        to "2.1",
        "deviceModel"    to Build.MODEL,
        "deviceType"     to "mobile",
        "fingerprint"    to fingerprint,
        "port"           to boundPort, // actual port the HTTP server is bound to
        "protocol"       to "http",
        "download"       to true,
        "announcement"   to true,
        "announce"       to true
    )

    // ── Startup ──────────────────────────────────────────────────────────────

    fun start(context: Context) {
        // Repeat calls return here, so the channel is created and the three coroutines launched
        // only on the first call.
        if (isRunning) return
        // The application context is kept rather than the caller's because this object outlives
        // any activity; it must be assigned before the launches below read it.
        appContext = context.applicationContext
        isRunning = true

        // Created synchronously before any coroutine is launched, so the channel exists before the
        // first notification is posted.
        createNotificationChannel()

        // HTTP server
        scope.launch { startHttpServer() }

        // UDP multicast listener — receives LocalSend discovery packets from PC
        scope.launch { startUdpDiscoveryListener() }

        // Periodic UDP broadcast so PC discovers us without waiting for its scan
        scope.launch { periodicAnnouncementLoop() }
    }

    private fun createNotificationChannel() {
        val name = appContext.getString(R.string.flydrop_channel_name)
        val desc = appContext.getString(R.string.flydrop_channel_desc)
        // Calling this again with the same CHANNEL_ID updates the existing channel rather than
        // adding a second one.
        val channel = NotificationChannel(
            CHANNEL_ID,
            name,
            NotificationManager.IMPORTANCE_HIGH  // HIGH = heads-up + sonido
        ).apply {
            description = desc
        }
        val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    private const val CHANNEL_ID = "flydrop_transfers"

    /** How long prepare-upload waits for the user's answer before declining. */
    private const val DECISION_TIMEOUT_MS = 60_000L

    // ── HTTP server ──────────────────────────────────────────────────────────

    private fun startHttpServer() {
        // Try ports 53317..53325 to find one that binds
        for (port in DEFAULT_PORT until (DEFAULT_PORT + 9)) {
            // Ports are tried in order 53317 through 53325 (until excludes DEFAULT_PORT + 9) and
            // the first that binds is kept; e.g. if 53317 is taken and 53318 is free, boundPort
            // becomes 53318.
            try {
                val sock = ServerSocket()
                // reuseAddress only takes effect when set before bind, which is why the socket is
                // created unbound first.
                sock.reuseAddress = true
                sock.bind(java.net.InetSocketAddress("0.0.0.0", port))
                serverSocket = sock
                boundPort = port
                Log.i(TAG, "Flydrop HTTP server listening on 0.0.0.0:$port")
                break
            } catch (e: Exception) {
                Log.w(TAG, "Could not bind port $port: ${e.message}")
            }
        }

        val server = serverSocket
        // With no port bound the HTTP side gives up; the UDP listener and announcer keep running
        // and still advertise boundPort, which stays DEFAULT_PORT.
        if (server == null) {
            Log.e(TAG, "Failed to bind any port for Flydrop server")
            return
        }
        // Each accepted socket goes to its own coroutine at once, so a client waiting on a user
        // decision or a long upload does not hold up further accepts.
        while (isRunning && !server.isClosed) {
            try {
                val client = server.accept()
                scope.launch { handleClientConnection(client) }
            } catch (e: Exception) {
                // Accept errors are logged and the loop tries again while isRunning holds.
                if (isRunning) Log.e(TAG, "Error accepting client: ${e.message}")
            }
        }
    }

    /** Lee una línea terminada en \n acumulando en bytes crudos para soportar UTF-8. */
    private fun java.io.InputStream.readHttpLine(): String? {
        // Bytes are collected raw and decoded once at the end, so a multi-byte UTF-8 character is
        // never split. Every \r is dropped, \n ends the line, and EOF returns null only when
        // nothing was read; e.g. "Host: a\r\n" yields "Host: a", and a final "abc" without newline
        // still yields "abc".
        val buf = ByteArrayOutputStream()
        while (true) {
            val b = read()
            if (b == -1) { if (buf.size() == 0) return null; break }
            if (b == '\n'.code) break
            if (b != '\r'.code) buf.write(b)
        }
        return buf.toString("UTF-8")
    }

    private fun handleClientConnection(socket: Socket) {
        try {
            // A read that stalls for 30 s throws SocketTimeoutException, which the catch below
            // logs before the finally closes the socket.
            socket.soTimeout = 30_000
            val input  = BufferedInputStream(socket.getInputStream())
            val output = BufferedOutputStream(socket.getOutputStream())

            // ── Request line ─────────────────────────────────────────────────
            val requestLine = input.readHttpLine() ?: return
            // Example: "POST /api/localsend/v2/upload?sessionId=s&fileId=f HTTP/1.1" gives method
            // POST, path /api/localsend/v2/upload and query sessionId=s&fileId=f; a line with
            // fewer than two space-separated parts closes the connection with no response.
            val parts = requestLine.split(" ")
            if (parts.size < 2) return
            val method = parts[0]
            val path   = parts[1].substringBefore("?")
            // substringAfter with an empty default yields "" when the target has no question mark.
            val query  = parts[1].substringAfter("?", "")

            // ── Headers ──────────────────────────────────────────────────────
            val headers = mutableMapOf<String, String>()
            // Header names are trimmed and lowercased so later lookups use keys such as
            // content-length; a repeated header keeps its last value, lines without a colon are
            // skipped, and the blank line or EOF ends the block, leaving input positioned at the
            // body.
            while (true) {
                val line = input.readHttpLine() ?: break
                if (line.isEmpty()) break
                val colon = line.indexOf(':')
                if (colon != -1) {
                    headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
                }
            }

            val queryParams = parseQueryParams(query)

            // OPTIONS preflight — responder 200 para CORS
            if (method.equals("OPTIONS", ignoreCase = true)) {
                // Answered before routing, so OPTIONS on any path gets 200 with the CORS headers
                // that sendHttpResponse adds.
                sendHttpResponse(output, 200, "OK", "", "text/plain")
                return
            }

            // Only the path picks the handler; apart from OPTIONS the method is not checked, and
            // each connection serves exactly one request before the finally closes it.
            when (path) {
                // ── GET info ─────────────────────────────────────────────────
                "/api/localsend/v1/info",
                "/api/localsend/v2/info",
                "/info" -> {
                    val body = gson.toJson(getDeviceInfoMap())
                    sendHttpResponse(output, 200, "OK", body, "application/json; charset=utf-8")
                }

                // ── POST prepare-upload — may trigger user confirmation ──────
                "/api/localsend/v1/prepare-upload",
                "/api/localsend/v2/prepare-upload" -> {
                    // Read body using Content-Length
                    val contentLen = headers["content-length"]?.toIntOrNull() ?: 0
                    // A missing or unparseable Content-Length means no body bytes are read.
                    val bodyBytes  = ByteArray(contentLen)
                    var readSoFar  = 0
                    while (readSoFar < contentLen) {
                        // read may return fewer bytes than asked, so the loop continues until
                        // contentLen bytes arrive or the stream ends; e.g. a 300-byte body may
                        // come as 256 and then 44.
                        val n = input.read(bodyBytes, readSoFar, contentLen - readSoFar)
                        if (n == -1) break
                        readSoFar += n
                    }
                    // Use readSoFar (actual bytes read), NOT contentLen, in case the stream ends early
                    handlePrepareUpload(String(bodyBytes, 0, readSoFar, Charsets.UTF_8), output)
                }

                // ── POST/PUT upload ───────────────────────────────────────────
                "/api/localsend/v1/upload",
                "/api/localsend/v2/upload" -> {
                    // The upload handler reads the body itself from this same buffered stream,
                    // which sits right after the headers.
                    handleUpload(queryParams, headers, input, output)
                }

                else -> sendHttpResponse(output, 404, "Not Found",
                    """{"message":"Not Found"}""", "application/json")
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error handling client connection: ${e.message}")
        } finally {
            // Closing here ends every request, matching the Connection: close header written by
            // sendHttpResponse.
            try { socket.close() } catch (_: Exception) {}
        }
    }

    /**
     * Builds the list of accepted tokens for all files in the session and returns:
     * { "sessionId": "...", "files": { "fileId": "token", ... } }
     */
    private fun handlePrepareUpload(body: String, output: BufferedOutputStream) {
        try {
            // Parsed as a generic map; a body that is not a JSON object, or does not parse, lands
            // in the catch and gets 400.
            val type = object : TypeToken<Map<String, Any>>() {}.type
            @Suppress("UNCHECKED_CAST")
            val payload = gson.fromJson<Map<String, Any>>(body, type)

            @Suppress("UNCHECKED_CAST")
            val info  = payload["info"] as? Map<String, Any> ?: emptyMap()
            // Missing or non-string fields fall back to defaults instead of failing, here and for
            // each file below.
            val senderAlias = info["alias"] as? String ?: "Dispositivo"

            @Suppress("UNCHECKED_CAST")
            val filesRaw = payload["files"] as? Map<String, Any> ?: emptyMap()
            val fileMetas  = mutableMapOf<String, LocalSendFileMeta>()
            val tokens     = mutableMapOf<String, String>()

            // Entries whose value is not an object are skipped. The file id comes from the id
            // field, else from the map key, so two entries with the same id leave only the later
            // one. Each kept file gets its own random token.
            filesRaw.forEach { (key, value) ->
                @Suppress("UNCHECKED_CAST")
                val meta = value as? Map<String, Any> ?: return@forEach
                val id   = meta["id"]?.toString() ?: key
                val name = meta["fileName"]?.toString() ?: "archivo"
                // Gson yields sizes as Double, so they pass through Number to Long; e.g. 2048.0
                // becomes 2048, and a missing size becomes 0.
                val size = (meta["size"] as? Number)?.toLong() ?: 0L
                val fileType = meta["fileType"]?.toString() ?: "application/octet-stream"
                val preview = meta["preview"]?.toString()
                fileMetas[id] = LocalSendFileMeta(id, name, size, fileType, preview)
                val token = UUID.randomUUID().toString()
                tokens[id] = token
            }

            // The session id is random and made here, independent of anything the sender supplied.
            val sessionId = UUID.randomUUID().toString()
            val session = IncomingSession(sessionId, senderAlias, fileMetas, tokens)

            // ── Confirmación del usuario (solo si configurada en Ajustes) ────
            // Si askBeforeAccept está activo, bloqueamos hasta que el usuario
            // responda (sin respuesta en DECISION_TIMEOUT_MS, se rechaza).
            // Si está desactivado, aceptamos directo.
            val askBeforeAccept = PulsarPhoneApp.instance.isFlydropAskBeforeAccept
            if (askBeforeAccept) {
                // The deferred is registered before the prompt is shown, so an answer that arrives
                // before await starts is stored in the deferred and not lost.
                val deferred = CompletableDeferred<Boolean>()
                pendingDecisions[sessionId] = deferred
                val firstFileName = fileMetas.values.firstOrNull()?.fileName ?: "archivo"
                // Example: three files whose first is a.png give "a.png (+2)"; a single file gives
                // its name alone. The map keeps insertion order, so first means the first kept
                // entry.
                val fileDesc = if (fileMetas.size > 1) "$firstFileName (+${fileMetas.size - 1})" else firstFileName
                promptUserForAcceptance(sessionId, senderAlias, fileDesc)

                // runBlocking parks this IO thread for up to DECISION_TIMEOUT_MS (60 s);
                // withTimeoutOrNull returns null on timeout, and the elvis turns that into a
                // decline.
                val accepted = runBlocking {
                    withTimeoutOrNull(DECISION_TIMEOUT_MS) { deferred.await() } ?: false
                }
                // Cleanup for the timeout case, where respondDecision did not run and the deferred
                // and notification would otherwise stay; after a normal answer these calls find
                // nothing.
                pendingDecisions.remove(sessionId)
                try {
                    val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    nm.cancel(sessionId.hashCode())
                } catch (_: Exception) {}

                // A declined session is not put in activeSessions, so any upload naming it fails
                // the session lookup in handleUpload with 403.
                if (!accepted) {
                    sendHttpResponse(output, 403, "Forbidden",
                        """{"message":"Transfer declined by recipient"}""", "application/json")
                    return
                }
            }

            // Registered only after acceptance, or at once when no confirmation is asked, so the
            // tokens returned below are the ones handleUpload will honour.
            activeSessions[sessionId] = session

            val result = mapOf("sessionId" to sessionId, "files" to tokens)
            sendHttpResponse(output, 200, "OK",
                gson.toJson(result), "application/json; charset=utf-8")

        } catch (e: Exception) {
            Log.e(TAG, "prepare-upload error: ${e.message}")
            // Parse failures end here with 400 before any session is stored.
            sendHttpResponse(output, 400, "Bad Request",
                """{"message":"Invalid payload"}""", "application/json")
        }
    }

    /**
     * Muestra la confirmación en DOS lugares:
     *  1. Notificación heads-up con botones de acción (BroadcastReceiver en receptor aparte)
     *  2. Diálogo in-activity si hay una actividad visible
     */
    private fun promptUserForAcceptance(sessionId: String, senderAlias: String, fileName: String) {
        // hashCode gives the int notification id; respondDecision and handlePrepareUpload
        // recompute it from the same session id to cancel this notification.
        val notifId = sessionId.hashCode()

        // --- 1. Notificación con botones directos ---
        val acceptIntent = Intent(appContext, FlydropActionReceiver::class.java).apply {
            action = "es.weldetix.pulsarphone.ACTION_ACCEPT_TRANSFER"
            putExtra("extra_session_id", sessionId)
            putExtra("extra_notif_id",   notifId)
        }
        // Request codes notifId and notifId + 1 keep the accept and decline PendingIntents
        // distinct for the same session.
        val acceptPending = PendingIntent.getBroadcast(
            appContext, notifId, acceptIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val declineIntent = Intent(appContext, FlydropActionReceiver::class.java).apply {
            action = "es.weldetix.pulsarphone.ACTION_DECLINE_TRANSFER"
            putExtra("extra_session_id", sessionId)
            putExtra("extra_notif_id",   notifId)
        }
        val declinePending = PendingIntent.getBroadcast(
            appContext, notifId + 1, declineIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // PRIORITY_MAX with DEFAULT_ALL asks for a heads-up with sound and vibration on older
        // Android versions; on newer ones the IMPORTANCE_HIGH channel decides that.
        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(appContext.getString(R.string.flydrop_incoming_transfer))
            .setContentText(appContext.getString(R.string.flydrop_wants_to_send, senderAlias, fileName))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .addAction(0, appContext.getString(R.string.flydrop_accept), acceptPending)
            .addAction(0, appContext.getString(R.string.flydrop_decline), declinePending)
            .setDeleteIntent(declinePending) // swiping it away declines, as cancelling the dialog does
            .build()
        (appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(notifId, notification)

        // --- 2. Diálogo in-activity si hay una actividad visible ---
        mainHandler.post {
            // Dialogs need the UI thread, hence the post; with no current activity, or one that is
            // finishing, only the notification is shown.
            val activity = PulsarPhoneApp.instance.currentActivity
            if (activity == null || activity.isFinishing) return@post
            // Both buttons and cancelling route to respondDecision, whose remove keeps only the
            // first answer from either the dialog or the notification.
            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.flydrop_incoming_transfer)
                .setMessage(activity.getString(R.string.flydrop_wants_to_send, senderAlias, fileName))
                .setPositiveButton(R.string.flydrop_accept) { _, _ ->
                    respondDecision(sessionId, true)
                }
                .setNegativeButton(R.string.flydrop_decline) { _, _ ->
                    respondDecision(sessionId, false)
                }
                .setOnCancelListener { respondDecision(sessionId, false) }
                .show()
        }
    }

    /**
     * Reads file data from [input] and writes it to [output].
     * Handles both chunked Transfer-Encoding and Content-Length encoding.
     *
     * Chunked format:  <size_hex>\r\n <data> \r\n ... 0\r\n \r\n
     * Content-Length:  raw bytes, allSize bytes (Content-Length header if allSize is not positive)
     */
    private fun readStreamTo(
        input: BufferedInputStream,
        output: OutputStream,
        headers: Map<String, String>,
        allSize: Long
    ) {
        // Header keys were already lowercased by handleClientConnection; the value is lowercased
        // here, so "Chunked" also matches.
        val te = headers["transfer-encoding"]?.lowercase()
        if (te == "chunked") {
            // Read chunked body and write raw data only (no chunk framing in output)
            while (true) {
                val chunkSizeLine = input.readHttpLine() ?: break
                // Chunk sizes are hex and may carry extensions after a semicolon; e.g. "1a;name=x"
                // gives 26. A line that does not parse becomes 0 and is treated as the last chunk.
                val chunkSize = chunkSizeLine.trim().split(";")[0].toIntOrNull(16) ?: 0
                if (chunkSize <= 0) {
                    // Zero-length chunk = end of stream; consume trailing CRLF and stop
                    input.readHttpLine()
                    break
                }
                // Each read is capped by the chunk's remaining bytes so the next size line is not
                // swallowed into the output.
                val buf = ByteArray(8192)
                var remaining = chunkSize
                while (remaining > 0) {
                    val n = input.read(buf, 0, minOf(buf.size, remaining))
                    // EOF inside a chunk stops this loop; the next readHttpLine then returns null
                    // and the outer loop ends, leaving the output short.
                    if (n == -1) break
                    output.write(buf, 0, n)
                    remaining -= n
                }
                input.readHttpLine() // consume chunk's trailing CRLF
            }
        } else {
            // Content-Length header is only used when allSize is unknown
            val knownSize = if (allSize <= 0L) headers["content-length"]?.toLongOrNull() ?: 0L else allSize
            val buf = ByteArray(16384)
            var written = 0L
            while (written < knownSize) {
                // Reads are capped at the 16384-byte buffer and at what is left; e.g. 40000 bytes
                // arrive through reads of at most 16384, 16384 and 7232. EOF before knownSize
                // stops the copy without an error.
                val n = input.read(buf, 0, minOf(buf.size.toLong(), knownSize - written).toInt())
                if (n == -1) break
                output.write(buf, 0, n)
                written += n
            }
        }
        output.flush()
    }

    private fun handleUpload(
        query: Map<String, String>,
        headers: Map<String, String>,
        input: BufferedInputStream,
        output: BufferedOutputStream
    ) {
        // parseQueryParams lowercases keys, so sessionId in the URL arrives here as sessionid; an
        // absent value becomes "", which matches no stored session id or token.
        val sessionId   = query["sessionid"] ?: query["sessionId"] ?: ""
        val fileId      = query["fileid"]    ?: query["fileId"]    ?: ""
        val providedToken = query["token"]   ?: ""

        val session = activeSessions[sessionId]
        // One check covers three cases: an unknown session, a fileId absent from that session (the
        // token lookup gives null), or a wrong token each get 403 before any body byte is read.
        if (session == null || session.tokens[fileId] != providedToken) {
            sendHttpResponse(output, 403, "Forbidden",
                """{"message":"Invalid session or token"}""", "application/json")
            return
        }

        val fileMeta  = session.files[fileId]
        val fileName  = fileMeta?.fileName ?: "flydrop_$fileId"
        val fileType  = fileMeta?.fileType ?: "application/octet-stream"
        // The size announced in prepare-upload comes first; when it is 0, readStreamTo falls back
        // to Content-Length.
        val allSize   = fileMeta?.size   ?: headers["content-length"]?.toLongOrNull() ?: 0L

        // A text message carries its text as preview; a text file (log, CSV) has none and is saved
        val isPlainText = fileType == "text" || (fileType.startsWith("text/") && fileMeta?.preview != null) ||
                fileName.equals("texto.txt", true) ||
                fileName.equals("text.txt", true)

        // Examples: fileType "text/plain" with a preview counts as text; "text/csv" without a
        // preview is saved as a file; a file named TEXT.TXT counts as text whatever its type.
        if (isPlainText) {
            // Texto compartido: leer todo a memoria y mostrar Toast
            val buffer = ByteArrayOutputStream()
            // The whole body is buffered before decoding as UTF-8, so a multi-byte character split
            // across reads still decodes correctly.
            readStreamTo(input, buffer, headers, allSize)
            val text = buffer.toString("UTF-8")
            onTextReceived(text, session.senderAlias)
            sendHttpResponse(output, 200, "OK", """{"message":"OK"}""", "application/json")
            return
        }

        // Save to Downloads/
        val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Keep only the last path segment so the sender cannot write outside Downloads/
        val safeName = File(fileName).name
        // Avoid overwriting: append a counter if file exists
        var destFile = File(downloadsDir, safeName)
        // Example: with report.pdf present, report (1).pdf and then report (2).pdf are tried until
        // a free name appears; a name without a dot such as README becomes README (1), because
        // substringBeforeLast returns the whole string.
        if (destFile.exists()) {
            val stem    = safeName.substringBeforeLast(".")
            val ext     = if (safeName.contains(".")) ".${safeName.substringAfterLast(".")}" else ""
            var counter = 1
            while (destFile.exists()) {
                destFile = File(downloadsDir, "$stem ($counter)$ext")
                counter++
            }
        }

        // Write file bytes directly to disk — readStreamTo handles chunked vs Content-Length
        FileOutputStream(destFile).use { fos ->
            readStreamTo(input, fos, headers, allSize)
        }

        // Runs only after use has closed the file, so the media scan and the notification see the
        // complete bytes; an exception while reading skips this and the response, and the partial
        // file stays in Downloads.
        onFileReceived(destFile, session.senderAlias, fileType)

        // Response
        sendHttpResponse(output, 200, "OK", """{"message":"OK"}""", "application/json")
    }

    /**
     * Callback cuando se recibe texto plano desde el PC.
     * Copia al portapapeles, muestra un Toast y una notificación con el texto.
     */
    private fun onTextReceived(text: String, senderAlias: String) {
        // Only the length is logged, not the text.
        Log.i(TAG, "Text received from $senderAlias (${text.length} chars)")
        // The UI work is posted, so this method returns at once and the upload's 200 response does
        // not wait for it.
        mainHandler.post {
            // Copy to clipboard
            val clipboard = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The label is only the clip description; the text becomes the primary clip and
            // replaces whatever was there.
            clipboard.setPrimaryClip(ClipData.newPlainText("FlyDrop", text))

            android.widget.Toast.makeText(
                appContext,
                appContext.getString(R.string.flydrop_copied_toast),
                android.widget.Toast.LENGTH_SHORT
            ).show()

            // Show activity if the app is in foreground or may draw overlays
            val activityIntent = Intent(appContext, TextReceivedActivity::class.java).apply {
                // The full text travels as an intent extra, shared by the direct start and by the
                // notification's PendingIntent.
                putExtra(TextReceivedActivity.EXTRA_TEXT, text)
                putExtra(TextReceivedActivity.EXTRA_SENDER, senderAlias)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

            // The activity is started directly only when the app is in the foreground or holds the
            // overlay permission; otherwise the user reaches it through the full-screen
            // notification below.
            if (PulsarPhoneApp.instance.isForeground || Settings.canDrawOverlays(appContext)) {
                try {
                    appContext.startActivity(activityIntent)
                } catch (e: Exception) {
                    Log.e(TAG, "Error starting TextReceivedActivity: ${e.message}")
                }
            }

            // Notificación con preview
            val activityPendingIntent = PendingIntent.getActivity(
                appContext,
                System.currentTimeMillis().toInt(),
                activityIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            // The fixed id 1001 means a new text replaces the previous text notification. Content
            // text is cut at 80 characters, so a 120-character message shows its first 80 plus
            // "...", while BigTextStyle keeps the full text for the expanded view.
            val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(appContext.getString(R.string.flydrop_text_received_title, senderAlias))
                .setContentText(if (text.length > 80) "${text.substring(0, 80)}..." else text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(activityPendingIntent)
                .setFullScreenIntent(activityPendingIntent, true)
                .addAction(0, appContext.getString(R.string.flydrop_copy_action), activityPendingIntent)
                .build()
            (appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(1001, notification)
        }
    }

    /**
     * Callback cuando se recibe un archivo real.
     * Notifica al usuario y muestra FileReceivedActivity.
     */
    private fun onFileReceived(file: File, senderAlias: String, mimeType: String) {
        Log.i(TAG, "File received: ${file.absolutePath} from $senderAlias")
        
        // Indexes the file with its MIME type so galleries and file pickers can list it; it runs
        // on the upload thread, before the UI work is posted.
        android.media.MediaScannerConnection.scanFile(
            appContext, arrayOf(file.absolutePath), arrayOf(mimeType), null
        )

        mainHandler.post {
            // Show our dedicated activity if the app is in foreground or may draw overlays
            val activityIntent = Intent(appContext, FileReceivedActivity::class.java).apply {
                putExtra(FileReceivedActivity.EXTRA_FILE_PATH, file.absolutePath)
                putExtra(FileReceivedActivity.EXTRA_SENDER, senderAlias)
                putExtra(FileReceivedActivity.EXTRA_MIME, mimeType)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

            // The same foreground-or-overlay rule as for received text decides whether the
            // activity opens directly.
            if (PulsarPhoneApp.instance.isForeground || Settings.canDrawOverlays(appContext)) {
                try {
                    appContext.startActivity(activityIntent)
                } catch (e: Exception) {
                    Log.e(TAG, "Error starting FileReceivedActivity: ${e.message}")
                }
            }

            // getUriForFile throws when the path is outside the provider's configured roots; the
            // fallback is a plain file URI.
            val fileUri = try {
                FileProvider.getUriForFile(appContext, "${appContext.packageName}.fileprovider", file)
            } catch (_: Exception) {
                Uri.fromFile(file)
            }

            val openIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(fileUri, mimeType)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // This assignment replaces the flags added on the line above, and sets
                // FLAG_GRANT_READ_URI_PERMISSION again alongside NEW_TASK.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            
            // Request codes currentTimeMillis + 1 here and currentTimeMillis below keep the open
            // and show PendingIntents apart; toInt keeps only the low 32 bits.
            val openPendingIntent = PendingIntent.getActivity(
                appContext,
                (System.currentTimeMillis() + 1).toInt(),
                openIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val activityPendingIntent = PendingIntent.getActivity(
                appContext,
                System.currentTimeMillis().toInt(),
                activityIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            // Notification
            val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(appContext.getString(R.string.flydrop_file_received_title, file.name))
                .setContentText(appContext.getString(R.string.flydrop_file_received_desc))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(activityPendingIntent)
                .setFullScreenIntent(activityPendingIntent, true)
                .addAction(0, appContext.getString(R.string.flydrop_open_action), openPendingIntent)
                .build()
                
            val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Ids come from the current time mod 10000, a range of 0 to 9999, so files received at
            // different moments usually get separate notifications.
            nm.notify((System.currentTimeMillis() % 10000).toInt(), notification)
        }
    }

    // ── HTTP response ────────────────────────────────────────────────────────

    private fun sendHttpResponse(
        output: BufferedOutputStream,
        statusCode: Int,
        statusText: String,
        body: String,
        contentType: String
    ) {
        // Content-Length counts UTF-8 bytes, not characters; e.g. the body "ñ" is 1 character but
        // 2 bytes.
        val bodyBytes = body.toByteArray(Charsets.UTF_8)
        // Every response carries permissive CORS headers and Connection: close, matching the
        // single request served per connection.
        val headers = buildString {
            append("HTTP/1.1 $statusCode $statusText\r\n")
            append("Content-Type: $contentType\r\n")
            append("Content-Length: ${bodyBytes.size}\r\n")
            append("Access-Control-Allow-Origin: *\r\n")
            append("Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n")
            append("Access-Control-Allow-Headers: *\r\n")
            append("Connection: close\r\n")
            append("\r\n")
        }.toByteArray(Charsets.US_ASCII)

        // The header text is ASCII; the body bytes follow directly and are skipped when empty, as
        // for the OPTIONS reply.
        output.write(headers)
        if (bodyBytes.isNotEmpty()) output.write(bodyBytes)
        output.flush()
    }

    private fun parseQueryParams(query: String): Map<String, String> {
        // Example: "sessionId=s1&fileId=a%20b&token=t" gives {sessionid=s1, fileid=a b, token=t}:
        // keys are decoded and lowercased, values only decoded. A pair without = maps to "", and a
        // repeated key keeps its last value.
        if (query.isBlank()) return emptyMap()
        return query.split("&").mapNotNull {
            val kv = it.split("=")
            if (kv.isEmpty()) null else
            URLDecoder.decode(kv[0], "UTF-8").lowercase() to
            (if (kv.size > 1) URLDecoder.decode(kv[1], "UTF-8") else "")
        }.toMap()
    }

    // ── UDP multicast discovery ──────────────────────────────────────────────

    /**
     * Listens for UDP multicast packets on 224.0.0.167:53317.
     * When another peer announces itself, we respond with our own device
     * info, marked as no announcement, so the peer can connect back.
     */
    private fun startUdpDiscoveryListener() {
        var multicastSocket: MulticastSocket? = null
        try {
            // Binds UDP on DEFAULT_PORT so datagrams sent to that port, multicast or broadcast,
            // arrive here.
            multicastSocket = MulticastSocket(DEFAULT_PORT)
            multicastSocket.reuseAddress = true
            InetAddress.getByName(MULTICAST_GROUP_IPV4).let { if (it.isMulticastAddress) multicastSocket.joinGroup(it) }

            // One buffer is reused for every packet; packet.length limits each decode to the bytes
            // just received, and datagrams longer than 8192 bytes are truncated.
            val buf = ByteArray(8192)
            while (isRunning) {
                val packet = DatagramPacket(buf, buf.size)
                multicastSocket.receive(packet)

                val json = String(packet.data, 0, packet.length, Charsets.UTF_8)
                try {
                    val type = object : TypeToken<Map<String, Any>>() {}.type
                    @Suppress("UNCHECKED_CAST")
                    val peer = gson.fromJson<Map<String, Any>>(json, type)

                    // Only respond to announcements (announce=true or announcement=true) of other peers
                    val isAnnounce = (peer["announcement"] as? Boolean) ?: (peer["announce"] as? Boolean) ?: continue
                    if (!isAnnounce || peer["fingerprint"] == fingerprint) continue  // replies and our own announces get no answer

                    // Respond with our device info to the discovered peer
                    val peerAddress = packet.address.hostAddress ?: continue
                    // Gson yields the port as Double, hence the Number read; a missing port means
                    // DEFAULT_PORT.
                    val peerPort    = (peer["port"] as? Number)?.toInt() ?: DEFAULT_PORT

                    // The reply runs in its own coroutine, so this loop goes back to receive at
                    // once.
                    sendUdpAnnouncementTo(peerAddress, peerPort)
                } catch (_: Exception) {
                    // Ignore malformed packets
                }
            }
        } catch (e: Exception) {
            // A socket error, including a failed bind, ends the listener; start does not launch it
            // again while isRunning is set.
            Log.w(TAG, "Multicast socket error: ${e.message}")
        } finally {
            multicastSocket?.close()
        }
    }

    /**
     * Periodically sends a UDP multicast announcement so PC clients discover
     * this device automatically without the user needing to scan.
     * Interval: every 8 seconds.
     */
    private fun periodicAnnouncementLoop() {
        // Each round builds one payload, reuses it for the UDP sends and the HTTP register call,
        // then sleeps 8 s; an interrupt during the sleep ends the loop.
        while (isRunning) {
            try {
                val payload = gson.toJson(getDeviceInfoMap())
                val bytes   = payload.toByteArray(Charsets.UTF_8)
                var mcSock: DatagramSocket? = null
                try {
                    // Multicast — descubrimiento pasivo
                    mcSock  = DatagramSocket()
                    mcSock.broadcast = true
                    mcSock.send(DatagramPacket(bytes, bytes.size,
                        InetAddress.getByName(MULTICAST_GROUP_IPV4), DEFAULT_PORT))
                    // The second send goes to the limited broadcast address unless the system
                    // property supplies another address.
                    mcSock.send(DatagramPacket(bytes, bytes.size,
                        InetAddress.getByName(System.getProperty("pulsar.lan.address") ?: "255.255.255.255"), DEFAULT_PORT))
                    // Unicast directo al IP del PC si está configurado
                    val pcIp = PulsarPhoneApp.instance.config.pcIp
                    // Unicast goes to the configured PC address and port only when an address is
                    // set; an exception in any send skips the remaining sends of this round.
                    if (pcIp.isNotBlank()) {
                        mcSock.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(pcIp), PulsarPhoneApp.instance.config.flydropPort))
                    }
                } catch (_: Exception) {
                    // UDP failures don't prevent the HTTP register below
                } finally {
                    mcSock?.close()
                }

                // HTTP register en el PC: HTTPS primero, fallback a HTTP.
                val pcIp = PulsarPhoneApp.instance.config.pcIp
                if (pcIp.isNotBlank()) {
                    val registerUrls = listOf(
                        "https://$pcIp:${PulsarPhoneApp.instance.config.flydropPort}/api/localsend/v2/register",
                        "http://$pcIp:${PulsarPhoneApp.instance.config.flydropPort}/api/localsend/v2/register",
                    )
                    // HTTPS is tried first; a 2xx answer stops the loop, while an error or a
                    // non-2xx answer moves on to the HTTP URL, and if both fail the next round
                    // tries again.
                    for (url in registerUrls) {
                        try {
                            val req = okhttp3.Request.Builder()
                                .url(url)
                                .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
                                .build()
                            val resp = trustAllClient.newCall(req).execute()
                            // isSuccessful reads the status code already held in the response, so
                            // it still works after close.
                            resp.close()
                            if (resp.isSuccessful) break  // registrado — no intentar más URLs
                        } catch (_: Exception) {}
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Announcement error: ${e.message}")
            }
            // Delay 8s
            try { Thread.sleep(8_000) } catch (_: InterruptedException) { break }
        }
    }

    /**
     * Cliente HTTP que acepta cualquier certificado TLS,
     * usado para registrarse en el PC vía HTTPS.
     */
    internal val trustAllClient: okhttp3.OkHttpClient by lazy {
        val trustAll = object : javax.net.ssl.X509TrustManager {
            override fun checkClientTrusted(chain: Array<java.security.cert.X509Certificate>, t: String) {}
            override fun checkServerTrusted(chain: Array<java.security.cert.X509Certificate>, t: String) {}
            override fun getAcceptedIssuers(): Array<java.security.cert.X509Certificate> = arrayOf()
        }
        val sslCtx = javax.net.ssl.SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<javax.net.ssl.TrustManager>(trustAll), java.security.SecureRandom())
        }
        // The 5 s connect timeout bounds each register attempt made by periodicAnnouncementLoop.
        okhttp3.OkHttpClient.Builder()
            .sslSocketFactory(sslCtx.socketFactory, trustAll)
            .hostnameVerifier { _, _ -> true }
            .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
            .build()
    }

    /**
     * Envía unicast UDP directo a un peer específico (respuesta a su multicast)
     * y también multicast para otros peers.
     */
    private fun sendUdpAnnouncementTo(peerIp: String, peerPort: Int) {
        // Launched on the shared scope so the UDP listener is not held up; an exception in the
        // unicast send skips the multicast send and is only logged.
        scope.launch {
            try {
                // A reply, not an announcement, so that no peer answers it again
                val announcement = gson.toJson(getDeviceInfoMap() + mapOf("announcement" to false, "announce" to false))
                val bytes = announcement.toByteArray(Charsets.UTF_8)

                // Unicast response to the peer
                val unicastSocket = DatagramSocket()
                try {
                    val peerAddress = InetAddress.getByName(peerIp)
                    val pkt = DatagramPacket(bytes, bytes.size, peerAddress, peerPort)
                    unicastSocket.send(pkt)
                } finally {
                    unicastSocket.close()
                }

                // Also multicast so other peers see us
                val multicastSocket = DatagramSocket()
                try {
                    multicastSocket.broadcast = true
                    val group = InetAddress.getByName(MULTICAST_GROUP_IPV4)
                    multicastSocket.send(DatagramPacket(bytes, bytes.size, group, DEFAULT_PORT))
                } finally {
                    multicastSocket.close()
                }
            } catch (e: Exception) {
                Log.w(TAG, "Announcement send error: ${e.message}")
            }
        }
    }

    // ── Session data class ───────────────────────────────────────────────────

    private data class IncomingSession(
        val sessionId:   String,
        val senderAlias: String,
        val files:       Map<String, LocalSendFileMeta>,
        val tokens:      Map<String, String>   // fileId → token
    )
}
