package es.weldetix.pulsarphone.ui

import android.content.Intent
import android.widget.Toast
import es.weldetix.pulsarphone.R
import es.weldetix.pulsarphone.data.PcApp
import es.weldetix.pulsarphone.net.PulsarApiClient

/**
 * The Broadway viewer opens only after the PC confirms the launch. On failure a toast shows the
 * error message, or an empty one.
 */
suspend fun launchPcAppRequest(app: PcApp, activity: MainActivity, broadwayUrl: String) {
    val result = PulsarApiClient.launchApp(app.id)
    if (result.isSuccess) {
        val intent = Intent(activity, BroadwayActivity::class.java).apply {
            putExtra("APP_URL", broadwayUrl)
            putExtra("APP_NAME", app.name)
        }
        activity.startActivity(intent)
    } else {
        Toast.makeText(activity, activity.getString(R.string.error_launching_app, result.exceptionOrNull()?.message ?: ""), Toast.LENGTH_SHORT).show()
    }
}
