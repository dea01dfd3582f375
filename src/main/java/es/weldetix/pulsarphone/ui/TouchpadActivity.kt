/*
 * Turns a touch surface into a remote mouse and keyboard. Touch events become pointer moves,
 * scrolls and clicks, and buttons and a text field become key presses and typed text. Every
 * PulsarApiClient call is launched on Dispatchers.IO in lifecycleScope, so it is cancelled with
 * the activity. The touch listener carries its tracking fields from one event to the next, so
 * ACTION_DOWN must seed them before MOVE or UP reads them. Sensitivity is loaded from and saved to
 * private SharedPreferences, so it survives restarts.
 */
package es.weldetix.pulsarphone.ui

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import es.weldetix.pulsarphone.databinding.ActivityTouchpadBinding
import es.weldetix.pulsarphone.net.PulsarApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.abs

class TouchpadActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTouchpadBinding
    /**
     * Lazy, so the preferences are opened on first use in onCreate, once the activity's context is
     * ready.
     */
    private val prefs: SharedPreferences by lazy { getSharedPreferences("pulsar_touchpad_prefs", MODE_PRIVATE) }

    // Touch tracking
    private var lastX = 0f
    private var lastY = 0f
    private var startX = 0f
    private var startY = 0f
    private var startTime = 0L
    /**
     * Multiplier for finger deltas; the default matches the fallback read from preferences.
     */
    private var sensitivity = 1.5f
    /**
     * Set once the finger leaves an 8-pixel box around its start, or when a second finger lands;
     * it blocks the tap click on lift.
     */
    private var isDragging = false
    /**
     * Holds the count from the latest event; at POINTER_UP that count still includes the finger
     * being lifted.
     */
    private var pointerCount = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTouchpadBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }

        setupSensitivitySlider()
        setupTouchSurface()
        setupButtons()
        setupKeyboard()
    }

    private fun setupSensitivitySlider() {
        sensitivity = prefs.getFloat("touchpad_sensitivity", 1.5f)
        // Only the slider's value is clamped to 0.5–3.5; the sensitivity field and the label keep
        // the stored number.
        binding.sliderSensitivity.value = sensitivity.coerceIn(0.5f, 3.5f)
        binding.tvSensitivityValue.text = String.format(Locale.US, "%.1fx", sensitivity)

        // The fromUser check keeps the programmatic value set above from being written back to
        // preferences.
        binding.sliderSensitivity.addOnChangeListener { _, value, fromUser ->
            if (fromUser) {
                sensitivity = value
                binding.tvSensitivityValue.text = String.format(Locale.US, "%.1fx", value)
                prefs.edit().putFloat("touchpad_sensitivity", value).apply()
            }
        }
    }

    // ─── Touch Surface ────────────────────────────────────────────────
    @SuppressLint("ClickableViewAccessibility")
    private fun setupTouchSurface() {
        binding.touchSurface.setOnTouchListener { _, event ->
            pointerCount = event.pointerCount

            // actionMasked strips the pointer index bits, so POINTER_DOWN and POINTER_UP match
            // whichever finger changed.
            when (event.actionMasked) {

                MotionEvent.ACTION_DOWN -> {
                    lastX = event.x
                    lastY = event.y
                    startX = event.x
                    startY = event.y
                    startTime = System.currentTimeMillis()
                    isDragging = false
                }

                MotionEvent.ACTION_MOVE -> {
                    // With three or more fingers a move is ignored and the baselines stay
                    // unchanged.
                    when (event.pointerCount) {
                        1 -> {
                            // Single finger — move mouse
                            val dx = (event.x - lastX) * sensitivity
                            val dy = (event.y - lastY) * sensitivity
                            // Drag detection uses total displacement from the start point, while
                            // dx and dy are per event. For example, a 4-pixel step at 1.5x
                            // sensitivity gives a dx of 6.
                            if (abs(event.x - startX) > 8f || abs(event.y - startY) > 8f) {
                                isDragging = true
                            }
                            // Scaled deltas of 0.5 or less are dropped: a 0.3-pixel step at 1.5x
                            // gives 0.45, which is not sent. lastX still advances below, so such
                            // small motion is lost rather than summed.
                            if (abs(dx) > 0.5f || abs(dy) > 0.5f) {
                                lifecycleScope.launch(Dispatchers.IO) {
                                    PulsarApiClient.sendMouseMove(dx, dy)
                                }
                            }
                            lastX = event.x
                            lastY = event.y
                        }
                        2 -> {
                            // Two fingers — scroll
                            val midY = (event.getY(0) + event.getY(1)) / 2f
                            // Only the sign of dy reaches the server, as one scroll step per
                            // event. The midpoint must move more than about 3.3 pixels between
                            // events: a 10-pixel move downward gives 1.5, which sends 1.
                            // Horizontal movement is ignored.
                            val dy = (midY - lastY) * 0.15f
                            if (abs(dy) > 0.5f) {
                                lifecycleScope.launch(Dispatchers.IO) {
                                    PulsarApiClient.sendMouseScroll(if (dy > 0) 1f else -1f)
                                }
                            }
                            // The baseline advances even when no scroll is sent, so slow movement
                            // never scrolls.
                            lastY = midY
                        }
                    }
                }

                MotionEvent.ACTION_POINTER_DOWN -> {
                    // Seeds the scroll baseline from the two fingers' midpoint when a second finger
                    // lands, because lastY still holds the single-finger position. A gesture with
                    // two fingers is no tap, so the final lift sends no left click.
                    lastY = (event.getY(0) + event.getY(1)) / 2f
                    isDragging = true
                }

                MotionEvent.ACTION_UP -> {
                    // A tap needs under 300 ms and a summed x and y movement under 15 pixels. For
                    // example, 6 pixels right and 5 down in 200 ms totals 11, which sends a click.
                    val elapsed = System.currentTimeMillis() - startTime
                    val totalDelta = abs(event.x - startX) + abs(event.y - startY)
                    // Tap to click (short touch + minimal movement)
                    if (!isDragging && elapsed < 300 && totalDelta < 15f) {
                        lifecycleScope.launch(Dispatchers.IO) {
                            PulsarApiClient.sendMouseClick("left")
                        }
                    }
                    isDragging = false
                }

                MotionEvent.ACTION_POINTER_UP -> {
                    // Two-finger tap = right click
                    if (pointerCount == 2 && System.currentTimeMillis() - startTime < 350) {
                        lifecycleScope.launch(Dispatchers.IO) {
                            PulsarApiClient.sendMouseClick("right")
                        }
                    }
                    // The finger that stays down becomes pointer 0: its position is the new baseline.
                    val remaining = if (event.actionIndex == 0) 1 else 0
                    lastX = event.getX(remaining)
                    lastY = event.getY(remaining)
                }

                else -> return@setOnTouchListener false
            }
            // Returning true consumes the event, so the surface keeps receiving the rest of the
            // gesture.
            true
        }
    }

    // ─── Buttons ──────────────────────────────────────────────────────
    private fun setupButtons() {
        binding.btnLeftClick.setOnClickListener {
            lifecycleScope.launch(Dispatchers.IO) { PulsarApiClient.sendMouseClick("left") }
        }
        binding.btnRightClick.setOnClickListener {
            lifecycleScope.launch(Dispatchers.IO) { PulsarApiClient.sendMouseClick("right") }
        }
        binding.btnKeyEsc.setOnClickListener { sendKey("Escape") }
        binding.btnKeyTab.setOnClickListener { sendKey("Tab") }
        binding.btnKeySpace.setOnClickListener { sendKey("space") }
        binding.btnKeyEnter.setOnClickListener { sendKey("Return") }
        binding.btnKeyBackspace.setOnClickListener { sendKey("BackSpace") }
    }

    // ─── Keyboard ─────────────────────────────────────────────────────
    private fun setupKeyboard() {
        binding.btnSendText.setOnClickListener { sendTypedText() }
        // Returns true only for IME_ACTION_SEND; other editor actions keep their default handling.
        binding.etKeyboardInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendTypedText()
                true
            } else false
        }
    }

    private fun sendTypedText() {
        // A null text is treated as empty. Empty input sends nothing and leaves the field as it
        // is.
        val text = binding.etKeyboardInput.text?.toString() ?: ""
        if (text.isNotEmpty()) {
            lifecycleScope.launch(Dispatchers.IO) {
                PulsarApiClient.sendKeyboardText(text)
            }
            // The text was already captured in a local value, so clearing the field here cannot
            // change what the coroutine sends.
            binding.etKeyboardInput.setText("")
        }
    }

    /**
     * Fire-and-forget: the result of sendKeyboardKey is not checked.
     */
    private fun sendKey(key: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            PulsarApiClient.sendKeyboardKey(key)
        }
    }
}
