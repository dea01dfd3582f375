/*
 * Checks the two screens that show items received from the PC. The text screen copies its text to
 * the clipboard, shows a toast and finishes, and its close button also finishes it. The file
 * screen's close button finishes that screen even when it is started with no extras.
 */
package es.weldetix.pulsarphone.ui

import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import es.weldetix.pulsarphone.PulsarPhoneApp
import es.weldetix.pulsarphone.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReceivedActivitiesTest {
    @Test
    fun copyPutsTheTextOnTheClipboardAndCloseFinishes() {
        val intent = Intent(PulsarPhoneApp.instance, TextReceivedActivity::class.java)
            .putExtra(TextReceivedActivity.EXTRA_TEXT, "hola desde el PC")
        val text = Robolectric.buildActivity(TextReceivedActivity::class.java, intent).setup().get()
        text.findViewById<View>(R.id.btnCopy).performClick()
        val clipboard = text.getSystemService(ClipboardManager::class.java)
        assertEquals("hola desde el PC", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Texto copiado al portapapeles", ShadowToast.getTextOfLatestToast())
        assertTrue(text.isFinishing)

        // A new instance is built, since the first one is already finishing after the copy.
        val closed = Robolectric.buildActivity(TextReceivedActivity::class.java, intent).setup().get()
        closed.findViewById<View>(R.id.btnClose).performClick()
        assertTrue(closed.isFinishing)
        // Built with no intent, so the file screen must open and close without any file details.
        val file = Robolectric.buildActivity(FileReceivedActivity::class.java).setup().get()
        file.findViewById<View>(R.id.btnClose).performClick()
        assertTrue(file.isFinishing)
    }
}
