/*
 * Asks the PC to launch an app, passing whether the phone is in night mode. On success it opens
 * BroadwayActivity with the given URL and the app's name; on failure it shows the error message in
 * a toast.
 */
package es.weldetix.pulsarphone.ui

import android.content.Intent
import android.content.res.Configuration
import android.widget.Toast
import es.weldetix.pulsarphone.R
import es.weldetix.pulsarphone.data.PcApp
import es.weldetix.pulsarphone.net.PulsarApiClient

suspend fun launchPcAppRequest(app: PcApp, activity: MainActivity, broadwayUrl: String) {
    // Masking uiMode keeps only the night bits, so other mode flags do not affect the comparison.
    val nightMode = activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
    val result = PulsarApiClient.launchApp(app.id, nightMode == Configuration.UI_MODE_NIGHT_YES)
    if (result.isSuccess) {
        val intent = Intent(activity, BroadwayActivity::class.java).apply {
            putExtra(BroadwayActivity.EXTRA_BROADWAY_URL, broadwayUrl)
            putExtra(BroadwayActivity.EXTRA_APP_NAME, app.name)
        }
        activity.startActivity(intent)
    } else {
        Toast.makeText(activity, activity.getString(R.string.error_launching_app, result.exceptionOrNull()?.message ?: ""), Toast.LENGTH_SHORT).show()
    }
}
