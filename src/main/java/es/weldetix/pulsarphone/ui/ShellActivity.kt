/*
 * Shows a remote PC terminal page in a WebView and adds an on-screen keyboard bar with latched
 * Ctrl/Alt/Win modifiers, shortcut keys, function keys and font-size controls. loadTerminal asks
 * PulsarApiClient for a session port and loads that port on the configured PC IP; when each page
 * finishes, a short delay later the saved font size is applied and a helper script is injected
 * into the page. Modifier state lives in three Kotlin booleans mirrored into window._pulsar*Active
 * flags in the page, and only one of them is on at a time. The injected script consumes a latch on
 * the next keystroke and calls back through the PulsarNative bridge so the buttons are reset. All
 * button input goes through sendInputToTerminal, which hands bytes to the page's window.term
 * object.
 */
package es.weldetix.pulsarphone.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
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
import es.weldetix.pulsarphone.databinding.ActivityShellBinding
import es.weldetix.pulsarphone.net.PulsarApiClient
import kotlinx.coroutines.launch

class ShellActivity : AppCompatActivity() {

    private lateinit var binding: ActivityShellBinding

    /**
     * Set only when a session request succeeds in loadTerminal; stays null until then and keeps
     * the last URL after a failed reload.
     */
    private var terminalUrl: String? = null
    /**
     * Value passed straight into term.options.fontSize; +/- steps clamp it to 12..38, while the
     * dialog offers fixed sizes from 14 to 32.
     */
    private var currentFontSize = 20
    /**
     * Each latch setter clears the other two when it turns its own flag on, so at most one of
     * these three is true at any moment.
     */
    private var isCtrlLatched = false
    private var isAltLatched = false
    private var isWinLatched = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityShellBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Load saved font size
        val prefs = getSharedPreferences("pulsar_terminal_prefs", Context.MODE_PRIVATE)
        // Same preferences file and key that setFontSize writes; the stored value is used as-is
        // and is not re-clamped here.
        currentFontSize = prefs.getInt("font_size", 20)

        val config = PulsarPhoneApp.instance.config
        binding.toolbarShell.subtitle = "${config.pcAlias} (${config.pcIp})"

        binding.toolbarShell.setNavigationOnClickListener {
            finish()
        }

