/*
 * Robolectric tests that start the app's screens and check the device list kept by PulsarPhoneApp.
 * Each test takes the application from RuntimeEnvironment, and the tests that need a device save
 * one first through saveDevice. They cover tab switching in MainActivity, that each activity
 * inflates a layout, the move of the old single-device preferences into the saved list, and how
 * saveDevice and removeDevice choose the active device.
 */
package es.weldetix.pulsarphone

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import es.weldetix.pulsarphone.ui.BroadwayActivity
import es.weldetix.pulsarphone.ui.DesktopStreamActivity
import es.weldetix.pulsarphone.ui.FileReceivedActivity
import es.weldetix.pulsarphone.ui.MainActivity
import es.weldetix.pulsarphone.ui.PortraitCaptureActivity
import es.weldetix.pulsarphone.ui.ShareActivity
import es.weldetix.pulsarphone.ui.ShellActivity
import es.weldetix.pulsarphone.ui.TextReceivedActivity
import es.weldetix.pulsarphone.ui.TouchpadActivity
import es.weldetix.pulsarphone.data.ConnectionConfig
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun mainActivityShowsItsThreeTabs() {
        // Confirms that the application under test is PulsarPhoneApp, since the later tests cast
        // to it.
        assertTrue(RuntimeEnvironment.getApplication() is PulsarPhoneApp)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        val containers = mapOf(
            R.id.nav_tools to R.id.tabToolsContainer,
            R.id.nav_devices to R.id.tabDevicesContainer,
            R.id.nav_apps to R.id.tabAppsContainer
        )
        // The tools tab is the one shown at launch.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tabToolsContainer).visibility)
        // Walking the tabs in reverse (apps, devices, then tools) makes each selection a change
        // from the tab shown before. After each change exactly its container is visible and the
        // other two are gone.
        for ((item, shown) in containers.entries.reversed()) {
            nav.selectedItemId = item
            for (container in containers.values) {
                val expected = if (container == shown) View.VISIBLE else View.GONE
                assertEquals(expected, activity.findViewById<View>(container).visibility)
            }
        }
    }

    @Test
    fun everyScreenOpensWithItsLayout() {
        val app = RuntimeEnvironment.getApplication() as PulsarPhoneApp
        // Screens that read the active config need a saved device, and this one gives them an
        // address.
        app.saveDevice(ConnectionConfig(pcIp = "127.0.0.1", pcPort = 9, token = "t"), setActive = true)
        // A real file in the cache gives FileReceivedActivity a name and size to show.
        val received = File(app.cacheDir, "nota.txt").apply { writeText("hola") }
        val screens = listOf(
            Intent(app, ShellActivity::class.java),
            Intent(app, TouchpadActivity::class.java),
            Intent(app, DesktopStreamActivity::class.java),
            Intent(app, BroadwayActivity::class.java),
            Intent(app, TextReceivedActivity::class.java).putExtra(TextReceivedActivity.EXTRA_TEXT, "hola"),
            Intent(app, FileReceivedActivity::class.java).putExtra(FileReceivedActivity.EXTRA_FILE_PATH, received.path),
            Intent(app, ShareActivity::class.java)
        )
        for (intent in screens) {
            // setup drives each activity through create, start and resume; the class name is the
            // assertion message, so a failure names the screen.
            val activity: Activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            assertNotNull(intent.component!!.className, activity.findViewById<View>(android.R.id.content))
            assertTrue(intent.component!!.className, (activity.findViewById<android.view.ViewGroup>(android.R.id.content)).childCount > 0)
        }
        // The camera preview needs a device; the screen itself is created with its layout.
        val capture = Robolectric.buildActivity(PortraitCaptureActivity::class.java).create().get()
        // Only create is run for the capture screen, and the check is that the scanner view from
        // the ZXing layout exists.
        assertNotNull(capture.findViewById<View>(com.google.zxing.client.android.R.id.zxing_barcode_scanner))
    }

    @Test
    fun startMigratesTheOldSingleDevicePrefs() {
        val app = RuntimeEnvironment.getApplication() as PulsarPhoneApp
        // commit writes synchronously, so the onCreate call below sees the old keys.
        app.getSharedPreferences("pulsar_phone_prefs", Context.MODE_PRIVATE).edit().clear()
            .putString("pc_ip", "127.0.0.1").putString("auth_token", "viejo").putInt("pc_port", 9000)
            .putString("pc_alias", "Sobremesa").commit()
        // Calling onCreate again runs the start-up migration on these preferences.
        app.onCreate()
        val migrated = app.savedDevices.single()
        assertEquals(listOf("127.0.0.1", "viejo", "Sobremesa"), listOf(migrated.pcIp, migrated.token, migrated.pcAlias))
        assertEquals(9000, migrated.pcPort)
        // The migrated device is also the active one.
        assertEquals(migrated.id, app.activeDeviceId)
    }

    @Test
    fun deviceListKeepsOneEntryPerHostAndFallsBackOnRemove() {
        val app = RuntimeEnvironment.getApplication() as PulsarPhoneApp
        val first = ConnectionConfig(pcIp = "127.0.0.1", pcPort = 9000, token = "a", pcAlias = "Uno")
        app.saveDevice(first, setActive = false)
        // The first device becomes active even when not asked to.
        assertEquals(first.id, app.activeDeviceId)
        // Same host and port as first: the entry is updated in place, keeping first's id and
        // taking the new token, so the list still holds one entry.
        app.saveDevice(ConnectionConfig(pcIp = "127.0.0.1", pcPort = 9000, token = "b", pcAlias = "Uno bis"), setActive = true)
        assertEquals(listOf(first.id to "b"), app.savedDevices.map { it.id to it.token })
        val second = ConnectionConfig(pcIp = "127.0.0.2", pcPort = 9000, token = "c", pcAlias = "Dos")
        app.saveDevice(second, setActive = false)
        // Saving a second device without setActive leaves the active device unchanged.
        assertEquals(first.id, app.activeDeviceId)
        app.removeDevice(first.id)
        // Removing the active device makes the remaining one active, and config follows it.
        assertEquals(second.id, app.activeDeviceId)
        assertEquals("127.0.0.2", app.config.pcIp)
        app.removeDevice(second.id)
        // With no devices left, the app reports itself as not configured.
        assertTrue(!app.isConfigured())
    }
}
