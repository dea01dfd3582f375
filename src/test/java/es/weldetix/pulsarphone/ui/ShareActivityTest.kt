package es.weldetix.pulsarphone.ui

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.ProgressBar
import androidx.core.content.FileProvider
import es.weldetix.pulsarphone.PcServerRule
import es.weldetix.pulsarphone.PulsarPhoneApp
import es.weldetix.pulsarphone.R
import es.weldetix.pulsarphone.waitUntil
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * Downloads laid out as on a device, inside external storage, where file_paths' external-path finds it.
 * FileProvider caches its roots statically, and each Robolectric test has its own storage folder.
 */
fun deviceDownloads(): File {
    ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
}

/** Writes [name] into Downloads and returns its FileProvider content URI, as another app would share it. */
fun sharedFile(name: String, content: ByteArray): Uri {
    val file = File(deviceDownloads(), name).apply { writeBytes(content) }
    return FileProvider.getUriForFile(PulsarPhoneApp.instance, "es.weldetix.pulsarphone.fileprovider", file)
}

/** Sharing text and files from other apps into ShareActivity, with the PC stand-in receiving them. */
@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {
    @get:Rule val pc = PcServerRule()

    // Each send tries HTTPS first; against the plain-HTTP stand-in that attempt may wait out its read timeout (10 s).
    private fun share(intent: Intent): ShareActivity {
        val activity = Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()
        waitUntil(60_000) { activity.isFinishing }
        return activity
    }

    @Test
    fun sharedTextReachesThePc() {
        share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Hola, ¿qué tal?"))
        assertEquals(listOf("Hola, ¿qué tal?"), pc.server.receivedTexts)
        assertEquals(PulsarPhoneApp.instance.getString(R.string.text_sent_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun oneSharedFileReachesThePcWithProgress() {
        val content = ByteArray(100_000) { it.toByte() }
        val uri = sharedFile("foto.jpg", content)
        val activity = share(Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri))
        assertArrayEquals(content, pc.server.receivedFiles["foto.jpg"])
        assertEquals(100, activity.findViewById<ProgressBar>(R.id.shareProgress).progress)
        assertEquals(activity.getString(R.string.file_sent_success, "foto.jpg"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun threeSharedFilesReachThePc() {
        val uris = (1..3).map { sharedFile("doc$it.bin", ByteArray(it * 1000) { _ -> it.toByte() }) }
        val activity = share(Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris)))
        assertEquals(setOf("doc1.bin", "doc2.bin", "doc3.bin"), pc.server.receivedFiles.keys)
        assertEquals(3000, pc.server.receivedFiles["doc3.bin"]!!.size)
        assertEquals(activity.getString(R.string.multiple_files_sent_success, 3, 3), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutAPairedPcItShowsAToast() {
        PulsarPhoneApp.instance.removeDevice(PulsarPhoneApp.instance.activeDeviceId!!)
        val activity = share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hola"))
        assertEquals(activity.getString(R.string.pc_not_paired), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), pc.server.receivedTexts)
    }
}
