package es.weldetix.pulsarphone.service

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.media.Image
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import es.weldetix.pulsarphone.PcServerRule
import es.weldetix.pulsarphone.R
import es.weldetix.pulsarphone.ui.MainActivity
import es.weldetix.pulsarphone.waitUntil
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PhoneStreamServiceTest {

    @get:Rule
    val rule = PcServerRule()
    private val pc get() = rule.server
    private val app = RuntimeEnvironment.getApplication()
    private val deviceId get() = PhoneStreamService.getUniqueDeviceId(app)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun tapCastCard(activity: MainActivity) {
        activity.findViewById<View>(R.id.cardCastPhone).performClick()
        idle()
    }

    // The system's answer to the capture request: a grant carries the projection binder.
    private fun grant() = Intent().putExtras(Bundle().apply {
        putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", Binder())
    })

    @Test
    fun castCardWithoutAccessibilityShowsDialogWhoseViewOnlyButtonAsksForCapture() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(PulsarAccessibilityService.isServiceEnabled(activity))
        tapCastCard(activity)

        val dialog = ShadowDialog.getLatestDialog() as Dialog
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.btnSecondary).performClick()
        idle()

        assertFalse(dialog.isShowing)
        val mgr = activity.getSystemService(MediaProjectionManager::class.java)
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(mgr.createScreenCaptureIntent().component, asked.component)
    }

    @Test
    fun castCardWithAccessibilityEnabledAsksForCaptureAtOnce() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.example.other/.Reader:${app.packageName}/.service.PulsarAccessibilityService")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tapCastCard(activity)

        assertNull(ShadowDialog.getLatestDialog())
        val mgr = activity.getSystemService(MediaProjectionManager::class.java)
        assertEquals(mgr.createScreenCaptureIntent().component,
            shadowOf(activity).nextStartedActivityForResult.intent.component)
    }

    @Test
    fun grantStartsServiceAndPcSessionAndNextTapStopsBoth() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tapCastCard(activity)
        (ShadowDialog.getLatestDialog() as Dialog).findViewById<View>(R.id.btnSecondary).performClick()
        idle()
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, grant())
        idle()

        // The system starts the service the activity asked for.
        val started = shadowOf(app).nextStartedService
        assertEquals(ComponentName(app, PhoneStreamService::class.java), started.component)
        val service = Robolectric.buildService(PhoneStreamService::class.java, started).create().startCommand(0, 1)
        assertTrue(PhoneStreamService.isStreaming())
        waitUntil { pc.castSessions[deviceId] == true }

        tapCastCard(activity)
        assertEquals(ComponentName(app, PhoneStreamService::class.java), shadowOf(app).nextStoppedService.component)
        service.destroy()
        assertFalse(PhoneStreamService.isStreaming())
        waitUntil { pc.castSessions[deviceId] == false }
        assertEquals(activity.getString(R.string.btn_cast_to_pc),
            activity.findViewById<android.widget.TextView>(R.id.tvCastPhoneTitle).text.toString())
    }

    @Test
    fun withoutProjectionGrantServiceStopsItself() {
        val intent = Intent(app, PhoneStreamService::class.java)
            .putExtra("result_code", Activity.RESULT_OK).putExtra("data", Intent())
        val service = Robolectric.buildService(PhoneStreamService::class.java, intent).create().startCommand(0, 1)
        assertFalse(PhoneStreamService.isStreaming())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
    }

    @Test
    fun capturedFrameReachesPc() {
        val service = Robolectric.buildService(PhoneStreamService::class.java).create().get()
        // An RGBA_8888 image as the ImageReader hands it over, rows padded to 8 pixels.
        var closed = false
        val image = object : Image() {
            val plane = object : Plane() {
                override fun getRowStride() = 8 * 4
                override fun getPixelStride() = 4
                override fun getBuffer(): ByteBuffer = ByteBuffer.allocateDirect(8 * 4 * 4)
            }
            override fun getFormat() = android.graphics.PixelFormat.RGBA_8888
            override fun getWidth() = 6
            override fun getHeight() = 4
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = arrayOf(plane)
            override fun close() { closed = true }
        }
        service.sendFrame(image)
        assertTrue(closed)
        assertEquals(1, pc.framesReceived[deviceId])
    }
}
