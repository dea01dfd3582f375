/*
 * Tests ShellActivity, which shows a terminal served by the PC in a WebView. It covers the page
 * URL on success, the error text when the PC refuses the token, Ctrl and Fn keys injected as
 * JavaScript, and the font-size menu with reload. The wrong-token cases pair with token otro, and
 * pc.pair() with no arguments brings back a pairing that works, as the final reload shows.
 */
package es.weldetix.pulsarphone.ui

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import es.weldetix.pulsarphone.PcServerRule
import es.weldetix.pulsarphone.R
import es.weldetix.pulsarphone.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShellActivityTest {
    @get:Rule val pc = PcServerRule()

    @Test
    fun loadsTheTerminalThePcStarted() {
        val a = Robolectric.buildActivity(ShellActivity::class.java).setup().get()
        val web = a.findViewById<WebView>(R.id.webViewTerminal)
        // The terminal URL is set only after the server reports its terminal port, so the test
        // polls the WebView's URL.
        waitUntil { web.url == "http://127.0.0.1:${pc.server.terminalPort}" }
    }

    @Test
    fun showsTheErrorWhenTheTerminalFails() {
        pc.pair(token = "otro")
        val a = Robolectric.buildActivity(ShellActivity::class.java).setup().get()
        val error = a.findViewById<TextView>(R.id.tvTerminalError)
        waitUntil { error.visibility == View.VISIBLE }
        // The error text doubles as the assertion message, so a failure prints the actual text; it
        // must end with the server's HTTP status line.
        assertTrue(error.text.toString(), error.text.endsWith("HTTP 401: Unauthorized"))
        assertTrue(a.findViewById<View>(R.id.pbTerminalLoading).visibility == View.GONE)
    }

    @Test
    fun ctrlAndFnKeysReachTheTerminal() {
        val a = Robolectric.buildActivity(ShellActivity::class.java).setup().get()
        val web = a.findViewById<WebView>(R.id.webViewTerminal)
        a.findViewById<View>(R.id.btnModCtrl).performClick()
        assertEquals("Ctrl activado", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(web).lastEvaluatedJavascript.endsWith("_pulsarSetCtrlActive(true);"))
        a.findViewById<View>(R.id.btnModCtrl).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0L)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("var d = \"\\u0003\";"))

        a.findViewById<View>(R.id.btnModFn).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 4, 4L)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("var d = \"\\u001b[15~\";"))
    }

    @Test
    fun fontSizeMenuAndReload() {
        pc.pair(token = "otro")
        val a = Robolectric.buildActivity(ShellActivity::class.java).setup().get()
        val web = a.findViewById<WebView>(R.id.webViewTerminal)
        val menu = a.findViewById<Toolbar>(R.id.toolbarShell).menu
        // One increase gives size 22, which is shown in a toast and pushed into the page as
        // fontSize.
        menu.performIdentifierAction(R.id.action_font_increase, 0)
        assertEquals("Tamaño de fuente: 22", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("fontSize = 22;"))
        menu.performIdentifierAction(R.id.action_font_size, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0L)
        // Choosing item 0 of the size dialog and then one decrease leaves 12 stored under
        // font_size in pulsar_terminal_prefs, so the menu choices are saved.
        menu.performIdentifierAction(R.id.action_font_decrease, 0)
        assertEquals(12, a.getSharedPreferences("pulsar_terminal_prefs", 0).getInt("font_size", 0))

        // Waits for the wrong-token error first, so the reload starts from the failed state and
        // the URL check shows that the terminal recovers.
        waitUntil { a.findViewById<View>(R.id.tvTerminalError).visibility == View.VISIBLE }
        pc.pair()
        menu.performIdentifierAction(R.id.action_reload, 0)
        waitUntil { web.url == "http://127.0.0.1:${pc.server.terminalPort}" }
    }
}
