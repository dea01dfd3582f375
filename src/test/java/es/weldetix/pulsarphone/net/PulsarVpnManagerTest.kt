package es.weldetix.pulsarphone.net

import com.wireguard.android.backend.GoBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PulsarVpnManagerTest {

    @Test
    fun startTunnelBringsItUpWithParsedConfigAndStopTunnelBringsItDown() = runBlocking {
        // PulsarPhoneApp.onCreate has already called init.
        assertTrue(PulsarVpnManager.startTunnel("127.0.0.1", clientIp = "10.88.0.7/24").isSuccess)
        assertTrue(PulsarVpnManager.isVpnRunning())

        val backend = PulsarVpnManager::class.java.getDeclaredField("backend")
            .apply { isAccessible = true }.get(PulsarVpnManager) as GoBackend
        assertEquals(setOf("pulsar-wg"), backend.runningTunnelNames)

        assertTrue(PulsarVpnManager.stopTunnel().isSuccess)
        assertFalse(PulsarVpnManager.isVpnRunning())
    }
}
