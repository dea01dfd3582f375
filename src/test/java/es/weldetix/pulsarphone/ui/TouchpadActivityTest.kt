package es.weldetix.pulsarphone.ui

import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import es.weldetix.pulsarphone.PcServerRule
import es.weldetix.pulsarphone.R
import es.weldetix.pulsarphone.waitUntil
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TouchpadActivityTest {
    @get:Rule val pc = PcServerRule()

    private fun touch(v: View, action: Int, vararg pts: Pair<Float, Float>) {
        val props = Array(pts.size) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(pts.size) { i -> MotionEvent.PointerCoords().apply { x = pts[i].first; y = pts[i].second } }
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, pts.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @Test
    fun movesClicksScrollKeysAndTextReachThePc() {
        val a = Robolectric.buildActivity(TouchpadActivity::class.java).setup().get()
        val pad: View = a.findViewById(R.id.touchSurface)
        // One finger dragged 20 px: a move of 30 at the default 1.5x, and no click.
        touch(pad, MotionEvent.ACTION_DOWN, 10f to 10f)
        touch(pad, MotionEvent.ACTION_MOVE, 30f to 30f)
        touch(pad, MotionEvent.ACTION_UP, 30f to 30f)
        // A tap: left click.
        touch(pad, MotionEvent.ACTION_DOWN, 50f to 50f)
        touch(pad, MotionEvent.ACTION_UP, 50f to 50f)
        // Two fingers moving down 20 px: one scroll step down.
        touch(pad, MotionEvent.ACTION_DOWN, 10f to 100f)
        touch(pad, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10f to 100f, 60f to 100f)
        touch(pad, MotionEvent.ACTION_MOVE, 10f to 120f, 60f to 120f)
        a.findViewById<View>(R.id.btnRightClick).performClick()
        a.findViewById<View>(R.id.btnKeyEnter).performClick()
        a.findViewById<EditText>(R.id.etKeyboardInput).setText("hola")
        a.findViewById<View>(R.id.btnSendText).performClick()

        val expected = listOf(
            mapOf("dx" to 30.0, "dy" to 30.0, "type" to "mouse/move"),
            mapOf("button" to "left", "type" to "mouse/click"),
            mapOf("dy" to 1.0, "type" to "mouse/scroll"),
            mapOf("button" to "right", "type" to "mouse/click"),
            mapOf("key" to "Return", "type" to "keyboard/key"),
            mapOf("text" to "hola", "type" to "keyboard/text")
        )
        waitUntil { pc.server.inputEvents.containsAll(expected) }
    }

    @Test
    fun twoFingerTapIsOnlyARightClickAndTheFingerLeftAfterAScrollMovesFromWhereItIs() {
        val a = Robolectric.buildActivity(TouchpadActivity::class.java).setup().get()
        val pad: View = a.findViewById(R.id.touchSurface)
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        // A quick two-finger tap: a right click on the second finger's lift, no left click on the last.
        touch(pad, MotionEvent.ACTION_DOWN, 10f to 10f)
        touch(pad, MotionEvent.ACTION_POINTER_DOWN or second, 10f to 10f, 60f to 10f)
        touch(pad, MotionEvent.ACTION_POINTER_UP or second, 10f to 10f, 60f to 10f)
        touch(pad, MotionEvent.ACTION_UP, 10f to 10f)
        // A two-finger scroll; the first finger lifts and the other moves on by (2, 1).
        touch(pad, MotionEvent.ACTION_DOWN, 10f to 100f)
        touch(pad, MotionEvent.ACTION_POINTER_DOWN or second, 10f to 100f, 60f to 100f)
        touch(pad, MotionEvent.ACTION_MOVE, 10f to 120f, 60f to 120f)
        touch(pad, MotionEvent.ACTION_POINTER_UP, 10f to 120f, 60f to 120f)
        touch(pad, MotionEvent.ACTION_MOVE, 62f to 121f)

        val expected = listOf(
            mapOf("button" to "right", "type" to "mouse/click"),
            mapOf("dy" to 1.0, "type" to "mouse/scroll"),
            mapOf("dx" to 3.0, "dy" to 1.5, "type" to "mouse/move")
        )
        waitUntil { pc.server.inputEvents.containsAll(expected) }
        Thread.sleep(300)
        val events = pc.server.inputEvents
        assertTrue(events.toString(), events.none { it["button"] == "left" })
        assertTrue(events.toString(), events.none { it["type"] == "mouse/move" && it != expected[2] })
    }
}
