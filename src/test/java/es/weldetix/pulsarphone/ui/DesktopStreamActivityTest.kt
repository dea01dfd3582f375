/*
 * Starts DesktopStreamActivity against the rule's server. It checks that the activity opens the
 * PC-to-phone view page with noaudio=1 in the URL, plays the server's audio through an AudioTrack
 * instead, and reloads the page for a second monitor picked from a dialog. Audio is counted by a
 * Robolectric listener that sums PCM bytes per track.
 */
package es.weldetix.pulsarphone.ui

import android.media.AudioTrack
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import es.weldetix.pulsarphone.PcServerRule
import es.weldetix.pulsarphone.R
import es.weldetix.pulsarphone.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DesktopStreamActivityTest {
    @get:Rule val pc = PcServerRule()

    @Test
    fun startsTheStreamWithAudioAndSwitchesMonitor() {
        val played = ConcurrentHashMap<AudioTrack, Int>()
        // merge adds each write's size to that track's running total, so a single track's total
        // can be compared with the whole expected length.
        ShadowAudioTrack.addAudioDataListener { t, pcm, _ -> played.merge(t, pcm.size) { x, y -> x + y } }
        val a = Robolectric.buildActivity(DesktopStreamActivity::class.java).setup().get()
        val web = a.findViewById<WebView>(R.id.desktopWebView)
        val pick = a.findViewById<View>(R.id.btnSelectMonitor)
        val title = a.findViewById<TextView>(R.id.tvStreamTitle)
        val view = "http://127.0.0.1:${pc.server.apiPort}/api/stream/pc-to-phone/view?token=${PcServerRule.TOKEN}"
        waitUntil { pc.server.streamStarts.get() == 1 && pick.visibility == View.VISIBLE && web.url != null }
        assertEquals("$view&noaudio=1", web.url)
        assertEquals("Pantalla integrada", title.text.toString())
        // The PC's whole PCM tone reaches one AudioTrack.
        waitUntil { (48000 * pc.server.audioSeconds).toInt() * 4 in played.values }

        pick.performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals(2, list.adapter.count)
        // Item 1 is the second of the two monitors; the reloaded URL adds the monitor and a t
        // parameter whose value the test does not fix, hence startsWith.
        list.performItemClick(null, 1, 1L)
        waitUntil { pc.server.lastStreamMonitor == "HDMI-A-1" && web.url!!.startsWith("$view&monitor=HDMI-A-1&noaudio=1&t=") }
        assertEquals("Monitor externo", title.text.toString())
    }
}
