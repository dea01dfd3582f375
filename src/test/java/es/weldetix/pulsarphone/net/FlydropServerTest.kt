package es.weldetix.pulsarphone.net

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import com.google.gson.Gson
import es.weldetix.pulsarphone.PulsarPhoneApp
import es.weldetix.pulsarphone.R
import es.weldetix.pulsarphone.ui.FileReceivedActivity
import es.weldetix.pulsarphone.ui.TextReceivedActivity
import es.weldetix.pulsarphone.ui.deviceDownloads
import es.weldetix.pulsarphone.waitUntil
import es.weldetix.pulsarphone.data.ConnectionConfig
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import pcserver.PulsarPcServer

/** The test plays the PC: it sends text and files to the phone's FlydropServer over HTTP. */
@RunWith(RobolectricTestRunner::class)
class FlydropServerTest {

    private lateinit var app: PulsarPhoneApp
    private val http = OkHttpClient()
    private val gson = Gson()
    private var port = 0

    private fun field(name: String) =
        FlydropServer::class.java.getDeclaredField(name).apply { isAccessible = true }

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication() as PulsarPhoneApp
        // The server is started once per JVM; point it at this test's application.
        field("appContext").set(null, app)
        waitUntil(10_000) { field("serverSocket").get(null) != null }
        port = field("boundPort").get(null) as Int
        ShadowSettings.setCanDrawOverlays(true)
        deviceDownloads()
    }

    private fun post(path: String, body: ByteArray, type: String): Pair<Int, String> {
        val req = Request.Builder().url("http://127.0.0.1:$port/api/localsend/v2/$path")
            .post(body.toRequestBody(type.toMediaType())).build()
        return http.newCall(req).execute().use { it.code to (it.body?.string() ?: "") }
    }

    private fun prepare(fileName: String, fileType: String, size: Int): Pair<Int, String> {
        val files = mapOf("f1" to mapOf("id" to "f1", "fileName" to fileName, "size" to size, "fileType" to fileType))
        val json = gson.toJson(mapOf("info" to mapOf("alias" to "PC de prueba"), "files" to files))
        return post("prepare-upload", json.toByteArray(), "application/json")
    }

    /** Uploads [content] after a successful prepare-upload answer; token overrides the one given. */
    private fun upload(prepared: String, content: ByteArray, token: String? = null): Int {
        @Suppress("UNCHECKED_CAST")
        val map = gson.fromJson(prepared, Map::class.java) as Map<String, Any>
        val tok = token ?: (map["files"] as Map<*, *>)["f1"]
        return post("upload?sessionId=${map["sessionId"]}&fileId=f1&token=$tok", content, "application/octet-stream").first
    }

    private fun send(fileName: String, fileType: String, content: ByteArray): Int {
        val (code, body) = prepare(fileName, fileType, content.size)
        assertEquals(200, code)
        return upload(body, content)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun textFromPcGoesToClipboardAndTextReceivedActivity() {
        val text = "Hola desde el PC, año 2025"
        assertEquals(200, send("texto.txt", "text/plain", text.toByteArray()))
        idle()

        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(text, clipboard.primaryClip!!.getItemAt(0).text.toString())
        val started = shadowOf(app).nextStartedActivity
        assertEquals(TextReceivedActivity::class.java.name, started.component!!.className)
        val activity = Robolectric.buildActivity(TextReceivedActivity::class.java, started).setup().get()
        assertEquals(text, activity.findViewById<android.widget.TextView>(R.id.tvContent).text.toString())
    }

    @Test
    fun fileFromPcGoesToDownloadsAndFileReceivedActivityOpensIt() {
        val content = ByteArray(50_000) { (it % 251).toByte() }
        assertEquals(200, send("informe.pdf", "application/pdf", content))
        idle()

        val started = shadowOf(app).nextStartedActivity
        assertEquals(FileReceivedActivity::class.java.name, started.component!!.className)
        val file = File(started.getStringExtra("extra_file_path")!!)
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file.parentFile)
        assertTrue(content.contentEquals(file.readBytes()))

        val activity = Robolectric.buildActivity(FileReceivedActivity::class.java, started).setup().get()
        assertEquals(file.name, activity.findViewById<android.widget.TextView>(R.id.tvFileName).text.toString())
        assertEquals(app.getString(R.string.flydrop_file_received_from, "PC de prueba"),
            activity.findViewById<android.widget.TextView>(R.id.tvSender).text.toString())
        activity.findViewById<android.view.View>(R.id.btnOpen).performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content", view.data!!.scheme)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // A text file, with no preview, is saved like any other file.
        val csv = "fecha,valor\n2025-01-01,3\n".toByteArray()
        assertEquals(200, send("datos.csv", "text/csv", csv))
        idle()
        val saved = shadowOf(app).nextStartedActivity
        assertEquals(FileReceivedActivity::class.java.name, saved.component!!.className)
        assertTrue(csv.contentEquals(File(saved.getStringExtra("extra_file_path")!!).readBytes()))
    }

    /** Sends a prepare-upload while ask-before-accept is on and answers with the notification's [answer]. */
    private fun prepareAndAnswer(answer: (Notification) -> PendingIntent): Pair<Int, String> {
        app.isFlydropAskBeforeAccept = true
        val executor = Executors.newSingleThreadExecutor()
        val pending = executor.submit(Callable { prepare("foto.jpg", "image/jpeg", 3) })
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        waitUntil(10_000) { shadowOf(nm).allNotifications.any { it.actions?.size == 2 } }
        val prompt = shadowOf(nm).allNotifications.first { it.actions?.size == 2 }
        app.sendBroadcast(shadowOf(answer(prompt)).savedIntent)
        idle()
        return pending.get().also { executor.shutdown() }
    }

    @Test
    fun askBeforeAcceptAcceptLetsTheUploadIn() {
        val (code, body) = prepareAndAnswer { it.actions[0].actionIntent }
        assertEquals(200, code)
        assertEquals(200, upload(body, byteArrayOf(1, 2, 3)))
    }

    @Test
    fun askBeforeAcceptDeclineOrSwipingThePromptAwayAnswers403() {
        assertEquals(403, prepareAndAnswer { it.actions[1].actionIntent }.first)
        assertEquals(403, prepareAndAnswer { it.deleteIntent }.first)
    }

    @Test
    fun uploadWithWrongTokenAnswers403() {
        val (code, body) = prepare("notas.bin", "application/octet-stream", 3)
        assertEquals(200, code)
        assertEquals(403, upload(body, byteArrayOf(1, 2, 3), token = "incorrecto"))
    }

    @Test
    fun answersUdpDiscoveryAndRegistersWithThePc() {
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { peer ->
            peer.soTimeout = 5000
            fun say(announce: Boolean) {
                val packet = gson.toJson(mapOf("alias" to "PC de prueba", "fingerprint" to "pc-de-prueba",
                    "announce" to announce, "port" to peer.localPort)).toByteArray()
                peer.send(DatagramPacket(packet, packet.size, InetAddress.getLoopbackAddress(), 53317))
            }
            say(announce = true)
            val answer = DatagramPacket(ByteArray(4096), 4096).also { peer.receive(it) }
            val info = gson.fromJson(String(answer.data, 0, answer.length), Map::class.java)
            assertEquals(port.toDouble(), info["port"])
            assertEquals(false, info["announce"])
            // A reply to an announcement gets no answer, so two peers don't answer each other forever.
            say(announce = false)
            peer.soTimeout = 1500
            assertThrows(SocketTimeoutException::class.java) { peer.receive(DatagramPacket(ByteArray(4096), 4096)) }
        }
        // The announcement loop registers with the paired PC every 8 s, after any attempt in flight.
        val pc = PulsarPcServer("t", 0, 0, 0, 0).start()
        try {
            app.saveDevice(ConnectionConfig(pcIp = "127.0.0.1", token = "t", flydropPort = pc.flydropPort))
            waitUntil(30_000) { pc.registeredPeers.keys.any { it.startsWith("Pulsar Phone") } }
        } finally {
            pc.stop()
        }
    }
}
