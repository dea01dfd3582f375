package es.weldetix.pulsarphone.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import es.weldetix.pulsarphone.R
import es.weldetix.pulsarphone.databinding.ActivityTextReceivedBinding

/**
 * Pantalla emergente (Activity) que muestra un texto recibido a través de
 * FlyDrop.
 *
 * Recibe las extras [EXTRA_TEXT] y [EXTRA_SENDER] mediante el Intent y permite
 * al usuario copiar el texto al portapapeles o cerrar la ventana.
 */
class TextReceivedActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTextReceivedBinding

    companion object {
        const val EXTRA_TEXT = "extra_text"
        const val EXTRA_SENDER = "extra_sender"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTextReceivedBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Without the extra, the text is empty and Copy puts an empty clip on the clipboard.
        val text = intent.getStringExtra(EXTRA_TEXT) ?: ""
        // Without a sender, the title names "FlyDrop" instead.
        val sender = intent.getStringExtra(EXTRA_SENDER) ?: "FlyDrop"

        binding.tvSender.text = getString(R.string.flydrop_text_received_title, sender)
        binding.tvContent.text = text

        binding.btnCopy.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // "FlyDrop" is only the clip label; the clip holds the received text.
            clipboard.setPrimaryClip(ClipData.newPlainText("FlyDrop", text))
            Toast.makeText(this, getString(R.string.flydrop_copied_toast), Toast.LENGTH_SHORT).show()
            // Copying also closes the window, so a second copy needs the text sent again.
            finish()
        }

        binding.btnClose.setOnClickListener { finish() }
    }
}
