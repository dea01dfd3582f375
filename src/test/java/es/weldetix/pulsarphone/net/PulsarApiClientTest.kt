package es.weldetix.pulsarphone.net

import es.weldetix.pulsarphone.PcServerRule
import es.weldetix.pulsarphone.PulsarPhoneApp
import es.weldetix.pulsarphone.service.PhoneStreamService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PulsarApiClientTest {
    @get:Rule val pc = PcServerRule()

    @Test
    fun fsRootsAreWhatThePcListed() = runBlocking {
        val roots = PulsarApiClient.getFsRoots().getOrThrow()
        assertEquals(pc.server.roots.map { it["path"] }, roots.map { it.path })
        assertEquals(pc.server.roots.map { it["name"] }, roots.map { it.name })
    }

    @Test
    fun phoneCastStatusFollowsThePc() = runBlocking {
        assertFalse(PulsarApiClient.isPhoneToPcStreaming())
        assertTrue(PulsarApiClient.startPhoneCastToPc(false).getOrThrow())
        val deviceId = PhoneStreamService.getUniqueDeviceId(PulsarPhoneApp.instance)
        assertEquals(true, pc.server.castSessions[deviceId])
        assertTrue(PulsarApiClient.isPhoneToPcStreaming())
        PulsarApiClient.stopPhoneCastToPc().getOrThrow()
        assertFalse(PulsarApiClient.isPhoneToPcStreaming())
    }

    @Test
    fun wrongTokenIsRefused() = runBlocking {
        PulsarApiClient.startPhoneCastToPc(false).getOrThrow()
        pc.pair(token = "otro")
        assertEquals("HTTP 401", PulsarApiClient.getFsRoots().exceptionOrNull()?.message)
        assertEquals("HTTP 401", PulsarApiClient.getApps().exceptionOrNull()?.message)
        assertFalse(PulsarApiClient.isPhoneToPcStreaming())
        assertFalse(PulsarApiClient.syncClipboardToPc("x").isSuccess)
        assertFalse(PulsarApiClient.rawPing("127.0.0.1", pc.server.apiPort))
    }
}
