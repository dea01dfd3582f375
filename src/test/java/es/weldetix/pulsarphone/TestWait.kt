package es.weldetix.pulsarphone

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Polls cond until it holds, running the main looper between polls so coroutines that resume on
 * Main can finish. Fails the test after about timeoutMs (counted in 20 ms sleeps, since Robolectric
 * may fake the clock).
 */
fun waitUntil(timeoutMs: Long = 5000, cond: () -> Boolean) {
    repeat((timeoutMs / 20).toInt() + 1) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(20)
    }
    fail("Condition not met within $timeoutMs ms")
}
