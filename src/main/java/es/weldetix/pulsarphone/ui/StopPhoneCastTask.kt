package es.weldetix.pulsarphone.ui

import es.weldetix.pulsarphone.net.PulsarApiClient

/**
 * Envía la orden de terminar el PhoneCast al servidor PC.
 */
class StopPhoneCastTask {

    suspend fun run() {
        // Any returned value is dropped; no toast is shown either way.
        PulsarApiClient.stopPhoneCastToPc()
    }
}
