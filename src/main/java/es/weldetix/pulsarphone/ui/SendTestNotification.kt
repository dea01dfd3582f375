/*
 * Builds a test notification that carries the app's own icon and sends it to the PC, showing a
 * toast only when sending succeeds.
 */
package es.weldetix.pulsarphone.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Base64
import android.widget.Toast
import es.weldetix.pulsarphone.R
import es.weldetix.pulsarphone.data.NotificationPayload
import es.weldetix.pulsarphone.net.PulsarApiClient
import java.io.ByteArrayOutputStream

/**
 * The app's icon as a Base64 PNG, as the PC shows it next to a notification.
 */
fun appIconBase64(context: Context, packageName: String): String? = try {
    val d = context.packageManager.getApplicationIcon(packageName)
    // The drawable is drawn into a fixed 96×96 bitmap, so the PC gets the same size whatever the
    // icon's intrinsic size.
    val bmp = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    d.setBounds(0, 0, c.width, c.height)
    d.draw(c)
    val baos = ByteArrayOutputStream()
    bmp.compress(Bitmap.CompressFormat.PNG, 95, baos)
    // NO_WRAP keeps the Base64 text free of line breaks.
    Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
} catch (e: Exception) { null }

suspend fun sendTestNotification(activity: MainActivity) {
    // When the icon lookup or encoding fails, null goes into the payload.
    val iconB64 = appIconBase64(activity, activity.packageName)
    val testPayload = NotificationPayload(
        "Pulsar Phone",
        "Pulsar Phone",
        activity.getString(R.string.test_notification_sent),
        activity.packageName,
        iconB64
    )
    val res = PulsarApiClient.sendNotification(testPayload)
    if (res.isSuccess) {
        Toast.makeText(activity, activity.getString(R.string.test_notification_sent), Toast.LENGTH_SHORT).show()
    }
}
