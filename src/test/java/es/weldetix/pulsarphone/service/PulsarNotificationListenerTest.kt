package es.weldetix.pulsarphone.service

import android.app.Notification
import android.os.Process
import android.service.notification.StatusBarNotification
import es.weldetix.pulsarphone.PulsarPhoneApp
import es.weldetix.pulsarphone.data.ConnectionConfig
import es.weldetix.pulsarphone.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pcserver.PulsarPcServer

@RunWith(RobolectricTestRunner::class)
class PulsarNotificationListenerTest {

    @Test
    fun postedNotificationReachesPc() {
        val app = RuntimeEnvironment.getApplication() as PulsarPhoneApp
        val pc = PulsarPcServer("tok", 0, 0, 0, 0).start()
        try {
            app.saveDevice(ConnectionConfig(pcIp = "127.0.0.1", pcPort = pc.apiPort, token = "tok"), setActive = true)
            val listener = Robolectric.buildService(PulsarNotificationListener::class.java).create().get()
            val notification = Notification.Builder(app, "chat")
                .setContentTitle("Ana")
                .setContentText("¿Comemos?")
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .build()
            val sbn = StatusBarNotification(app.packageName, app.packageName, 7, null, Process.myUid(), 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis())
            listener.onNotificationPosted(sbn)

            waitUntil { pc.notifications.isNotEmpty() }
            val sent = pc.notifications[0]
            assertEquals("Ana", sent["title"])
            assertEquals("¿Comemos?", sent["text"])
            assertEquals(app.packageName, sent["packageName"])
            assertEquals(app.packageManager.getApplicationLabel(app.applicationInfo).toString(), sent["appName"])
            assertNotNull(sent["icon"])
        } finally {
            pc.stop()
        }
    }
}
