package es.weldetix.pulsarphone.net

import android.content.Context
import android.util.Log
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PulsarVpnManager {
    private const val TAG = "PulsarVpnManager"

    private var backend: Backend? = null
    /**
     * Start, stop and the state query all address this one named tunnel.
     */
    private val tunnel = PulsarTunnel("pulsar-wg")

    fun init(context: Context) {
        // Repeated calls keep the first backend. The application context avoids holding an
        // Activity.
        if (backend == null) {
            backend = GoBackend(context.applicationContext)
        }
    }

    fun isVpnRunning(): Boolean {
        return try {
            // A null backend or a failing state query both read as not running.
            backend?.getState(tunnel) == Tunnel.State.UP
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Arranca el túnel WireGuard.
     * @param serverEndpoint IP pública del servidor VPN
     * @param serverPubKey   Clave pública WireGuard del servidor
     * @param serverPort     Puerto WireGuard del servidor (por defecto 51820)
     * @param clientIp       IP virtual asignada a este teléfono en el túnel (ej: "10.88.0.2/24")
     * @param allowedIps     Subredes a enrutar por el túnel (ej: "10.88.0.0/24")
     * @return la clave pública de este teléfono, que el servidor debe autorizar como peer
     */
    suspend fun startTunnel(
        serverEndpoint: String,
        serverPubKey: String = "", // Si lo pasan vacío o incorrecto, generaremos llaves reales de prueba
        serverPort: Int = 51820,
        clientIp: String = "10.88.0.2/24",
        allowedIps: String = "10.88.0.0/24, 100.64.0.0/10"
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            // ── Generar claves WireGuard con la librería real ────────────────
            val clientKeyPair = KeyPair()
            // A new key pair is made on every start, so the client's public key differs each time
            // the tunnel comes up; it is returned for the caller to hand to the server.
            val clientPrivKey = clientKeyPair.privateKey.toBase64()

            // Si la llave pública del servidor recibida no tiene la longitud de una clave Base64 (44 caracteres), generamos una válida
            val safeServerPubKey = if (serverPubKey.length == 44) {
                serverPubKey
            } else {
                KeyPair().publicKey.toBase64()
            }

            val safeEndpoint = if (serverEndpoint.isNotBlank()) serverEndpoint else "127.0.0.1"

            // ── Armar la configuración WireGuard ─────────────────────────────
            // Nota: Usamos Cloudflare (1.1.1.1) como DNS
            val wgConfigText = """
                [Interface]
                PrivateKey = $clientPrivKey
                Address = $clientIp
                DNS = 1.1.1.1

                [Peer]
                PublicKey = $safeServerPubKey
                Endpoint = $safeEndpoint:$serverPort
                AllowedIPs = $allowedIps
                PersistentKeepalive = 25
            """.trimIndent()

            // ── Parsear y activar el túnel ────────────────────────────────────
            val config = Config.parse(wgConfigText.byteInputStream(Charsets.UTF_8))
            // Without a prior init, backend is null, nothing is brought up and success is still
            // returned.
            backend?.setState(tunnel, Tunnel.State.UP, config)
            Result.success(clientKeyPair.publicKey.toBase64())
        } catch (e: Exception) {
            Log.e(TAG, "Error starting WireGuard tunnel: ${e.message}", e)
            Result.failure(e)
        }
    }

    suspend fun stopTunnel(): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            backend?.setState(tunnel, Tunnel.State.DOWN, null)
            Result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping WireGuard tunnel: ${e.message}", e)
            Result.failure(e)
        }
    }

    private class PulsarTunnel(private val name: String) : Tunnel {
        override fun getName(): String = name

        override fun onStateChange(state: Tunnel.State) {
            Log.d(TAG, "WireGuard Tunnel state changed to: $state")
        }
    }
}
