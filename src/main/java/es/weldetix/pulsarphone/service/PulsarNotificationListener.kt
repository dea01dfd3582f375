/*
 * Turns each posted notification into a NotificationPayload and hands it to
 * PulsarApiClient.sendNotification on a background scope. The payload holds the title, the text,
 * the app's label (or its package name when the label can't be read) and an icon from
 * appIconBase64.
 */
package es.weldetix.pulsarphone.service

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import es.weldetix.pulsarphone.data.NotificationPayload
import es.weldetix.pulsarphone.net.PulsarApiClient
import es.weldetix.pulsarphone.ui.appIconBase64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Reenvía al PC cada notificación publicada en el teléfono.
 */
class PulsarNotificationListener : NotificationListenerService() {

    /**
     * SupervisorJob keeps one failed send from cancelling the others; the Result of each send is
     * not checked, so failures are dropped.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val extras = sbn.notification.extras
        // Missing title or text extras become empty strings rather than nulls.
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: ""
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: ""
        // An unknown package shows its package name as the app name.
        val appName = try {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(sbn.packageName, 0)).toString()
        } catch (e: Exception) { sbn.packageName }
        val payload = NotificationPayload(appName, title, text, sbn.packageName, appIconBase64(this, sbn.packageName))
        scope.launch {
            PulsarApiClient.sendNotification(payload)
        }
    }

    override fun onDestroy() {
        // Cancels any sends still in flight when the service is destroyed.
        scope.cancel()
        super.onDestroy()
    }
}
