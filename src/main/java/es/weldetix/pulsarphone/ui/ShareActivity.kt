/*
 * Receives content that other apps share to this one, forwards it through FlydropClient to the
 * paired PC, and then closes itself. onCreate and onNewIntent both pass the intent to
 * handleShareIntent, which chooses text, a single file or several files based on the action and
 * MIME type. Each send path sets a status line and runs the transfer in a lifecycleScope
 * coroutine. It then reports the outcome in a Toast and calls finish. getFileMeta and formatSize
 * supply the name and readable size that the subtitle shows and the client receives.
 */
package es.weldetix.pulsarphone.ui

import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import es.weldetix.pulsarphone.PulsarPhoneApp
import es.weldetix.pulsarphone.R
import es.weldetix.pulsarphone.databinding.ActivityShareBinding
import es.weldetix.pulsarphone.net.FlydropClient
import kotlinx.coroutines.launch
import kotlin.math.pow

class ShareActivity : AppCompatActivity() {

    private lateinit var binding: ActivityShareBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityShareBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Finishing destroys the activity, which also cancels any transfer coroutine still running
        // in lifecycleScope.
        binding.btnCancelShare.setOnClickListener { finish() }

        // Asegurar de que hay un PC emparejado
        if (!PulsarPhoneApp.instance.isConfigured()) {
            Toast.makeText(this, getString(R.string.pc_not_paired), Toast.LENGTH_LONG).show()
            finish()
            // The return stops handleShareIntent from starting a transfer on an activity that is
            // already finishing.
            return
        }

