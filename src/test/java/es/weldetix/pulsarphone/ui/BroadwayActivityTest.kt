package es.weldetix.pulsarphone.ui

import android.content.Intent
import android.view.View
import es.weldetix.pulsarphone.PcServerRule
import es.weldetix.pulsarphone.PulsarPhoneApp
import es.weldetix.pulsarphone.R
import es.weldetix.pulsarphone.waitUntil
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BroadwayActivityTest {
    @get:Rule val pc = PcServerRule()

    @Test
    fun closeEndsTheAppOnThePc() {
        val intent = Intent(PulsarPhoneApp.instance, BroadwayActivity::class.java)
            .putExtra(BroadwayActivity.EXTRA_BROADWAY_URL, "http://127.0.0.1:${pc.server.broadwayPort}/")
            .putExtra(BroadwayActivity.EXTRA_APP_NAME, "Calculadora")
        val a = Robolectric.buildActivity(BroadwayActivity::class.java, intent).setup().get()
        a.findViewById<View>(R.id.btnCloseBroadway).performClick()
        assertFalse(a.isFinishing)
        waitUntil { pc.server.closedApps.get() == 1 && a.isFinishing }
    }
}
