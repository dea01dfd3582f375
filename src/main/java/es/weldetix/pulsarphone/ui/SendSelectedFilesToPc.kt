/*
 * Uploads each picked file to the PC, one after another, and counts the successes. It then shows a
 * single toast: the success count against total if at least one file went through, otherwise a
 * failure message.
 */
package es.weldetix.pulsarphone.ui

import android.net.Uri
import android.widget.Toast
import es.weldetix.pulsarphone.R
import es.weldetix.pulsarphone.net.FlydropClient

suspend fun sendSelectedFilesToPc(activity: MainActivity, uris: List<Uri>, total: Int) {
    var success = 0
    for (uri in uris) {
        val fileName = activity.getFileName(uri) ?: ("flydrop_file_${System.currentTimeMillis()}")
        val mimeType = activity.contentResolver.getType(uri) ?: "application/octet-stream"
        var size = 0L
        try {
            // A null descriptor, or any error while opening it, leaves the size at 0 and the
            // upload still goes ahead.
            size = activity.contentResolver.openFileDescriptor(uri, "r")?.use { pfd -> pfd.statSize } ?: 0L
        } catch (e: Exception) { }
        val res = FlydropClient.sendFileToFlydrop(activity, uri, fileName, mimeType, size)
        if (res.isSuccess) success++
    }
    if (success > 0) {
        Toast.makeText(activity, activity.getString(R.string.multiple_files_sent_success, success, total), Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(activity, activity.getString(R.string.file_transfer_failed), Toast.LENGTH_SHORT).show()
    }
}