        handleShareIntent(intent)
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest share instead of the one that launched the
        // activity.
        setIntent(intent)
        // When no PC is paired, a new intent is silently ignored here, with no Toast and no
        // finish.
        if (PulsarPhoneApp.instance.isConfigured()) {
            handleShareIntent(intent)
        }
    }

    private fun handleShareIntent(intent: android.content.Intent) {
        val action = intent.action
        // Usar contentResolver.getType(uri) como prioritario; el intent type es el respaldo
        var mimeType = intent.type
        Log.i("ShareActivity", "handleShareIntent action=$action, type=$mimeType")

        if (action == android.content.Intent.ACTION_SEND) {
            // The text path is taken only when EXTRA_TEXT is present, so a text/plain share that
            // carries only a stream falls through to the file branch.
            if (mimeType == "text/plain" && intent.getStringExtra(android.content.Intent.EXTRA_TEXT) != null) {
                val text = intent.getStringExtra(android.content.Intent.EXTRA_TEXT) ?: ""
                sendText(text)
            } else {
                // The URI is looked up in this order: EXTRA_STREAM, then the first clipData item,
                // then intent.data.
                var fileUri = intent.getParcelableExtra<Uri>(android.content.Intent.EXTRA_STREAM)
                if (fileUri == null) fileUri = intent.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
                if (fileUri == null) fileUri = intent.data
                Log.i("ShareActivity", "handleShareIntent fileUri=$fileUri")
                if (fileUri != null) {
                    // Obtener el MIME del content resolver antes que el del intent
                    val resolvedMime = contentResolver.getType(fileUri)
                    val finalMime = resolvedMime ?: mimeType ?: "application/octet-stream"
                    sendSingleFile(fileUri, finalMime)
                } else {
                    Log.w("ShareActivity", "No fileUri found in intent, finishing")
                    finish()
                }
            }
        } else if (action == android.content.Intent.ACTION_SEND_MULTIPLE) {
            // If there is no EXTRA_STREAM list, the URI of every clipData item is collected and
            // items without one are skipped; an empty result leads to finish.
            val uris = intent.getParcelableArrayListExtra<Uri>(android.content.Intent.EXTRA_STREAM)
                ?: mutableListOf<Uri>().also { list ->
                    intent.clipData?.run {
                        repeat(itemCount) { i -> getItemAt(i).uri?.let { list.add(it) } }
                    }
                }
            if (uris.isNotEmpty()) {
                sendMultipleFiles(uris)
            } else {
                finish()
            }
        } else {
            // Any action other than SEND or SEND_MULTIPLE closes the activity straight away.
            finish()
        }
    }

    private fun sendText(text: String) {
        binding.shareSubtitle.text = getString(R.string.sending_text_clipboard)
        lifecycleScope.launch {
            // The coroutine waits for the send result and then finishes on both success and
            // failure; an exception without a message produces an empty detail in the error Toast.
            val result = FlydropClient.sendTextToFlydrop(text)
            if (result.isSuccess) {
                Toast.makeText(this@ShareActivity, getString(R.string.text_sent_success), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this@ShareActivity, getString(R.string.error_sending, result.exceptionOrNull()?.message ?: ""), Toast.LENGTH_LONG).show()
            }
            finish()
        }
    }

    private fun sendSingleFile(uri: Uri, mimeType: String) {
        val (fileName, fileSize) = getFileMeta(uri)
        Log.i("ShareActivity", "sendSingleFile name=$fileName, size=$fileSize, mimeType=$mimeType, uri=$uri")
        binding.shareSubtitle.text = getString(R.string.sending_file, fileName, formatSize(fileSize))

        lifecycleScope.launch {
            // The reported value is scaled by 100 and truncated, so 0.427 becomes 42.
            // runOnUiThread keeps view updates on the main thread no matter which thread calls
            // back.
            val progressCallback: (Float) -> Unit = { progress ->
                runOnUiThread {
                    binding.shareProgress.isIndeterminate = false
                    binding.shareProgress.progress = (progress * 100).toInt()
                }
            }

            val result = FlydropClient.sendFileToFlydrop(
                context = this@ShareActivity,
                uri = uri,
                fileName = fileName,
                mimeType = mimeType,
                fileSize = fileSize,
                onProgress = progressCallback
            )
            Log.i("ShareActivity", "sendFileToFlydrop result=${result.isSuccess}, error=${result.exceptionOrNull()}")
            if (result.isSuccess) {
                Toast.makeText(this@ShareActivity, getString(R.string.file_sent_success, fileName), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this@ShareActivity, getString(R.string.error_sending, result.exceptionOrNull()?.message ?: ""), Toast.LENGTH_LONG).show()
            }
            finish()
        }
    }

    private fun sendMultipleFiles(uris: List<Uri>) {
        binding.shareSubtitle.text = getString(R.string.sending_multiple_files, uris.size)

        lifecycleScope.launch {
            var successCount = 0
            // Files are sent one after another. A failed file is not counted and does not stop the
            // loop.
            for (uri in uris) {
                val (fileName, fileSize) = getFileMeta(uri)
                // Unlike the single-file path, this path ignores the intent's MIME type and uses
                // only the resolver's type or the generic fallback.
                val mimeType = contentResolver.getType(uri) ?: "application/octet-stream"

                binding.shareSubtitle.text = getString(R.string.sending_file, fileName, formatSize(fileSize))

                val progressCallback: (Float) -> Unit = { progress ->
                    runOnUiThread {
                        binding.shareProgress.isIndeterminate = false
                        binding.shareProgress.progress = (progress * 100).toInt()
                    }
                }

                val result = FlydropClient.sendFileToFlydrop(
                    context = this@ShareActivity,
                    uri = uri,
                    fileName = fileName,
                    mimeType = mimeType,
                    fileSize = fileSize,
                    onProgress = progressCallback
                )
                if (result.isSuccess) successCount++
            }
            // The summary reports successes against the total, for example 2 of 3.
            Toast.makeText(
                this@ShareActivity,
                getString(R.string.multiple_files_sent_success, successCount, uris.size),
                Toast.LENGTH_SHORT
            ).show()
            finish()
        }
    }

    /**
     * Returns the display name and byte size, each found through a chain of fallbacks; a size of 0
     * means unknown. The default name doubles as a sentinel, so a provider that really returns
     * that name also triggers the path fallback.
     */
    private fun getFileMeta(uri: Uri): Pair<String, Long> {
        var name = "archivo"
        var size = 0L

        // 1. Intentar con DISPLAY_NAME y SIZE via ContentResolver query
        try {
            // Errors from the query are logged and swallowed so that the later fallbacks still
            // run.
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (cursor.moveToFirst()) {
                    if (nameIdx != -1) {
                        name = cursor.getString(nameIdx) ?: name
                    }
                    // A null SIZE column leaves size at 0, which sends step 2 to the file
                    // descriptor.
                    if (sizeIdx != -1 && !cursor.isNull(sizeIdx)) {
                        size = cursor.getLong(sizeIdx)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("ShareActivity", "contentResolver.query error", e)
        }

        // 2. Si el tamaño es 0, intentar con AssetFileDescriptor
        if (size <= 0L) {
            try {
                contentResolver.openAssetFileDescriptor(uri, "r")?.use { afd ->
                    val len = afd.length
                    // AssetFileDescriptor reports UNKNOWN_LENGTH as a negative value, so only a
                    // positive length is accepted.
                    if (len > 0L) size = len
                }
            } catch (e: Exception) {
                Log.e("ShareActivity", "openAssetFileDescriptor error", e)
            }
        }

        // 3. Si aún no hay nombre, deducir del path de la URI
        if (name == "archivo") {
            uri.lastPathSegment?.let { segment ->
                val extracted = segment.substringAfterLast("/")
                if (extracted.isNotBlank()) name = extracted
            }
        }

        return Pair(name, size)
    }

    /**
     * The unit index is floor(log base 1024 of bytes). For 1536 bytes the log is about 1.06,
     * giving index 1, and 1536 / 1024 formats as 1.5 KB. Zero or negative sizes return 0 B.
     */
    private fun formatSize(bytes: Long): String {
        if (bytes <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB")
        val digitGroups = (Math.log10(bytes.toDouble()) / Math.log10(1024.0)).toInt()
        return String.format("%.1f %s", bytes / 1024.0.pow(digitGroups.toDouble()), units[digitGroups])
    }
}
