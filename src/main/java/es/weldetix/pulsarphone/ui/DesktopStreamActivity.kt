/*
 * Shows a PC desktop stream in a WebView and plays the PC's audio separately as raw PCM fetched
 * over HTTP. onCreate configures the WebView, asks the server to start the stream, loads the view
 * URL with noaudio=1 and then fetches the monitor list. The audio channel starts after the page
 * load request, stops on pause and starts again on resume. currentConnector holds the chosen
 * monitor for URL building, availableMonitors feeds the selection dialog, and pcmAudioJob is the
 * one handle to the audio coroutine.
 */
package es.weldetix.pulsarphone.ui

import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import es.weldetix.pulsarphone.PulsarPhoneApp
import es.weldetix.pulsarphone.R
import es.weldetix.pulsarphone.data.PcMonitor
import es.weldetix.pulsarphone.databinding.ActivityDesktopStreamBinding
import es.weldetix.pulsarphone.net.PulsarApiClient
import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DesktopStreamActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDesktopStreamBinding
    /**
     * Null means no monitor parameter is sent. It is set either by the default pick in
     * loadMonitors or by switchMonitor.
     */
    private var currentConnector: String? = null
    private var availableMonitors: List<PcMonitor> = emptyList()
    /**
     * Null means no audio coroutine is running. onResume relies on this to decide whether to start
     * one.
     */
    private var pcmAudioJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDesktopStreamBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBackStream.setOnClickListener { finish() }

        setupWebView()
        startPcStream()
        loadMonitors()
    }

    private fun setupWebView() {
        binding.desktopWebView.apply {
            setBackgroundColor(Color.BLACK)
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                // Lets the stream page start media without a tap on the view.
                mediaPlaybackRequiresUserGesture = false
                setSupportZoom(true)
                builtInZoomControls = true
                displayZoomControls = false
                useWideViewPort = true
                loadWithOverviewMode = true
                // The stream is live, so every load goes to the network instead of a cached copy.
                cacheMode = WebSettings.LOAD_NO_CACHE
            }
            webChromeClient = WebChromeClient()
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    binding.streamLoadingLayout.visibility = View.GONE
                }

                // Only main-frame failures show the toast and hide the loader. A failed
                // subresource leaves the page and the spinner alone.
                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    super.onReceivedError(view, request, error)
                    if (request?.isForMainFrame == true) {
                        val ip = PulsarPhoneApp.instance.config.pcIp
                        Toast.makeText(this@DesktopStreamActivity, getString(R.string.check_pulsar_vpn_open, ip), Toast.LENGTH_SHORT).show()
                        binding.streamLoadingLayout.visibility = View.GONE
                    }
                }
            }
        }
    }

    private fun startPcStream() {
        val config = PulsarPhoneApp.instance.config
        // For example, a connector "DP-1" gives "&monitor=DP-1", and a null connector adds
        // nothing.
        val monitorParam = currentConnector?.let { "&monitor=$it" } ?: ""
        // noaudio=1 asks for the page without sound, because sound arrives over the separate PCM
        // channel.
        val streamUrl = "http://${config.pcIp}:${config.pcPort}/api/stream/pc-to-phone/view?token=${config.token}${monitorParam}&noaudio=1"

        lifecycleScope.launch {
            try {
                // A failed start request is swallowed, and the view URL is still loaded
                // afterwards.
                PulsarApiClient.startPcDesktopStream(currentConnector)
            } catch (e: Exception) {
                // Error al iniciar stream, ignoramos en segundo plano
            }
            // If onResume has already started audio, the call below cancels that job and opens a
            // new one, because startPcmAudioStream always stops the previous job first.
            binding.desktopWebView.loadUrl(streamUrl)
            // Iniciar el canal de audio PCM paralelo
            startPcmAudioStream()
        }
    }

    /**
     * Escucha el canal de audio PCM por HTTP del servidor de PC
     * y lo reproduce directamente con AudioTrack.
     */
    private fun startPcmAudioStream() {
        // Keeps at most one audio job alive, so two connections never write to separate tracks at
        // the same time.
        stopPcmAudioStream()
        val config = PulsarPhoneApp.instance.config
        val audioUrl = "http://${config.pcIp}:${config.pcPort}/api/stream/pc-to-phone/audio.pcm?token=${config.token}"

        // Runs on IO because the socket reads and AudioTrack.write both block.
        pcmAudioJob = lifecycleScope.launch(Dispatchers.IO) {
            var audioTrack: AudioTrack? = null
            var urlConn: HttpURLConnection? = null
            try {
                val sampleRate = 48000
                val channelConfig = AudioFormat.CHANNEL_OUT_STEREO
                val encoding = AudioFormat.ENCODING_PCM_16BIT
                
                // Doble del búfer mínimo, con un mínimo de 4096 bytes
                val minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding)
                // If the platform minimum is 3840 bytes, the size becomes 7680. A minimum of 1000
                // would give 2000, which is then raised to 4096.
                val optimizedBufferSize = (minBufferSize * 2).coerceAtLeast(4096)

                audioTrack = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(encoding)
                            .setSampleRate(sampleRate)
                            .setChannelMask(channelConfig)
                            .build()
                    )
                    .setBufferSizeInBytes(optimizedBufferSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                    .build()

                // In streaming mode the track is started before any data arrives, and it plays
                // each chunk as it is written.
                audioTrack.play()

                urlConn = URL(audioUrl).openConnection() as HttpURLConnection
                urlConn.connectTimeout = 4000
                // A read timeout of 0 waits forever, so a silent but open connection blocks here
                // instead of failing. Only connecting is limited to 4 seconds.
                urlConn.readTimeout = 0
                urlConn.doInput = true
                // The token goes both in the query string and in this header.
                urlConn.setRequestProperty("X-Pulsar-Token", config.token)
                urlConn.connect()

                val buffer = ByteArray(1920) // 10ms of 16-bit stereo at 48 kHz (480 frames * 2 channels * 2 bytes)
                
                val bufferedIn = BufferedInputStream(urlConn.inputStream, 4096)
                while (isActive) {
                    var bytesRead = 0
                    // Fills the whole 1920-byte buffer before writing. isActive is checked only
                    // between reads, so after a cancel the loop ends once the current read
                    // returns.
                    while (bytesRead < buffer.size && isActive) {
                        val read = bufferedIn.read(buffer, bytesRead, buffer.size - bytesRead)
                        // A negative count means end of stream. Any bytes already gathered are
                        // still written below, and the next pass then reads 0 bytes and leaves the
                        // loop.
                        if (read < 0) break
                        bytesRead += read
                    }
                    if (bytesRead <= 0) break

                    // Escribir directamente al AudioTrack.
                    audioTrack.write(buffer, 0, bytesRead)
                }
            } catch (e: Exception) {
                // Canal PCM cerrado o perdido
            } finally {
                // Runs on cancellation too. The track and the connection are closed in separate
                // try blocks, so a failure stopping the track does not skip the disconnect.
                try {
                    audioTrack?.stop()
                    audioTrack?.release()
                } catch (ignored: Exception) {}
                try {
                    urlConn?.disconnect()
                } catch (ignored: Exception) {}
            }
        }
    }

    /**
     * Cancelling only signals the coroutine. The actual cleanup happens in that job's finally
     * block.
     */
    private fun stopPcmAudioStream() {
        pcmAudioJob?.cancel()
        pcmAudioJob = null
    }

    override fun onResume() {
        super.onResume()
        // The null check stops resume from starting a second audio job while one is still
        // recorded.
        if (pcmAudioJob == null) {
            startPcmAudioStream()
        }
    }

    override fun onPause() {
        super.onPause()
        // Only audio is stopped here. The WebView page is left loaded.
        stopPcmAudioStream()
    }

    private fun loadMonitors() {
        lifecycleScope.launch {
            // If the call fails, the earlier list, the button and the title are left unchanged.
            val result = PulsarApiClient.getMonitors()
            if (result.isSuccess) {
                availableMonitors = result.getOrDefault(emptyList())
                // The selector button appears only when there are at least two monitors.
                if (availableMonitors.size > 1) {
                    // Mostrar botón de selección
                    binding.btnSelectMonitor.visibility = View.VISIBLE
                    binding.btnSelectMonitor.setOnClickListener {
                        showMonitorSelectionDialog()
                    }
                    // Seleccionar el primario por defecto
                    val primary = availableMonitors.find { it.isPrimary } ?: availableMonitors.firstOrNull()
                    // The default is applied only if nothing is selected yet, so it never
                    // overrides an earlier switch. The stream that is already loaded is not
                    // reloaded here.
                    if (primary != null && currentConnector == null) {
                        currentConnector = primary.connector
                        binding.tvStreamTitle.text = primary.name
                    }
                }
            }
        }
    }

    private fun showMonitorSelectionDialog() {
        if (availableMonitors.isEmpty()) return
        // The names are mapped in list order, so the index `which` from the dialog maps straight
        // back to availableMonitors.
        val namesList = availableMonitors.map { 
            if (it.isPrimary) getString(R.string.monitor_primary_badge, it.name) else it.name
        }
        val namesArray = namesList.toTypedArray()

        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.select_monitor_title)
            .setItems(namesArray) { _, which ->
                switchMonitor(availableMonitors[which])
            }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

    private fun switchMonitor(monitor: PcMonitor) {
        currentConnector = monitor.connector
        binding.tvStreamTitle.text = monitor.name
        Toast.makeText(this, getString(R.string.monitor_switched, monitor.name), Toast.LENGTH_SHORT).show()
        // The loader shows again until onPageFinished or a main-frame error hides it.
        binding.streamLoadingLayout.visibility = View.VISIBLE
        
        val config = PulsarPhoneApp.instance.config
        lifecycleScope.launch {
            PulsarApiClient.startPcDesktopStream(monitor.connector)
            // The timestamp parameter makes each URL distinct, so every switch loads fresh. The
            // audio channel is not restarted by a switch.
            val streamUrl = "http://${config.pcIp}:${config.pcPort}/api/stream/pc-to-phone/view?token=${config.token}&monitor=${monitor.connector}&noaudio=1&t=${System.currentTimeMillis()}"
            binding.desktopWebView.loadUrl(streamUrl)
        }
    }

    override fun onDestroy() {
        try {
            // Blank content is loaded first so the stream page stops before the WebView is
            // destroyed. Any failure is ignored so that super.onDestroy still runs.
            binding.desktopWebView.loadUrl("about:blank")
            binding.desktopWebView.destroy()
        } catch (ignored: Exception) {}
        super.onDestroy()
    }
}
