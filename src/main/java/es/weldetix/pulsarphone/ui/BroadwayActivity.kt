/*
 * Shows a remote GTK app over Broadway inside a WebView, with a loading overlay and on-screen
 * controls. The host comes from the app config and the port from the intent URL. The WebView
 * client answers the root request with its own HTML shell and serves broadway.js after fetching
 * and text-patching it. The patches report connection and keyboard state back through the
 * BroadwayBridge object, make touch handlers respect pan mode, and map touches through a scaled
 * #pulsar-stage. Kotlin controls drive the page by calling window functions through
 * evaluateJavascript, and closing asks PulsarApiClient to close the app before finishing.
 */
package es.weldetix.pulsarphone.ui

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import es.weldetix.pulsarphone.PulsarPhoneApp
import es.weldetix.pulsarphone.R
import es.weldetix.pulsarphone.databinding.ActivityBroadwayBinding
import es.weldetix.pulsarphone.net.PulsarApiClient

import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

class BroadwayActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before anything else touches views, so every later method can use it.
     */
    private lateinit var binding: ActivityBroadwayBinding
    /**
     * Kotlin mirror of window.pulsarPanModeActive in the page; the icon and toast follow this
     * value.
     */
    private var isPanMode = false
    /**
     * Position in the three-step zoom cycle, always 0, 1 or 2 after cycleZoom.
     */
    private var zoomStep = 0
    private var appName = "App Broadway"
    /**
     * Always ends in a slash, so appending "broadway.js" gives a valid script URL.
     */
    private var broadwayUrl = ""
    /**
     * Guard for revealAppView; true while the overlay is hidden or fading, false again after a
     * connection drop.
     */
    private var appLoaded = false

    /**
     * Written by the IO prefetch coroutine and read from the WebView's request thread, hence
     * volatile; stays null until a fetch succeeds.
     */
    @Volatile
    private var cachedBroadwayJs: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBroadwayBinding.inflate(layoutInflater)
        setContentView(binding.root)

        appName = intent.getStringExtra(EXTRA_APP_NAME) ?: getString(R.string.app_name)
        val config = PulsarPhoneApp.instance.config

        // Only the port is taken from the extra URL (falling back to the configured one); the host comes from config
        val rawUrl = intent.getStringExtra(EXTRA_BROADWAY_URL) ?: ""
        val parsedPort = try {
            val uri = Uri.parse(rawUrl)
            if (uri.port > 0) uri.port else config.broadwayPort
        } catch (e: Exception) {
            config.broadwayPort
        }
        // Whatever host the extra names is dropped; only config.pcIp is used.
        broadwayUrl = "http://${config.pcIp}:$parsedPort/"

        binding.broadwayAppTitle.text = appName
        binding.loadingAppTitle.text = getString(R.string.starting_app, appName)

        setupWebView()
        setupControls()

        // Hardware Android Back button closes the Broadway app
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                closeAndExit()
            }
        })

        // Fallback safety timeout: after 5 seconds, unhide WebView regardless of status
        Handler(Looper.getMainLooper()).postDelayed({
            revealAppView()
        }, 5000)

        // Pre-cache and patch broadway.js in the background
        lifecycleScope.launch(Dispatchers.IO) {
            fetchAndPatchBroadwayJs("${broadwayUrl}broadway.js")
        }

        // This root request is intercepted, so the server's own index page is never shown.
        binding.broadwayWebView.loadUrl(broadwayUrl)
    }

    /**
     * appLoaded makes this run once per showing of the loading layout, whether the 5 s timer,
     * onAppLoaded or a connect callback comes first. A dropped connection shows the layout again
     * and clears appLoaded. The bridge calls arrive off the UI thread, hence runOnUiThread.
     */
    private fun revealAppView() {
        if (!appLoaded) {
            appLoaded = true
            runOnUiThread {
                binding.loadingLayout.animate()
                    .alpha(0f)
                    .setDuration(250)
                    .withEndAction {
                        binding.loadingLayout.visibility = View.GONE
                        binding.broadwayWebView.visibility = View.VISIBLE
                    }.start()
            }
        }
    }

    private fun setupWebView() {
        val broadwayWebView = binding.broadwayWebView
        
        // Chrome DevTools inspection (chrome://inspect over USB) only in debuggable builds
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0)

        val isDarkMode = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
        // The same hex is passed into the HTML shell, so the WebView background and the page body
        // match while loading.
        val bgColorHex = if (isDarkMode) "#121212" else "#F8F9FA"
        broadwayWebView.setBackgroundColor(Color.parseColor(bgColorHex))

        val settings: WebSettings = broadwayWebView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.displayZoomControls = false // Hide ugly default Android zoom buttons
        // With no caching, each load goes to the server, so the intercepted root and script
        // requests are seen every time.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        
        broadwayWebView.isFocusable = true
        broadwayWebView.isFocusableInTouchMode = true
        
        // Expose JavaScript Interface to receive completion callbacks
        broadwayWebView.addJavascriptInterface(BroadwayJsBridge(), "BroadwayBridge")

        // --- Inject Pulsar Mobile Clean Layout Wrapper on first contact ---
        broadwayWebView.webViewClient = object : WebViewClient() {
            // WebView calls this on a background thread, so the blocking fetch in
            // fetchAndPatchBroadwayJs does not stall the UI. Returning null or super's result lets
            // the request go to the network.
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                val url = request?.url ?: return null
                val path = url.path ?: ""

                // If request is the root '/' path, serve our custom clean full-screen Pulsar Stage HTML
                if (path == "/" || path.isEmpty() || path == "/index.html") {
                    val htmlContent = buildMobileBroadwayHtml(bgColorHex)
                    val inputStream = ByteArrayInputStream(htmlContent.toByteArray(StandardCharsets.UTF_8))
                    return WebResourceResponse("text/html", "UTF-8", inputStream)
                }

                // If request is Broadway client Javascript library, patch it in real-time as it passes through Android!
                if (path.endsWith("broadway.js")) {
                    // If the prefetch has not finished, this fetches again on this thread. An
                    // empty result falls through, and the server's unpatched script is loaded
                    // instead.
                    val patchedJs = fetchAndPatchBroadwayJs(url.toString())
                    if (patchedJs.isNotEmpty()) {
                        val inputStream = ByteArrayInputStream(patchedJs.toByteArray(StandardCharsets.UTF_8))
                        return WebResourceResponse("application/javascript", "UTF-8", inputStream)
                    }
                }

                return super.shouldInterceptRequest(view, request)
            }
        }
        
        broadwayWebView.webChromeClient = WebChromeClient()
    }

    /**
     * The viewport allows pinch zoom between 0.8 and 2.5, and touch-action keeps pan and pinch
     * available for pan mode. The body's onload calls connect(), the same function the disconnect
     * patch calls to retry. Surfaces end up inside #pulsar-stage, whose top-left transform origin
     * lets the adapter scale them without moving the stage's corner.
     */
    private fun buildMobileBroadwayHtml(bgColor: String): String {
        // #pulsar-stage holds the GTK surfaces, preserving all GTK window positions
        return """
            <!DOCTYPE html>
            <html>
            <head>
            <meta http-equiv="Content-Type" content="text/html; charset=utf8" />
            <meta name="viewport" content="width=device-width, initial-scale=1.0, minimum-scale=0.8, maximum-scale=2.5, user-scalable=yes">
            <title>Pulsar Broadway Mobile</title>
            <style type="text/css">
            * {
                box-sizing: border-box;
            }
            html, body {
                margin: 0 !important;
                padding: 0 !important;
                width: 100% !important;
                min-height: 100% !important;
                overflow: auto !important;
                -webkit-overflow-scrolling: touch !important;
                background-color: $bgColor !important;
                user-select: none !important;
                -webkit-user-select: none !important;
                touch-action: pan-x pan-y pinch-zoom !important;
            }
            #pulsar-stage {
                position: absolute;
                left: 0;
                top: 0;
                transform-origin: 0 0;
            }
            </style>
            <script type="text/javascript" src="broadway.js"></script>
            </head>
            <body onload="connect()" onclick="if (!document.hasFocus() && window.topElement !== window.self) { window.focus(); }">
            <div id="pulsar-stage"></div>
            </body>
            </html>
        """.trimIndent()
    }

    /**
     * Returns the cached patched text if present. Otherwise it fetches the script with GET,
     * patches it and caches it. A non-200 status or any exception gives "", which is not cached,
     * so the next call tries again.
     */
    private fun fetchAndPatchBroadwayJs(urlStr: String): String {
        cachedBroadwayJs?.let { return it }
        
        val js = try {
            // Timeouts of 3 s to connect and 4 s to read bound how long a request thread can block
            // here.
            val connection = URL(urlStr).openConnection() as HttpURLConnection
            connection.connectTimeout = 3000
            connection.readTimeout = 4000
            connection.requestMethod = "GET"
            if (connection.responseCode == 200) {
                connection.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
            } else ""
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
        
        // Each replace below is a literal match, including line breaks and indentation. If the
        // server's script differs in any snippet, that patch silently leaves the text unchanged
        // while the others still apply.
        if (js.isEmpty()) return ""
        
        // Patch 1: Unified websocket reconnection & state triggers
        var patched = js.replace("""if (inputSocket != null)
            alert ("disconnected");
        inputSocket = null;""", """inputSocket = null;
if (window.BroadwayBridge && window.BroadwayBridge.onConnectionState) {
    window.BroadwayBridge.onConnectionState(false);
}
setTimeout(function() {
    if (!inputSocket) connect();
}, 1200);""")
        
        // Paired with the patch above: a new socket reports true, which reveals the view, and
        // losing the socket reports false and retries connect() after 1200 ms if no socket has
        // appeared.
        patched = patched.replace("inputSocket = ws;", """inputSocket = ws;
if (window.BroadwayBridge && window.BroadwayBridge.onConnectionState) {
    window.BroadwayBridge.onConnectionState(true);
}""")
        
        // Patch 2: Soft keyboard position anchored bottom-left for hardware/soft input stability
        patched = patched.replace("""fakeInput.style.position = "absolute";
        fakeInput.style.left = "-1000px";
        fakeInput.style.top = "-1000px";""", """fakeInput.style.position = "fixed";
fakeInput.style.left = "0px";
fakeInput.style.bottom = "0px";
fakeInput.style.width = "1px";
fakeInput.style.height = "1px";
fakeInput.style.opacity = "0.01";
fakeInput.style.zIndex = "999";
fakeInput.style.pointerEvents = "none";""")
        
        // Patch 3: let pan mode and multi-touch gestures pass through to the WebView
        patched = patched.replace("""function onTouchStart(ev) {
    ev.preventDefault();""", """function onTouchStart(ev) {
    if (window.pulsarPanModeActive || (ev.touches && ev.touches.length > 1)) {
        return;
    }
    ev.preventDefault();""")
        
        // Returning before preventDefault leaves the event to the WebView, so it scrolls or
        // pinches instead of sending pointer input to GTK. Two fingers count as a gesture.
        patched = patched.replace("""function onTouchMove(ev) {
    ev.preventDefault();""", """function onTouchMove(ev) {
    if (window.pulsarPanModeActive || (ev.touches && ev.touches.length > 1)) {
        return;
    }
    ev.preventDefault();""")
        
        // Ended fingers are already gone from ev.touches. Lifting one of two fingers leaves length
        // 1 and is skipped, and lifting the last leaves 0 and is handled.
        patched = patched.replace("""function onTouchEnd(ev) {
    ev.preventDefault();""", """function onTouchEnd(ev) {
    if (window.pulsarPanModeActive || (ev.touches && ev.touches.length > 0)) {
        return;
    }
    ev.preventDefault();""")
        
        // Patch 4: Standard coordinate mappings mapped to the scaled wrapping #pulsar-stage container
        val originalGetCoords = "function getPositionsFromEvent(ev, relativeId) {\n    var absX, absY;\n    absX = ev.pageX;\n    absY = ev.pageY;"
        // Undoes the stage's offset and scale to get GTK coordinates. For example, with offset 40
        // and scale 1.25, pageX 240 maps to (240 - 40) / 1.25 = 160. The defaults of scale 1 and
        // offset 0 give page coordinates unchanged.
        val newGetCoords = """function getPositionsFromEvent(ev, relativeId) {
    var scale = window.broadwayScale || 1.0;
    var offX = window.broadwayOffsetX || 0;
    var offY = window.broadwayOffsetY || 0;
    var rawX = (ev.pageX !== undefined ? ev.pageX : (ev.clientX || 0));
    var rawY = (ev.pageY !== undefined ? ev.pageY : (ev.clientY || 0));
    var absX = (rawX - offX) / scale;
    var absY = (rawY - offY) / scale;"""
        patched = patched.replace(originalGetCoords, newGetCoords)

        // Patch 5: Notify mobile bridge of remote keyboard requests from GTK
        val originalKeyboard = """case BROADWAY_OP_SET_SHOW_KEYBOARD:
            showKeyboard = cmd.get_16() != 0;
            showKeyboardChanged = true;
            break;"""
        // The bridge only ever opens the native input bar on true; a false value is passed but
        // ignored in Kotlin.
        val newKeyboard = """case BROADWAY_OP_SET_SHOW_KEYBOARD:
    showKeyboard = cmd.get_16() != 0;
    showKeyboardChanged = true;
    if (typeof updateKeyboardStatus === 'function') updateKeyboardStatus();
    if (window.BroadwayBridge && typeof window.BroadwayBridge.onKeyboardStatus === 'function') {
        window.BroadwayBridge.onKeyboardStatus(showKeyboard);
    }
    break;"""
        patched = patched.replace(originalKeyboard, newKeyboard)

        // Patch 5.5: Append root surfaces to #pulsar-stage instead of the document body
        val originalAppendRoot = """case DISPLAY_OP_APPEND_ROOT:
            document.body.appendChild(cmd[1]);
            break;"""
        // Falls back to the body if the stage div is absent, so the patch also works on a page
        // without the shell.
        val newAppendRoot = """case DISPLAY_OP_APPEND_ROOT:
    var stage = document.getElementById('pulsar-stage') || document.body;
    stage.appendChild(cmd[1]);
    break;"""
        patched = patched.replace(originalAppendRoot, newAppendRoot)

        // Patch 6: Inject update hook to fire when a surface becomes visible
        val originalSurfaceUpdate = """div.style["visibility"] = "visible";
            break;"""
        val newSurfaceUpdate = """div.style["visibility"] = "visible";
            if (window.onPulsarSurfaceUpdated) window.onPulsarSurfaceUpdated();
            break;"""
        // Every time a surface becomes visible, the appended adapter refits the stage. It takes
        // the rightmost and bottom edges over all surfaces, using 800x600 if there are none, and
        // scales to viewport width clamped to 0.35–1.25. For example, a 1080-px view and 800-px
        // width give 1.35, clamped to 1.25. That renders 1000 px wide, centred with offsetX 40. It
        // then calls onAppLoaded, so the first visible surface reveals the view.
        patched = patched.replace(originalSurfaceUpdate, newSurfaceUpdate)

        // Append Pulsar Mobile Adapter & Scale Logic
        patched += """

// --- Pulsar Clean Layout & Input Adapter ---
window.pulsarPanModeActive = false;
window.broadwayScale = 1.0;
window.broadwayOffsetX = 0;
window.broadwayOffsetY = 0;

window.setPulsarPanMode = function(active) {
    window.pulsarPanModeActive = !!active;
};

window.triggerBroadwayKeyboard = function() {
    if (typeof fakeInput !== 'undefined' && fakeInput) {
        fakeInput.focus();
    }
};

window.sendTextToBroadway = function(text) {
    if (!text || typeof sendInput !== 'function') return;
    for (var i = 0; i < text.length; i++) {
        var ch = text.charCodeAt(i);
        var sym = ch;
        if (ch === 10 || ch === 13) {
            sym = 65293; // Return / Enter
        } else if (ch >= 32 && ch <= 126) {
            sym = ch;
        } else {
            sym = text.codePointAt(i);
            if (sym > 0xffff) i++; // the low surrogate belongs to this character
            if (sym > 0xff) {
                sym = sym | 0x01000000;
            }
        }
        sendInput(BROADWAY_EVENT_KEY_PRESS, [sym, 0]);
        sendInput(BROADWAY_EVENT_KEY_RELEASE, [sym, 0]);
    }
};

window.sendBackspaceToBroadway = function() {
    if (typeof sendInput === 'function') {
        sendInput(BROADWAY_EVENT_KEY_PRESS, [65288, 0]);
        sendInput(BROADWAY_EVENT_KEY_RELEASE, [65288, 0]);
    }
};

window.onPulsarSurfaceUpdated = function() {
    var vw = window.innerWidth || document.documentElement.clientWidth;
    var vh = window.innerHeight || document.documentElement.clientHeight;
    var stage = document.getElementById('pulsar-stage');
    if (!vw || !stage || typeof surfaces === 'undefined' || !surfaces) return;

    var maxW = 0;
    var maxH = 0;
    for (var id in surfaces) {
        var s = surfaces[id];
        if (s && s.div) {
            var right = (s.x || 0) + (s.width || s.div.offsetWidth || 0);
            var bottom = (s.y || 0) + (s.height || s.div.offsetHeight || 0);
            if (right > maxW) maxW = right;
            if (bottom > maxH) maxH = bottom;
        }
    }

    if (maxW <= 0) maxW = 800;
    if (maxH <= 0) maxH = 600;

    // Scale the entire stage preserving GTK relative positions so windows NEVER overlap!
    var scale = 1.0;
    if (maxW > 0) {
        scale = vw / maxW;
        scale = Math.min(1.25, Math.max(0.35, scale));
    }
    window.broadwayScale = scale;

    var renderedW = Math.round(maxW * scale);
    var offsetX = Math.max(0, Math.round((vw - renderedW) / 2));
    window.broadwayOffsetX = offsetX;
    window.broadwayOffsetY = 0;

    stage.style.left = offsetX + 'px';
    stage.style.top = '0px';
    stage.style.transform = 'scale(' + scale + ')';
    stage.style.width = maxW + 'px';
    stage.style.height = maxH + 'px';

    document.body.style.width = Math.max(vw, renderedW + offsetX) + 'px';
    document.body.style.minHeight = Math.max(vh, Math.round(maxH * scale)) + 'px';

    if (window.BroadwayBridge && typeof window.BroadwayBridge.onAppLoaded === 'function') {
        window.BroadwayBridge.onAppLoaded();
    }
};

window.addEventListener('resize', window.onPulsarSurfaceUpdated);"""
        // Store cache safely in memory and return patched string
        cachedBroadwayJs = patched
        // The appended adapter also defines sendTextToBroadway, which turns newlines into Return
        // and sends each character as a press and release. Characters outside 0x00–0xff get
        // 0x01000000 ORed in, so "€" (0x20AC) becomes 0x010020AC, and surrogate pairs are read as
        // one code point.
        return patched
    }

    /**
     * The close button and the hardware back button both end in closeAndExit.
     */
    private fun setupControls() {
        binding.btnCloseBroadway.setOnClickListener {
            closeAndExit()
        }
        
        binding.btnToggleMode.setOnClickListener {
            toggleInteractionMode()
        }
        
        binding.btnToggleZoom.setOnClickListener {
            cycleZoom()
        }
        
        binding.btnToggleKeyboard.setOnClickListener {
            toggleNativeInputBar()
        }
        
        binding.btnCloseInputBar.setOnClickListener {
            hideNativeInputBar()
        }
        
        binding.btnSendText.setOnClickListener {
            commitNativeInput()
        }
        
        // Handles both IME actions and a hardware Enter key-down; returning true consumes the
        // event so the field does not insert a newline.
        binding.etNativeInput.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                commitNativeInput()
                true
            } else {
                false
            }
        }
    }

    /**
     * Focus is requested first, because the input method attaches to the focused view before
     * showSoftInput.
     */
    private fun showNativeInputBar() {
        binding.nativeInputBar.visibility = View.VISIBLE
        binding.etNativeInput.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(binding.etNativeInput, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Hides the keyboard while the field still has a window token, then returns focus to the
     * WebView so key events reach the page.
     */
    private fun hideNativeInputBar() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.etNativeInput.windowToken, 0)
        binding.nativeInputBar.visibility = View.GONE
        binding.broadwayWebView.requestFocus()
    }

    private fun toggleNativeInputBar() {
        if (binding.nativeInputBar.visibility == View.VISIBLE) {
            hideNativeInputBar()
        } else {
            showNativeInputBar()
        }
    }

    private fun commitNativeInput() {
        // Empty input sends nothing and leaves the field as is; otherwise the field is cleared
        // only after the script is queued.
        val textToType = binding.etNativeInput.text?.toString() ?: ""
        if (textToType.isNotEmpty()) {
            // quote yields a double-quoted literal that JS also accepts. For example, the text He
            // said "hi" becomes "He said \"hi\"", so quotes and backslashes cannot break the
            // script.
            val quotedJson = JSONObject.quote(textToType)
            binding.broadwayWebView.evaluateJavascript("if (window.sendTextToBroadway) window.sendTextToBroadway($quotedJson);", null)
            binding.etNativeInput.text?.clear()
        }
    }

    private fun toggleInteractionMode() {
        isPanMode = !isPanMode
        if (isPanMode) {
            binding.btnToggleMode.setImageResource(R.drawable.ic_pan_hand)
            // The page flag is read by the patched touch handlers on each event, so the change
            // applies to the next touch.
            binding.broadwayWebView.evaluateJavascript("window.setPulsarPanMode(true);", null)
            Toast.makeText(this, getString(R.string.mode_pan_toast), Toast.LENGTH_SHORT).show()
        } else {
            binding.btnToggleMode.setImageResource(R.drawable.ic_touch_pointer)
            binding.broadwayWebView.evaluateJavascript("window.setPulsarPanMode(false);", null)
            Toast.makeText(this, getString(R.string.mode_touch_toast), Toast.LENGTH_SHORT).show()
        }
    }

    private fun cycleZoom() {
        // Steps run 0, 1, 2, 0. The first press goes to step 1, because zoomStep starts at 0. Step
        // 0 undoes both zoom-ins and reruns the fit-to-width layout.
        zoomStep = (zoomStep + 1) % 3
        when (zoomStep) {
            0 -> {
                binding.broadwayWebView.zoomOut()
                binding.broadwayWebView.zoomOut()
                // Refitting recomputes the stage scale and body size for the current viewport
                // after the two zoom-outs.
                binding.broadwayWebView.evaluateJavascript("if (window.onPulsarSurfaceUpdated) window.onPulsarSurfaceUpdated();", null)
                Toast.makeText(this, getString(R.string.zoom_fit_toast), Toast.LENGTH_SHORT).show()
            }
            1 -> {
                binding.broadwayWebView.zoomIn()
                Toast.makeText(this, getString(R.string.zoom_in_toast), Toast.LENGTH_SHORT).show()
            }
            2 -> {
                binding.broadwayWebView.zoomIn()
                Toast.makeText(this, getString(R.string.zoom_detail_toast), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Both exit paths come here. finish() runs inside the coroutine after closeApp() returns, so
     * the activity stays up until that call completes.
     */
    private fun closeAndExit() {
        Toast.makeText(this, getString(R.string.closing_app, appName), Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            PulsarApiClient.closeApp()
            finish()
        }
    }

    /**
     * Loads a blank page before destroying so the page's script stops. Exceptions are ignored so
     * that super.onDestroy always runs.
     */
    override fun onDestroy() {
        try {
            binding.broadwayWebView.loadUrl("about:blank")
            binding.broadwayWebView.clearCache(true)
            binding.broadwayWebView.destroy()
        } catch (e: Exception) {}
        super.onDestroy()
    }

    /**
     * WebView calls these methods on its own background thread, not the UI thread. Each one either
     * goes through revealAppView or uses runOnUiThread before touching views.
     */
    inner class BroadwayJsBridge {
        @JavascriptInterface
        fun onAppLoaded() {
            revealAppView()
        }

        @JavascriptInterface
        fun onConnectionState(connected: Boolean) {
            // A drop brings back the overlay at full opacity, because the earlier fade left its
            // alpha at 0. Clearing appLoaded lets the next connect or surface update fade it out
            // again.
            runOnUiThread {
                if (connected) {
                    revealAppView()
                } else {
                    // Connection drop detected inside Socket! Bring up the Loading layout gracefully
                    binding.loadingAppTitle.text = getString(R.string.connecting_broadway)
                    binding.loadingLayout.visibility = View.VISIBLE
                    binding.loadingLayout.alpha = 1f
                    appLoaded = false
                }
            }
        }

        @JavascriptInterface
        fun onKeyboardStatus(show: Boolean) {
            // Only a show request acts; the bar stays open until the user closes it or toggles it.
            runOnUiThread {
                if (show) {
                    showNativeInputBar()
                }
            }
        }
    }

    /**
     * Intent extra keys read in onCreate; a missing name falls back to the app name and a missing
     * URL to the configured port.
     */
    companion object {
        const val EXTRA_APP_NAME = "extra_app_name"
        const val EXTRA_BROADWAY_URL = "extra_broadway_url"
    }
}
