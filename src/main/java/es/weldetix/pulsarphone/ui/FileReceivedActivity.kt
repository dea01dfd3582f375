/*
 * Shows who sent a received file, with the file's name, size and MIME type, and lets the user open
 * it in another app or close the screen. The values come from the Intent extras, and each has a
 * fallback when missing.
 */
package es.weldetix.pulsarphone.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.text.format.Formatter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import es.weldetix.pulsarphone.R
import es.weldetix.pulsarphone.databinding.ActivityFileReceivedBinding
import java.io.File

/**
 * Pantalla emergente (Activity) que muestra un archivo recibido a través de
 * FlyDrop y guardado en Descargas.
 *
 * Recibe las extras [EXTRA_FILE_PATH], [EXTRA_SENDER] y [EXTRA_MIME] mediante el
 * Intent y permite al usuario abrir el archivo o cerrar la ventana.
 */
class FileReceivedActivity : AppCompatActivity() {

    private lateinit var binding: ActivityFileReceivedBinding

    companion object {
        const val EXTRA_FILE_PATH = "extra_file_path"
        const val EXTRA_SENDER = "extra_sender"
        const val EXTRA_MIME = "extra_mime"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFileReceivedBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Without a path the file is File(""), whose name is empty and whose length is 0, so the
        // screen still opens.
        val file = File(intent.getStringExtra(EXTRA_FILE_PATH) ?: "")
        val sender = intent.getStringExtra(EXTRA_SENDER) ?: "FlyDrop"
        val mimeType = intent.getStringExtra(EXTRA_MIME) ?: "application/octet-stream"

        binding.tvSender.text = getString(R.string.flydrop_file_received_from, sender)
        binding.tvFileName.text = file.name
        // Formatter turns the byte count into a short localized size for display.
        binding.tvFileDetails.text = getString(R.string.flydrop_file_details,
            Formatter.formatFileSize(this, file.length()), mimeType)

        binding.btnOpen.setOnClickListener {
            // The authority must match a FileProvider declared for this package, and the file must
            // lie under one of its configured paths; otherwise getUriForFile throws
            // IllegalArgumentException.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            val openIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mimeType)
                // Grants the chosen viewer read access to this content URI only.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            try {
                startActivity(openIntent)
            } catch (e: ActivityNotFoundException) {
                // Shown when no installed app handles the MIME type.
                Toast.makeText(this, getString(R.string.flydrop_no_app_to_open), Toast.LENGTH_SHORT).show()
            }
        }

        binding.btnClose.setOnClickListener { finish() }
    }
}
