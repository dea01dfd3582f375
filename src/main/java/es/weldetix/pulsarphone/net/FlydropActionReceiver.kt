/*
 * Takes the session id from the intent extra and passes the user's choice to
 * FlydropServer.respondDecision; an action other than accept or decline is ignored.
 */
package es.weldetix.pulsarphone.net

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the Accept/Decline taps of FlydropServer's incoming transfer notification.
 */
class FlydropActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a session id cannot be matched to a transfer, so it is dropped.
        val sessionId = intent.getStringExtra("extra_session_id") ?: return
        when (intent.action) {
            "es.weldetix.pulsarphone.ACTION_ACCEPT_TRANSFER" -> FlydropServer.respondDecision(sessionId, true)
            "es.weldetix.pulsarphone.ACTION_DECLINE_TRANSFER" -> FlydropServer.respondDecision(sessionId, false)
        }
    }
}
