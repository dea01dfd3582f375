/*
 * Passes the flag straight to the PC client and discards its return value.
 */
package es.weldetix.pulsarphone.ui

import es.weldetix.pulsarphone.net.PulsarApiClient

suspend fun setSleepInhibit(inhibit: Boolean) {
    PulsarApiClient.setSleepInhibit(inhibit)
}