        // Menu actions: step the font by 2 either way, pick a size from a list, or request a new
        // session and reload the page.
        binding.toolbarShell.inflateMenu(R.menu.menu_shell)
        binding.toolbarShell.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_font_increase -> {
                    changeFontSize(2)
                    true
                }
                R.id.action_font_decrease -> {
                    changeFontSize(-2)
                    true
                }
                R.id.action_font_size -> {
                    showFontSizeDialog()
                    true
                }
                R.id.action_reload -> {
                    loadTerminal()
                    true
                }
                else -> false
            }
        }

        // The WebView client and bridge are installed before loadTerminal, so
        // onPageStarted/onPageFinished and the PulsarNative interface already exist for the first
        // page load.
        setupWebView()
        setupAccessoryKeys()
        loadTerminal()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        binding.webViewTerminal.apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                useWideViewPort = true
                loadWithOverviewMode = true
                // Every load fetches the terminal page fresh from the PC instead of reusing a
                // cached copy.
                cacheMode = WebSettings.LOAD_NO_CACHE
                allowFileAccess = true
                allowContentAccess = true
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            }

            isFocusable = true
            isFocusableInTouchMode = true
            // The WebView must hold focus for its OnKeyListener in setupAccessoryKeys to receive
            // key events.
            requestFocus()

            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                    binding.pbTerminalLoading.visibility = View.VISIBLE
                    binding.tvTerminalError.visibility = View.GONE
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    binding.pbTerminalLoading.visibility = View.GONE
                    // Focus is taken back after the load so typed keys go to the terminal page
                    // rather than another view.
                    binding.webViewTerminal.requestFocus()
                    // Apply font size and inject interceptor script
                    view?.postDelayed({
                        applyFontSizeToWebView()
                        injectTerminalHelperScript()
                    }, 300)
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    // Only a failed main document replaces the view with the error text; failures
                    // of images, scripts or other subresources are ignored here.
                    if (request?.isForMainFrame == true) {
                        binding.pbTerminalLoading.visibility = View.GONE
                        binding.tvTerminalError.visibility = View.VISIBLE
                        binding.tvTerminalError.text = "Error loading terminal: ${error?.description}\n\nEnsure ttyd is running on PC."
                    }
                }
            }

            // The name "PulsarNative" must match the window.PulsarNative checks inside the
            // injected script, or modifier buttons stay lit after the page consumes a latch.
            addJavascriptInterface(WebAppInterface(), "PulsarNative")
            webChromeClient = WebChromeClient()
        }
    }

    inner class WebAppInterface {
        @JavascriptInterface
        fun resetModifiers() {
            runOnUiThread {
                // Clearing through the setters repaints all three buttons and also pushes false
                // back into each page-side flag.
                setCtrlLatch(false)
                setAltLatch(false)
                setWinLatch(false)
            }
        }
    }

    private fun injectTerminalHelperScript() {
        // Kotlin interpolates the current latch booleans as true/false literals. hookTerminal
        // retries every 100 ms until term._core.coreService exists, then wraps triggerDataEvent
        // once per page (_pulsarHooked). An active latch is cleared before the data is handled.
        // Ctrl turns arrow sequences into the modifier-5 form (ESC[A becomes ESC[1;5A) and maps
        // the first character through its upper-case code minus 64 when that code is 64..95, e.g.
        // 'c' becomes 'C' (67) and then byte 3. Alt turns arrows into the modifier-3 form and
        // ESC-prefixes other data, and Win ESC-prefixes all data. A capturing beforeinput listener
        // sends typed text through term.input while any latch is set.
        val script = """
            (function() {
                window._pulsarCtrlActive = $isCtrlLatched;
                window._pulsarAltActive = $isAltLatched;
                window._pulsarWinActive = $isWinLatched;

                window._pulsarSetCtrlActive = function(val) { window._pulsarCtrlActive = !!val; };
                window._pulsarSetAltActive = function(val) { window._pulsarAltActive = !!val; };
                window._pulsarSetWinActive = function(val) { window._pulsarWinActive = !!val; };

                function hookTerminal() {
                    if (!window.term || !window.term._core || !window.term._core.coreService) {
                        setTimeout(hookTerminal, 100);
                        return;
                    }
                    if (window._pulsarHooked) return;
                    window._pulsarHooked = true;

                    var cs = window.term._core.coreService;
                    var origTrigger = cs.triggerDataEvent.bind(cs);

                    cs.triggerDataEvent = function(data, wasUserInput) {
                        if (window._pulsarCtrlActive) {
                            window._pulsarCtrlActive = false;
                            if (window.PulsarNative && typeof window.PulsarNative.resetModifiers === 'function') {
                                window.PulsarNative.resetModifiers();
                            }
                            if (typeof data === 'string' && data.length > 0) {
                                if (data === '\u001b[A') return origTrigger('\u001b[1;5A', wasUserInput);
                                if (data === '\u001b[B') return origTrigger('\u001b[1;5B', wasUserInput);
                                if (data === '\u001b[C') return origTrigger('\u001b[1;5C', wasUserInput);
                                if (data === '\u001b[D') return origTrigger('\u001b[1;5D', wasUserInput);

                                var ch = data.charAt(0);
                                var code = ch.toUpperCase().charCodeAt(0);
                                if (code >= 64 && code <= 95) {
                                    var ctrlChar = String.fromCharCode(code - 64);
                                    return origTrigger(ctrlChar + data.slice(1), wasUserInput);
                                } else if (code >= 97 && code <= 122) {
                                    var ctrlChar = String.fromCharCode(code - 96);
                                    return origTrigger(ctrlChar + data.slice(1), wasUserInput);
                                }
                            }
                        } else if (window._pulsarAltActive) {
                            window._pulsarAltActive = false;
                            if (window.PulsarNative && typeof window.PulsarNative.resetModifiers === 'function') {
                                window.PulsarNative.resetModifiers();
                            }
                            if (typeof data === 'string' && data.length > 0) {
                                if (data === '\u001b[A') return origTrigger('\u001b[1;3A', wasUserInput);
                                if (data === '\u001b[B') return origTrigger('\u001b[1;3B', wasUserInput);
                                if (data === '\u001b[C') return origTrigger('\u001b[1;3C', wasUserInput);
                                if (data === '\u001b[D') return origTrigger('\u001b[1;3D', wasUserInput);
                                return origTrigger('\u001b' + data, wasUserInput);
                            }
                        } else if (window._pulsarWinActive) {
                            window._pulsarWinActive = false;
                            if (window.PulsarNative && typeof window.PulsarNative.resetModifiers === 'function') {
                                window.PulsarNative.resetModifiers();
                            }
                            if (typeof data === 'string' && data.length > 0) {
                                return origTrigger('\u001b' + data, wasUserInput);
                            }
                        }
                        return origTrigger(data, wasUserInput);
                    };

                    var ta = document.querySelector('.xterm-helper-textarea');
                    if (ta) {
                        ta.addEventListener('beforeinput', function(e) {
                            if ((window._pulsarCtrlActive || window._pulsarAltActive || window._pulsarWinActive) && e.data) {
                                e.preventDefault();
                                var d = e.data;
                                if (window.term && typeof window.term.input === 'function') {
                                    window.term.input(d);
                                }
                            }
                        }, true);
                    }
                }

                hookTerminal();
            })();
        """.trimIndent()
        // The null callback means the script's result is discarded, and a script error does not
        // reach Kotlin.
        binding.webViewTerminal.evaluateJavascript(script, null)
    }

    /**
     * The Kotlin flag is set before the others are cleared; clearing calls the other setters with
     * false, which never reach back into this one, so there is no recursion loop. The toast
     * appears only on activation.
     */
    private fun setCtrlLatch(active: Boolean) {
        isCtrlLatched = active
        val btn = binding.btnModCtrl
        if (active) {
            if (isAltLatched) setAltLatch(false)
            if (isWinLatched) setWinLatch(false)
            btn.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#1F6FEB"))
            btn.setTextColor(Color.WHITE)
            // Add a glowing border
            btn.strokeColor = android.content.res.ColorStateList.valueOf(Color.parseColor("#58A6FF"))
            btn.strokeWidth = 3
            Toast.makeText(this, getString(R.string.modifier_ctrl_active), Toast.LENGTH_SHORT).show()
        } else {
            btn.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#21262D"))
            btn.setTextColor(Color.parseColor("#C9D1D9"))
            btn.strokeColor = android.content.res.ColorStateList.valueOf(Color.TRANSPARENT)
            btn.strokeWidth = 0
        }
        // Sync with JS
        binding.webViewTerminal.evaluateJavascript(
            "if (typeof window._pulsarSetCtrlActive === 'function') window._pulsarSetCtrlActive($active);",
            null
        )
    }

    /**
     * Mirrors setCtrlLatch for Alt with its own colours and toast: activation clears Ctrl and Win,
     * and every call syncs window._pulsarAltActive.
     */
    private fun setAltLatch(active: Boolean) {
        isAltLatched = active
        val btn = binding.btnModAlt
        if (active) {
            if (isCtrlLatched) setCtrlLatch(false)
            if (isWinLatched) setWinLatch(false)
            btn.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#A371F7"))
            btn.setTextColor(Color.WHITE)
            // Add a glowing border
            btn.strokeColor = android.content.res.ColorStateList.valueOf(Color.parseColor("#BC8CFF"))
            btn.strokeWidth = 3
            Toast.makeText(this, getString(R.string.modifier_alt_active), Toast.LENGTH_SHORT).show()
        } else {
            btn.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#21262D"))
            btn.setTextColor(Color.parseColor("#C9D1D9"))
            btn.strokeColor = android.content.res.ColorStateList.valueOf(Color.TRANSPARENT)
            btn.strokeWidth = 0
        }
        // Sync with JS
        binding.webViewTerminal.evaluateJavascript(
            "if (typeof window._pulsarSetAltActive === 'function') window._pulsarSetAltActive($active);",
            null
        )
    }

    /**
     * Mirrors setCtrlLatch for Win: activation clears Ctrl and Alt, and every call syncs
     * window._pulsarWinActive in the page.
     */
    private fun setWinLatch(active: Boolean) {
        isWinLatched = active
        val btn = binding.btnModWin
        if (active) {
            if (isCtrlLatched) setCtrlLatch(false)
            if (isAltLatched) setAltLatch(false)
            btn.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#238636"))
            btn.setTextColor(Color.WHITE)
            // Add a glowing border
            btn.strokeColor = android.content.res.ColorStateList.valueOf(Color.parseColor("#3FB950"))
            btn.strokeWidth = 3
            Toast.makeText(this, getString(R.string.modifier_win_active), Toast.LENGTH_SHORT).show()
        } else {
            btn.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#21262D"))
            btn.setTextColor(Color.parseColor("#C9D1D9"))
            btn.strokeColor = android.content.res.ColorStateList.valueOf(Color.TRANSPARENT)
            btn.strokeWidth = 0
        }
        // Sync with JS
        binding.webViewTerminal.evaluateJavascript(
            "if (typeof window._pulsarSetWinActive === 'function') window._pulsarSetWinActive($active);",
            null
        )
    }

    private fun setupAccessoryKeys() {
        val wv = binding.webViewTerminal

        // Initialize states
        setCtrlLatch(false)
        setAltLatch(false)
        setWinLatch(false)

        // Toggle modifiers panel
        binding.btnToggleModifiers.setOnClickListener {
            // The label and colours describe the new state: if the bar was visible it is hidden,
            // the arrow becomes ▾ and the button goes back to the dark tint.
            val isVisible = binding.scrollModifiersBar.visibility == View.VISIBLE
            binding.scrollModifiersBar.visibility = if (isVisible) View.GONE else View.VISIBLE
            binding.btnToggleModifiers.text = if (isVisible) "MOD ▾" else "MOD ▴"
            val colorHex = if (isVisible) "#21262D" else "#30363D"
            binding.btnToggleModifiers.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor(colorHex))
            binding.btnToggleModifiers.setTextColor(if (isVisible) Color.parseColor("#C9D1D9") else Color.WHITE)
        }

        // Latch modifiers
        binding.btnModCtrl.setOnClickListener {
            // A tap toggles the latch; a long press opens the preset dialog instead. Win has only
            // the tap toggle.
            setCtrlLatch(!isCtrlLatched)
        }
        binding.btnModCtrl.setOnLongClickListener {
            showCtrlCombinationsDialog()
            true
        }

        binding.btnModAlt.setOnClickListener {
            setAltLatch(!isAltLatched)
        }
        binding.btnModAlt.setOnLongClickListener {
            showAltCombinationsDialog()
            true
        }

        binding.btnModWin.setOnClickListener {
            setWinLatch(!isWinLatched)
        }

        binding.btnModFn.setOnClickListener {
            showFunctionKeysDialog()
        }

        // Single-click combo shortcuts
        binding.btnModCtrlZ.setOnClickListener {
            // These send the raw control bytes directly and do not need the Ctrl latch.
            sendInputToTerminal("\u001A") // Ctrl+Z
        }
        binding.btnModCtrlD.setOnClickListener {
            sendInputToTerminal("\u0004") // Ctrl+D
        }
        binding.btnModCtrlL.setOnClickListener {
            sendInputToTerminal("\u000C") // Ctrl+L
        }
        binding.btnModCtrlA.setOnClickListener {
            sendInputToTerminal("\u0001") // Ctrl+A
        }
        binding.btnModCtrlE.setOnClickListener {
            sendInputToTerminal("\u0005") // Ctrl+E
        }

        binding.btnModPipe.setOnClickListener { sendInputToTerminal("|") }
        binding.btnModTilde.setOnClickListener { sendInputToTerminal("~") }
        binding.btnModSlash.setOnClickListener { sendInputToTerminal("/") }
        binding.btnModBackslash.setOnClickListener { sendInputToTerminal("\\") }

        // Home/End use the CSI H/F forms, and PgUp/PgDn the CSI 5~/6~ forms.
        binding.btnModHome.setOnClickListener { sendInputToTerminal("\u001b[H") }
        binding.btnModEnd.setOnClickListener { sendInputToTerminal("\u001b[F") }
        binding.btnModPgUp.setOnClickListener { sendInputToTerminal("\u001b[5~") }
        binding.btnModPgDn.setOnClickListener { sendInputToTerminal("\u001b[6~") }

        // Common accessory keys
        binding.btnKeyEsc.setOnClickListener {
            sendInputToTerminal("\u001b")
        }
        binding.btnKeyTab.setOnClickListener {
            sendInputToTerminal("\t")
        }
        binding.btnKeyCtrlC.setOnClickListener {
            sendInputToTerminal("\u0003")
        }
        // Arrow order in the final letters: A up, B down, C right, D left. When these reach the
        // wrapped triggerDataEvent with a latch on, they are rewritten into the ESC[1;5A or
        // ESC[1;3A style.
        binding.btnKeyUp.setOnClickListener {
            sendInputToTerminal("\u001b[A")
        }
        binding.btnKeyDown.setOnClickListener {
            sendInputToTerminal("\u001b[B")
        }
        binding.btnKeyLeft.setOnClickListener {
            sendInputToTerminal("\u001b[D")
        }
        binding.btnKeyRight.setOnClickListener {
            sendInputToTerminal("\u001b[C")
        }

        binding.btnToggleKeyboard.setOnClickListener {
            // Focus is requested first so the soft keyboard that toggleSoftInput shows attaches to
            // the terminal WebView.
            wv.requestFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        }

        // Intercept standard keyboard keys when latched
        wv.setOnKeyListener { _, _, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (isCtrlLatched) {
                    val c = event.unicodeChar
                    if (c in 'a'.code..'z'.code || c in 'A'.code..'Z'.code) {
                        // The letter maps to its control byte, e.g. 'r' becomes 'R' (82), and 82 -
                        // 65 + 1 = 18.
                        val ctrlChar = (Character.toUpperCase(c.toChar()).code - 'A'.code + 1).toChar()
                        sendInputToTerminal(ctrlChar.toString())
                        // setCtrlLatch(false) runs its flag-clearing script directly, while
                        // sendInputToTerminal defers its input script with post.
                        setCtrlLatch(false)
                        return@setOnKeyListener true
                    }
                }
                if (isAltLatched) {
                    // A key with no printable character has unicodeChar 0, which is not a letter
                    // or digit, so it is not taken here.
                    val c = event.unicodeChar.toChar()
                    if (c.isLetterOrDigit()) {
                        // Alt/Meta convention: ESC followed by the character, e.g. 'b' is sent as
                        // ESC b.
                        sendInputToTerminal("\u001b$c")
                        setAltLatch(false)
                        return@setOnKeyListener true
                    }
                }
                if (isWinLatched) {
                    val c = event.unicodeChar.toChar()
                    if (c.isLetterOrDigit()) {
                        sendInputToTerminal("\u001b$c")
                        setWinLatch(false)
                        return@setOnKeyListener true
                    }
                }
            }
            false
        }
    }

    private fun showFunctionKeysDialog() {
        // The index chosen in the dialog addresses both arrays, so fNames and fCodes must keep the
        // same length and order. F1-F4 use the SS3 form (ESC O P..S), and F5-F12 use CSI n~ with
        // 16 and 22 skipped.
        val fNames = Array(12) { "F${it + 1}" }
        val fCodes = arrayOf(
            "\u001bOP",   // F1
            "\u001bOQ",   // F2
            "\u001bOR",   // F3
            "\u001bOS",   // F4
            "\u001b[15~", // F5
            "\u001b[17~", // F6
            "\u001b[18~", // F7
            "\u001b[19~", // F8
            "\u001b[20~", // F9
            "\u001b[21~", // F10
            "\u001b[23~", // F11
            "\u001b[24~"  // F12
        )

        MaterialAlertDialogBuilder(this)
            .setTitle("Function Keys (Fn)")
            .setItems(fNames) { _, which ->
                sendInputToTerminal(fCodes[which])
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Each pair maps a label to the control byte it sends; the labels are copied into items so the
     * chosen index selects the matching byte.
     */
    private fun showCtrlCombinationsDialog() {
        val options = arrayOf(
            "^C (Interrupt / SIGINT)" to "\u0003",
            "^Z (Suspend / SIGTSTP)" to "\u001A",
            "^D (EOF / Exit)" to "\u0004",
            "^L (Clear screen)" to "\u000C",
            "^A (Start of line)" to "\u0001",
            "^E (End of line)" to "\u0005",
            "^K (Kill to end of line)" to "\u000B",
            "^U (Kill line backward)" to "\u0015",
            "^W (Kill word backward)" to "\u0017",
            "^R (Reverse history search)" to "\u0012",
            "^T (Transpose characters)" to "\u0014",
            "^X (Extra command prefix)" to "\u0018",
            "^\\ (Quit / SIGQUIT)" to "\u001C"
        )

        val items = Array(options.size) { options[it].first }

        MaterialAlertDialogBuilder(this)
            .setTitle("Control Combinations (CTRL+)")
            .setItems(items) { _, which ->
                sendInputToTerminal(options[which].second)
                // Runs even if Ctrl was not latched; it repaints the button inactive and writes
                // false into the page flag.
                setCtrlLatch(false)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Every entry is ESC followed by one character; Alt+Backspace sends ESC DEL (0x7f).
     */
    private fun showAltCombinationsDialog() {
        val options = arrayOf(
            "Alt+B (Backward word)" to "\u001bb",
            "Alt+F (Forward word)" to "\u001bf",
            "Alt+D (Kill word forward)" to "\u001bd",
            "Alt+Backspace (Kill word backward)" to "\u001b\u007f",
            "Alt+. (Previous argument)" to "\u001b.",
            "Alt+C (Capitalize word)" to "\u001bc",
            "Alt+U (Uppercase word)" to "\u001bu",
            "Alt+L (Lowercase word)" to "\u001bl"
        )

        val items = Array(options.size) { options[it].first }

        MaterialAlertDialogBuilder(this)
            .setTitle("Alt Combinations (ALT+)")
            .setItems(items) { _, which ->
                sendInputToTerminal(options[which].second)
                // Any latched Alt is cleared after a preset is sent, matching the Ctrl dialog.
                setAltLatch(false)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * JSONObject.quote turns the data into a double-quoted, escaped literal, so control bytes,
     * quotes and backslashes embed safely in the script text. In the page, term.input is tried
     * first, then coreService.triggerDataEvent(d, true), then term.paste. If window.term is
     * absent, the input is dropped without notice.
     */
    private fun sendInputToTerminal(data: String) {
        val wv = binding.webViewTerminal
        // Send JSON string to JS to safely input the bytes
        val script = """
            (function() {
                var d = ${org.json.JSONObject.quote(data)};
                if (window.term) {
                    if (typeof window.term.input === 'function') {
                        window.term.input(d);
                    } else if (window.term._core && window.term._core.coreService) {
                        window.term._core.coreService.triggerDataEvent(d, true);
                    } else if (typeof window.term.paste === 'function') {
                        window.term.paste(d);
                    }
                }
            })();
        """.trimIndent()
        // Posted to the WebView's message queue, so the script runs after the code already running
        // on the UI thread.
        wv.post {
            wv.evaluateJavascript(script, null)
        }
    }

    // ── Font Size Settings ────────────────────────────────────────────────────

    private fun changeFontSize(delta: Int) {
        // Clamped into 12..38, e.g. 38 + 2 = 40 stays 38 and 12 - 2 = 10 becomes 12.
        val newSize = (currentFontSize + delta).coerceIn(12, 38)
        setFontSize(newSize)
    }

    /**
     * Stores the size, pushes it into the live page and shows a toast; there is no clamping here,
     * so callers must pass a sensible size.
     */
    private fun setFontSize(size: Int) {
        currentFontSize = size
        val prefs = getSharedPreferences("pulsar_terminal_prefs", Context.MODE_PRIVATE)
        prefs.edit().putInt("font_size", currentFontSize).apply()
        applyFontSizeToWebView()
        Toast.makeText(this, getString(R.string.font_size_toast, currentFontSize), Toast.LENGTH_SHORT).show()
    }

    /**
     * Does nothing if window.term does not exist yet, which is why onPageFinished calls it again
     * after each load; fit() runs only when the page's terminal object exposes it.
     */
    private fun applyFontSizeToWebView() {
        val script = """
            (function() {
                if (window.term) {
                    window.term.options.fontSize = $currentFontSize;
                    if (typeof window.term.fit === 'function') {
                        window.term.fit();
                    }
                }
            })();
        """.trimIndent()
        binding.webViewTerminal.evaluateJavascript(script, null)
    }

    private fun showFontSizeDialog() {
        val sizes = arrayOf(14, 16, 18, 20, 22, 24, 28, 32)
        val labels = Array(sizes.size) { "${sizes[it]}px" }
        // A size missing from the list falls back to index 3 (20px). For example, 20 + 2 + 2 + 2 =
        // 26 gives indexOf -1, so 20px is shown as checked.
        val checkedIndex = sizes.indexOf(currentFontSize).takeIf { it >= 0 } ?: 3 // default 20px
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.font_size)
            .setSingleChoiceItems(labels, checkedIndex) { dialog, which ->
                setFontSize(sizes[which])
                // Picking an item applies the size at once and closes the dialog; there is no OK
                // step.
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * The spinner shows before the request and the old error text is hidden, so a reload from the
     * menu gives the same feedback as the first load.
     */
    private fun loadTerminal() {
        binding.pbTerminalLoading.visibility = View.VISIBLE
        binding.tvTerminalError.visibility = View.GONE
        val config = PulsarPhoneApp.instance.config

        // lifecycleScope cancels this coroutine when the activity is destroyed, so a slow session
        // request does not touch views afterwards.
        lifecycleScope.launch {
            val result = PulsarApiClient.startTerminalSession()
            if (result.isSuccess) {
                val port = result.getOrDefault(7681)
                terminalUrl = "http://${config.pcIp}:$port"
                binding.webViewTerminal.loadUrl(terminalUrl!!)
            } else {
                binding.pbTerminalLoading.visibility = View.GONE
                binding.tvTerminalError.visibility = View.VISIBLE
                // The failure's exception message is shown, or "Unknown error" if the result has
                // no message.
                binding.tvTerminalError.text = "Failed to connect to PC terminal service:\n${result.exceptionOrNull()?.message ?: "Unknown error"}"
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The WebView is destroyed after super.onDestroy to free its page and renderer along with
        // the activity.
        binding.webViewTerminal.destroy()
    }
}
