package es.weldetix.pulsarphone.service

import android.app.Notification
import android.graphics.Bitmap
import android.graphics.Canvas
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Base64
import es.weldetix.pulsarphone.data.NotificationPayload
import es.weldetix.pulsarphone.net.PulsarApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream

/**
 * Reenvía al PC cada notificación publicada en el teléfono.
 */
class PulsarNotificationListener : NotificationListenerService() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val extras = sbn.notification.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: ""
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: ""
        // An unknown package shows its package name as the app name.
        val appName = try {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(sbn.packageName, 0)).toString()
        } catch (e: Exception) { sbn.packageName }
        val payload = NotificationPayload(appName, title, text, sbn.packageName, appIconBase64(sbn.packageName))
        scope.launch {
            PulsarApiClient.sendNotification(payload)
        }
    }

    // Same 96x96 PNG as the test notification; null when the icon can't be drawn.
    private fun appIconBase64(packageName: String): String? = try {
        val d = packageManager.getApplicationIcon(packageName)
        val bmp = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        d.setBounds(0, 0, c.width, c.height)
        d.draw(c)
        val baos = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 95, baos)
        Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
    } catch (e: Exception) { null }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
