package es.weldetix.pulsarphone.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.materialswitch.MaterialSwitch
import es.weldetix.pulsarphone.PulsarPhoneApp
import es.weldetix.pulsarphone.R
import es.weldetix.pulsarphone.data.ConnectionConfig
import es.weldetix.pulsarphone.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pcserver.PulsarPcServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app get() = PulsarPhoneApp.instance
    private var pc: PulsarPcServer? = null

    @After
    fun stopPc() {
        pc?.stop()
    }

    private fun open(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * start() returns the running server, which also() stores for stopPc; the first argument is
     * the token the saved devices in these tests must carry to reach it.
     */
    private fun startPc(): PulsarPcServer = PulsarPcServer("secreto", 0, 0, 0, 0).start().also { pc = it }

    @Test
    fun pairsByHandAndAsksForIpAndToken() {
        val activity = open()
        activity.findViewById<EditText>(R.id.etManualAlias).setText("Casa")
        activity.findViewById<EditText>(R.id.etManualIp).setText("127.0.0.1")
        activity.findViewById<View>(R.id.btnManualConnect).performClick()
        // With an IP but no token the click is refused with a toast, and nothing is saved.
        assertEquals("Introduce la IP y el Token del PC", ShadowToast.getTextOfLatestToast())
        assertTrue(app.savedDevices.isEmpty())

        activity.findViewById<EditText>(R.id.etManualToken).setText("secreto")
        activity.findViewById<View>(R.id.btnManualConnect).performClick()
        // single() also asserts that the second click saved exactly one device.
        val device = app.savedDevices.single()
        assertEquals(listOf("Casa", "127.0.0.1", "secreto"), listOf(device.pcAlias, device.pcIp, device.token))
        // A device paired by hand becomes the active one.
        assertEquals(device.id, app.activeDeviceId)
        assertEquals(activity.getString(R.string.pc_paired_success, "Casa"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pairsFromAScannedQrCode() {
        val activity = open()
        activity.findViewById<View>(R.id.cardScanQr).performClick()
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PortraitCaptureActivity::class.java.name, scan.intent.component?.className)
        // The camera would hand back the decoded text like this.
        val result = Intent().putExtra("SCAN_RESULT", "pulsar://pair?ip=&vpn_ip=127.0.0.1&port=9100&token=qr&alias=Portatil")
        // Feeding the result back through the shadow runs the activity's result handling as if the
        // scanner had returned.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, result)
        val device = app.savedDevices.single()
        assertEquals(listOf("127.0.0.1", "127.0.0.1", "qr", "Portatil"), listOf(device.pcIp, device.vpnIp, device.token, device.pcAlias))
        assertEquals(9100, device.pcPort)
    }

    @Test
    fun pairsFromADeepLinkOnlyAfterTheDialog() {
        open(Intent(Intent.ACTION_VIEW, Uri.parse("pulsar://pair?ip=127.0.0.1&port=9200&token=enlace&alias=Oficina")))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Opening the link only shows a confirmation; nothing is saved until the positive button
        // is pressed and the main looper runs the pending work.
        assertTrue(app.savedDevices.isEmpty())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val device = app.savedDevices.single()
        assertEquals(listOf("Oficina", "enlace"), listOf(device.pcAlias, device.token))
        assertEquals(9200, device.pcPort)
    }

    @Test
    fun savedDevicesCanBeMadeActiveCheckedAndRemoved() {
        val server = startPc()
        val first = ConnectionConfig(pcIp = "127.0.0.1", pcPort = 9, token = "x", pcAlias = "Uno")
        // first uses port 9 and a token the server does not accept, and is expected to be
        // unreachable; second matches the running server.
        val second = ConnectionConfig(pcIp = "127.0.0.1", pcPort = server.apiPort, token = "secreto", pcAlias = "Dos")
        app.saveDevice(first, setActive = true)
        app.saveDevice(second, setActive = false)
        val activity = open()
        // Selecting the devices tab shows the saved list, with rows in save order: Uno with the
        // active badge, then Dos.
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_devices
        // A lambda, so each call looks the container up again; the final row count is read after
        // the deletion.
        val rows = { activity.findViewById<ViewGroup>(R.id.containerSavedDevices) }
        fun row(i: Int) = rows().getChildAt(i)

        assertEquals(View.VISIBLE, row(0).findViewById<View>(R.id.badgeActiveDevice).visibility)
        assertEquals(View.VISIBLE, row(1).findViewById<View>(R.id.btnConnectThisDevice).visibility)
        // Tapping connect on the inactive row makes it active, and its connect button then hides.
        row(1).findViewById<View>(R.id.btnConnectThisDevice).performClick()
        idle()
        assertEquals(second.id, app.activeDeviceId)
        assertEquals(View.GONE, row(1).findViewById<View>(R.id.btnConnectThisDevice).visibility)

        row(1).findViewById<View>(R.id.btnReloadDevice).performClick()
        // The reload check goes over the network, so the test polls for the resulting toast text
        // instead of reading it at once.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Conexión activa con Dos" }
        row(0).findViewById<View>(R.id.btnReloadDevice).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "No responde Uno (127.0.0.1)" }

        // Deleting asks for confirmation first; only the positive button removes the device, which
        // leaves one row.
        row(0).findViewById<View>(R.id.btnDeleteDevice).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("Dos"), app.savedDevices.map { it.pcAlias })
        assertEquals(1, rows().childCount)
    }

    @Test
    fun showsThePcAppsFilteredAndOpensTheTappedOne() {
        val server = startPc()
        app.saveDevice(ConnectionConfig(pcIp = "127.0.0.1", pcPort = server.apiPort, token = "secreto",
            broadwayPort = server.broadwayPort), setActive = true)
        val activity = open()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_apps
        val list = activity.findViewById<RecyclerView>(R.id.appsRecyclerView)
        // The app list loads asynchronously; it is complete once the adapter holds every app the
        // server offers.
        waitUntil { list.adapter?.itemCount == server.apps.size }

        // The search ignores case, as calcu finding Calculadora shows; a query with no match puts
        // the query into the empty-list text.
        activity.findViewById<EditText>(R.id.searchAppsInput).setText("OFFICE")
        assertEquals(1, list.adapter?.itemCount)
        assertEquals(activity.getString(R.string.apps_count_format, 1), activity.findViewById<TextView>(R.id.appsCount).text.toString())
        activity.findViewById<EditText>(R.id.searchAppsInput).setText("zzz")
        assertEquals(activity.getString(R.string.no_apps_found_for, "zzz"), activity.findViewById<TextView>(R.id.emptyAppsText).text.toString())
        activity.findViewById<EditText>(R.id.searchAppsInput).setText("calcu")

        // RecyclerView creates view holders only during layout, so the list is measured and laid
        // out at a fixed size before row 0 is looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // Drops the screens started so far, such as the notification permission request.
        while (shadowOf(activity).nextStartedActivity != null) continue
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The launch follows a call to the server, so the test polls for the started intent; by
        // then the server reports calculadora as running.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(BroadwayActivity::class.java.name, opened.component?.className)
        assertEquals("Calculadora", opened.getStringExtra(BroadwayActivity.EXTRA_APP_NAME))
        // The URL is built from the saved IP and broadwayPort, with no trailing slash.
        assertEquals("http://127.0.0.1:${server.broadwayPort}", opened.getStringExtra(BroadwayActivity.EXTRA_BROADWAY_URL))
        assertEquals("calculadora", server.runningApp)
    }

    @Test
    fun notificationSwitchWithoutAccessLeadsToTheListenerSettings() {
        val activity = open()
        val switch = activity.findViewById<MaterialSwitch>(R.id.switchNotifications)
        // Turning the switch on without notification-listener access is undone once the looper
        // runs, and a permission dialog opens instead.
        switch.isChecked = true
        idle()
        assertTrue(!switch.isChecked)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.perm_dialog_notifications_title),
            dialog.findViewById<TextView>(R.id.tvDialogTitle).text.toString())
        // Drains the activities started so far, so the next one read is the one the dialog's step
        // 2 button starts.
        while (shadowOf(activity).nextStartedActivity != null) continue
        dialog.findViewById<View>(R.id.btnStep2).performClick()
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun askBeforeAcceptIsKeptAcrossScreens() {
        // Tapping the card turns ask-before-accept on from its default, and a freshly opened
        // activity shows the stored value in its switch.
        open().findViewById<View>(R.id.cardFlydropSettings).performClick()
        assertTrue(app.isFlydropAskBeforeAccept)
        assertTrue(open().findViewById<MaterialSwitch>(R.id.switchAskBeforeAccept).isChecked)
    }
}
