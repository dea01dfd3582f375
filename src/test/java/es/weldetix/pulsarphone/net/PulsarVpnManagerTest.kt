package es.weldetix.pulsarphone.net

import com.wireguard.android.backend.GoBackend
import com.wireguard.config.Config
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
        val clientPublicKey = PulsarVpnManager.startTunnel("127.0.0.1", clientIp = "10.88.0.7/24").getOrThrow()
        assertTrue(PulsarVpnManager.isVpnRunning())

        val backend = PulsarVpnManager::class.java.getDeclaredField("backend")
            .apply { isAccessible = true }.get(PulsarVpnManager) as GoBackend
        assertEquals(setOf("pulsar-wg"), backend.runningTunnelNames)
        // The key handed back for the server is the one of the tunnel's own private key.
        @Suppress("UNCHECKED_CAST")
        val configs = GoBackend::class.java.getDeclaredField("configs").apply { isAccessible = true }.get(backend) as Map<String, Config>
        assertEquals(configs.getValue("pulsar-wg").`interface`.keyPair.publicKey.toBase64(), clientPublicKey)

        assertTrue(PulsarVpnManager.stopTunnel().isSuccess)
        assertFalse(PulsarVpnManager.isVpnRunning())
    }
}
