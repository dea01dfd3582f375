/*
 * Calls the client's cast start with false and discards its return value.
 */
package es.weldetix.pulsarphone.ui

import es.weldetix.pulsarphone.net.PulsarApiClient

suspend fun startPhoneCastSession() {
    PulsarApiClient.startPhoneCastToPc(false)
}
