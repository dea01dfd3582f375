/*
 * Probes a saved PC's address and port, reports the outcome by toast, then refreshes the devices
 * tab whatever the result.
 */
package es.weldetix.pulsarphone.ui

import android.widget.Toast
import es.weldetix.pulsarphone.data.ConnectionConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun checkDeviceAndRefresh(activity: MainActivity, dev: ConnectionConfig) {
    Toast.makeText(activity, "Comprobando conexión con ${dev.pcAlias}...", Toast.LENGTH_SHORT).show()
    // The socket probe can block for up to 2.5 s, so it runs on the IO dispatcher.
    val up = withContext(Dispatchers.IO) { isReachable(dev) }
    if (up) {
        Toast.makeText(activity, "Conexión activa con ${dev.pcAlias}", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(activity, "No responde ${dev.pcAlias} (${dev.pcIp})", Toast.LENGTH_LONG).show()
    }
    activity.refreshDevicesTab()
}
