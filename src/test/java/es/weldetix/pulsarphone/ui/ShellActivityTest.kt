package es.weldetix.pulsarphone.ui

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import es.weldetix.pulsarphone.PcServerRule
import es.weldetix.pulsarphone.R
import es.weldetix.pulsarphone.waitUntil
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellActivityTest {
    @get:Rule val pc = PcServerRule()

    @Test
    fun loadsTheTerminalThePcStarted() {
        val a = Robolectric.buildActivity(ShellActivity::class.java).setup().get()
        val web = a.findViewById<WebView>(R.id.webViewTerminal)
        waitUntil { web.url == "http://127.0.0.1:${pc.server.terminalPort}" }
    }

    @Test
    fun showsTheErrorWhenTheTerminalFails() {
        pc.pair(token = "otro")
        val a = Robolectric.buildActivity(ShellActivity::class.java).setup().get()
        val error = a.findViewById<TextView>(R.id.tvTerminalError)
        waitUntil { error.visibility == View.VISIBLE }
        assertTrue(error.text.toString(), error.text.endsWith("HTTP 401: Unauthorized"))
        assertTrue(a.findViewById<View>(R.id.pbTerminalLoading).visibility == View.GONE)
    }
}
