package es.weldetix.pulsarphone.ui

import es.weldetix.pulsarphone.data.ConnectionConfig
import java.net.InetSocketAddress
import java.net.Socket

suspend fun isReachable(dev: ConnectionConfig): Boolean {
    // Una comprobación barata: intentar abrir socket a ip:port con timeout muy bajo.
    // Conexión TCP abierta implica que el servicio remoto está disponible.
    return try {
        val s = Socket()
        // Times out after 2500 ms. Any error, such as a timeout, refusal or unresolved host, gives
        // false.
        s.connect(InetSocketAddress(dev.pcIp, dev.pcPort), 2500)
        s.close()
        true
    } catch (e: Exception) {
        false
    }
}
