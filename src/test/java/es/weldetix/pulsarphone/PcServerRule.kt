package es.weldetix.pulsarphone

import es.weldetix.pulsarphone.data.ConnectionConfig
import org.junit.rules.ExternalResource
import pcserver.PulsarPcServer

/** Starts the PC stand-in on free loopback ports for one test and pairs the phone with it. */
class PcServerRule : ExternalResource() {
    lateinit var server: PulsarPcServer

    override fun before() {
        server = PulsarPcServer(TOKEN, 0, 0, 0, 0).start()
        pair()
    }

    override fun after() = server.stop()

    fun pair(pcIp: String = "127.0.0.1", vpnIp: String = "", token: String = TOKEN) =
        PulsarPhoneApp.instance.saveDevice(
            // A fixed id, so pairing again replaces this device instead of adding one.
            ConnectionConfig(
                id = "pc-de-prueba", pcIp = pcIp, vpnIp = vpnIp, pcPort = server.apiPort, token = token,
                broadwayPort = server.broadwayPort, flydropPort = server.flydropPort
            ),
            setActive = true
        )

    companion object {
        const val TOKEN = "token-de-prueba"
    }
}
