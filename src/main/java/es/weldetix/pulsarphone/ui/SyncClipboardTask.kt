/*
 * Sends the held text to the PC clipboard through the Pulsar API client, then shows a short toast
 * on the activity saying it was sent or why it failed.
 */
package es.weldetix.pulsarphone.ui

import android.widget.Toast
import es.weldetix.pulsarphone.R
import es.weldetix.pulsarphone.net.PulsarApiClient

/**
 * Tarea para sincronizar texto con el portapapeles del PC.
 */
class SyncClipboardTask(private val text: String, private val activity: MainActivity) {

    suspend fun run() {
        val result = PulsarApiClient.syncClipboardToPc(text)
        if (result.isSuccess) {
            Toast.makeText(activity, activity.getString(R.string.clipboard_sent_to_pc), Toast.LENGTH_SHORT).show()
        } else {
            val e = result.exceptionOrNull()
            // A missing exception message is passed as an empty string to the error format.
            Toast.makeText(activity, activity.getString(R.string.error_sending, e?.message ?: ""), Toast.LENGTH_SHORT).show()
        }
    }
}
