/*
 * Asks the Pulsar API client to lock the PC screen, then tells the user the outcome with a short
 * toast on the given activity.
 */
package es.weldetix.pulsarphone.ui

import android.widget.Toast
import es.weldetix.pulsarphone.R
import es.weldetix.pulsarphone.net.PulsarApiClient

/**
 * Tarea para bloquear la pantalla del PC mediante el servidor Pulsar.
 */
class LockPcScreenTask(private val activity: MainActivity) {
    suspend fun run() {
        val result = PulsarApiClient.lockPcScreen()
        if (result.isSuccess) {
            Toast.makeText(activity, activity.getString(R.string.pc_locked_toast), Toast.LENGTH_SHORT).show()
        } else {
            val e = result.exceptionOrNull()
            // If the failure carries no exception, the toast reads "Error: null".
            Toast.makeText(activity, "Error: ${e?.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
