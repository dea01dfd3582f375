/*
 * Checks that a notification handed to PulsarNotificationListener reaches the rule's PC server
 * with its title, text, package name, app label and an icon encoded as PNG. The test builds the
 * service through Robolectric and feeds it a StatusBarNotification built by hand. It then polls
 * the server's notification list, because delivery is not expected to be finished when the call
 * returns.
 */
package es.weldetix.pulsarphone.service

import android.app.Notification
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Process
import android.service.notification.StatusBarNotification
import es.weldetix.pulsarphone.PcServerRule
import es.weldetix.pulsarphone.waitUntil
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PulsarNotificationListenerTest {

    @get:Rule
    val rule = PcServerRule()

    @Test
    fun postedNotificationReachesPc() {
        val app = RuntimeEnvironment.getApplication()
        val pc = rule.server
        // The system supplies the posting app's icon.
        shadowOf(app.packageManager).setApplicationIcon(app.packageName, ColorDrawable(Color.GREEN))
        // create() only runs onCreate, so onNotificationPosted is called directly rather than
        // through the system's notification service.
        val listener = Robolectric.buildService(PulsarNotificationListener::class.java).create().get()
        val notification = Notification.Builder(app, "chat")
            .setContentTitle("Ana")
            .setContentText("¿Comemos?")
            .setSmallIcon(android.R.drawable.sym_def_app_icon)
            .build()
        // The arguments are package, op package, id 7, no tag, this process's uid, initial pid 0,
        // the notification, this user, no override group key and the post time; the assertions
        // depend only on the notification and the package.
        val sbn = StatusBarNotification(app.packageName, app.packageName, 7, null, Process.myUid(), 0,
            notification, Process.myUserHandle(), null, System.currentTimeMillis())
        listener.onNotificationPosted(sbn)

        // Polls until the server has recorded at least one notification; index 0 below is the one
        // posted above, since nothing else posts in this test.
        waitUntil { pc.notifications.isNotEmpty() }
        val sent = pc.notifications[0]
        assertEquals("Ana", sent["title"])
        assertEquals("¿Comemos?", sent["text"])
        assertEquals(app.packageName, sent["packageName"])
        assertEquals(app.packageManager.getApplicationLabel(app.applicationInfo).toString(), sent["appName"])
        // The icon travels as Base64; bytes 1 to 3 of every PNG signature spell PNG, so this
        // confirms the drawable was rendered to PNG without comparing pixels.
        val png = Base64.getDecoder().decode(sent["icon"] as String)
        assertEquals("PNG", String(png, 1, 3))
    }
}
