/*
 * Checks MainActivity's tools tab against the rule's server. It covers the status title for a
 * right or a wrong token, falling back to the VPN address, and discovery updating the stored
 * device. It also covers the tool cards that send the clipboard, lock the PC, inhibit sleep and
 * post a test notification, and the toast shown when the clipboard send fails. Status checks poll
 * the title, because the activity sets it only after it has heard from the PC.
 */
package es.weldetix.pulsarphone.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import es.weldetix.pulsarphone.PcServerRule
import es.weldetix.pulsarphone.PulsarPhoneApp
import es.weldetix.pulsarphone.R
import es.weldetix.pulsarphone.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The tools tab of MainActivity against the PC stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityToolsTest {
    @get:Rule val pc = PcServerRule()

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun waitForStatus(a: MainActivity, res: Int) {
        val title = a.findViewById<TextView>(R.id.toolsStatusTitle)
        // Waits up to 8000 ms; both status strings take the PC's name, which is Pulsar PC here.
        waitUntil(8000) { title.text.toString() == a.getString(res, "Pulsar PC") }
    }

    @Test
    fun statusIsConnectedWithTheRightToken() {
        waitForStatus(open(), R.string.pc_connected_status)
    }

    @Test
    fun statusIsUnresponsiveWithAWrongToken() {
        pc.pair(token = "otro")
        waitForStatus(open(), R.string.pc_unresponsive_status)
    }

    @Test
    fun vpnIpFallbackBecomesThePcIp() {
        pc.pair(pcIp = "127.0.0.2", vpnIp = "127.0.0.1")
        waitForStatus(open(), R.string.pc_connected_status)
        assertEquals("127.0.0.1", PulsarPhoneApp.instance.config.pcIp)
        assertEquals(1, PulsarPhoneApp.instance.savedDevices.size)
    }

    @Test
    fun discoveryUpdatesTheStoredDevice() {
        pc.server.vpnIp = "127.0.0.3"
        pc.pair(pcIp = "127.0.0.2")
        waitForStatus(open(), R.string.pc_connected_status)
        val config = PulsarPhoneApp.instance.config
        assertEquals("127.0.0.1", config.pcIp)
        assertEquals("127.0.0.3", config.vpnIp)
        assertEquals(1, PulsarPhoneApp.instance.savedDevices.size)
    }

    @Test
    fun toolCardsReachThePc() {
        val a = open()
        // Marks the app's listener as enabled in secure settings, so the notifications card finds
        // access granted.
        Settings.Secure.putString(a.contentResolver, "enabled_notification_listeners",
            "${a.packageName}/${a.packageName}.service.PulsarNotificationListener")
        a.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("t", "hola PC"))
        for (id in listOf(R.id.cardClipboard, R.id.cardLockPc, R.id.cardInhibitSleep, R.id.cardNotifications)) {
            a.findViewById<View>(id).performClick()
        }
        val s = pc.server
        // The four cards may finish in any order, so the test waits for all four effects together.
        waitUntil { s.clipboard == "hola PC" && s.lockCount.get() == 1 && s.sleepInhibited && s.notifications.isNotEmpty() }
        assertEquals(a.packageName, s.notifications[0]["packageName"])
        assertEquals(a.getString(R.string.test_notification_sent), s.notifications[0]["text"])
    }

    @Test
    fun clipboardErrorIsShown() {
        pc.pair(token = "otro")
        val a = open()
        a.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("t", "hola"))
        a.findViewById<View>(R.id.cardClipboard).performClick()
        // A wrong token makes the server answer HTTP 401, and the toast reports that status.
        waitUntil { ShadowToast.getTextOfLatestToast() == a.getString(R.string.error_sending, "HTTP 401") }
    }
}
