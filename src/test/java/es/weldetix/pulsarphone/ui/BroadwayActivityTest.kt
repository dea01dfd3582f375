/*
 * Drives BroadwayActivity against the rule's server. It covers closing the remote app, serving the
 * local stage page and a patched broadway.js through the WebView client, pan and zoom and native
 * text input passed into page JavaScript, and a loading screen that follows the JS bridge's
 * connection state. Every test starts from open(), which points the activity at the server's
 * Broadway port and gives it an app name. Assertions read what the activity sent into the WebView
 * through Robolectric's shadow, which keeps only the last evaluated script.
 */
package es.weldetix.pulsarphone.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import es.weldetix.pulsarphone.PcServerRule
import es.weldetix.pulsarphone.PulsarPhoneApp
import es.weldetix.pulsarphone.R
import es.weldetix.pulsarphone.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BroadwayActivityTest {
    @get:Rule val pc = PcServerRule()

    /**
     * Builds the launch intent on the application context and runs the full create, start and
     * resume lifecycle with setup(), so the views and the WebView client exist when this returns.
     */
    private fun open(): BroadwayActivity {
        val intent = Intent(PulsarPhoneApp.instance, BroadwayActivity::class.java)
            .putExtra(BroadwayActivity.EXTRA_BROADWAY_URL, "http://127.0.0.1:${pc.server.broadwayPort}/")
            .putExtra(BroadwayActivity.EXTRA_APP_NAME, "Calculadora")
        return Robolectric.buildActivity(BroadwayActivity::class.java, intent).setup().get()
    }

    @Test
    fun closeEndsTheAppOnThePc() {
        val a = open()
        a.findViewById<View>(R.id.btnCloseBroadway).performClick()
        // Right after the click the activity is still open; the wait below expects both one close
        // counted by the server and the activity finishing.
        assertFalse(a.isFinishing)
        waitUntil { pc.server.closedApps.get() == 1 && a.isFinishing }
    }

    @Test
    fun servesItsStagePageAndThePatchedBroadwayJs() {
        val client = shadowOf(open().findViewById<WebView>(R.id.broadwayWebView)).webViewClient
        // Calls shouldInterceptRequest directly with a minimal GET request and reads the body as
        // text; the !! requires the client itself to answer each tested path rather than return
        // null.
        fun load(path: String) = client.shouldInterceptRequest(null, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("http://127.0.0.1:${pc.server.broadwayPort}$path")
            // Only the root path is flagged as a main-frame load, matching how the page itself
            // would be requested.
            override fun isForMainFrame() = path == "/"
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })!!.data.reader().readText()
        assertTrue(load("/").contains("<title>Pulsar Broadway Mobile</title>"))
        val js = load("/broadway.js")
        assertTrue(js.startsWith("// Stand-in display client"))
        // Checks two insertions in the served script: a call to the BroadwayBridge connection
        // callback right after the input socket is assigned, and a global pan-mode toggle.
        assertTrue(js.contains("inputSocket = ws;\nif (window.BroadwayBridge && window.BroadwayBridge.onConnectionState)"))
        assertTrue(js.contains("window.setPulsarPanMode = function(active)"))
    }

    @Test
    fun panZoomAndNativeTextInput() {
        val a = open()
        val web = a.findViewById<WebView>(R.id.broadwayWebView)
        val mode = a.findViewById<View>(R.id.btnToggleMode)
        mode.performClick()
        assertEquals("window.setPulsarPanMode(true);", shadowOf(web).lastEvaluatedJavascript)
        assertEquals("Modo desplazamiento", ShadowToast.getTextOfLatestToast())
        mode.performClick()
        assertEquals("window.setPulsarPanMode(false);", shadowOf(web).lastEvaluatedJavascript)
        val zoom = a.findViewById<View>(R.id.btnToggleZoom)
        // Three clicks cycle the zoom setting to the fit-to-screen mode named in the toast, and
        // the last script ends with the surface-updated callback.
        repeat(3) { zoom.performClick() }
        assertEquals("Zoom: ajustar a la pantalla", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(web).lastEvaluatedJavascript.endsWith("window.onPulsarSurfaceUpdated();"))

        a.findViewById<View>(R.id.btnToggleKeyboard).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.nativeInputBar).visibility)
        val input = a.findViewById<EditText>(R.id.etNativeInput)
        input.setText("hola \"PC\"")
        a.findViewById<View>(R.id.btnSendText).performClick()
        // The typed quotes come out escaped inside a JavaScript string literal, so they stay part
        // of the argument instead of ending it.
        assertEquals("if (window.sendTextToBroadway) window.sendTextToBroadway(\"hola \\\"PC\\\"\");",
            shadowOf(web).lastEvaluatedJavascript)
        assertEquals("", input.text.toString())
    }

    @Test
    fun aReconnectHidesTheLoadingScreenThatTheDropShowed() {
        val a = open()
        val loading = a.findViewById<View>(R.id.loadingLayout)
        val bridge = shadowOf(a.findViewById<WebView>(R.id.broadwayWebView))
            .getJavascriptInterface("BroadwayBridge") as BroadwayActivity.BroadwayJsBridge
        // The bridge object is called directly, as the page script would call it.
        bridge.onConnectionState(true)
        // Hiding the loading screen is delayed, so the looper is advanced 300 ms before the check;
        // showing it on a drop takes effect at once, as the check after onConnectionState(false)
        // passes without idling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(View.GONE, loading.visibility)
        bridge.onConnectionState(false)
        assertEquals(View.VISIBLE, loading.visibility)
        bridge.onConnectionState(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(View.GONE, loading.visibility)
    }
}
