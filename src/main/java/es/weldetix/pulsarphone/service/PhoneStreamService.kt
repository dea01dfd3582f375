/*
 * start passes the screen-capture consent result to the service as extras, and onStartCommand goes
 * foreground, builds the MediaProjection and, when the grant is valid, calls startCapture and sets
 * the shared streaming flag. startCapture feeds a mirrored virtual display into an ImageReader,
 * with every callback on one handler thread. Each image it delivers goes to sendFrame, which
 * encodes it and POSTs it synchronously, using PulsarApiClient's base URL, token and HTTP client.
 * PulsarApiClient.isPhoneToPcStreaming reads the streaming flag before it asks the server, and
 * onDestroy clears the flag and releases the display, reader, projection and thread.
 * getUniqueDeviceId supplies the id that tags the frames.
 */
package es.weldetix.pulsarphone.service

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import es.weldetix.pulsarphone.R
import es.weldetix.pulsarphone.net.PulsarApiClient
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * Captura la pantalla con MediaProjection y envía cada fotograma al PC como JPEG.
 */
class PhoneStreamService : Service() {

    companion object {
        private const val TAG = "PhoneStreamService"
        private const val CHANNEL_ID = "phone_stream"
        private const val NOTIFICATION_ID = 2001
        private const val EXTRA_RESULT_CODE = "result_code"
        private const val EXTRA_DATA = "data"
        private const val PREFS_NAME = "phone_stream_prefs"
        private const val KEY_DEVICE_ID = "device_id"

        /**
         * The service instance writes this flag and other threads read it through isStreaming, so
         * it is volatile. It is true from a granted onStartCommand until onDestroy.
         */
        @Volatile
        private var streaming = false

        /**
         * data is the result Intent of the capture-consent screen. A service started with
         * startForegroundService must call startForeground soon, which onStartCommand does first.
         */
        fun start(context: Context, resultCode: Int, data: Intent) {
            val intent = Intent(context, PhoneStreamService::class.java)
                .putExtra(EXTRA_RESULT_CODE, resultCode)
                .putExtra(EXTRA_DATA, data)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, PhoneStreamService::class.java))
        }

        fun isStreaming(): Boolean = streaming

        /**
         * The same id goes into the frame URLs and into PulsarApiClient's phone-to-pc start, stop
         * and status calls, so the PC can match them to one device.
         */
        fun getUniqueDeviceId(context: Context): String {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Generated once per install and kept in prefs.
            return prefs.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString(KEY_DEVICE_ID, it).apply()
            }
        }
    }

    private var projection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null
    private var captureThread: HandlerThread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The service must be in the foreground before the projection is requested.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.phone_stream_channel_name))
                .build()
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.phone_stream_notification_title))
            .setContentText(getString(R.string.phone_stream_notification_text))
            .setOngoing(true)
            .build()
        // The media-projection service type is passed here because a projection can only run
        // inside a foreground service of that type.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)

        // A null intent or a missing extra falls back to RESULT_CANCELED, and without data no
        // projection is requested at all.
        val resultCode = intent?.getIntExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED) ?: Activity.RESULT_CANCELED
        @Suppress("DEPRECATION")
        val data = intent?.getParcelableExtra<Intent>(EXTRA_DATA)
        val mgr = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val mp = if (data != null) mgr.getMediaProjection(resultCode, data) else null
        // Without a projection the service stops itself and the streaming flag stays false.
        if (mp == null) {
            Log.w(TAG, "No MediaProjection grant, stopping")
            stopSelf()
            return START_NOT_STICKY
        }
        startCapture(mp)
        streaming = true
        return START_NOT_STICKY
    }

    private fun startCapture(mp: MediaProjection) {
        projection = mp
        // One looper thread runs both the projection callback and the image callbacks, so JPEG
        // encoding and the blocking upload stay off the main thread.
        val thread = HandlerThread("PhoneStreamCapture").also { it.start() }
        captureThread = thread
        val handler = Handler(thread.looper)
        // The system stops the projection e.g. from the status bar; the service ends with it.
        mp.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                stopSelf()
            }
        }, handler)

        val metrics = resources.displayMetrics
        // Capture uses the full screen size in RGBA. With maxImages 2, one image can be held while
        // the next one arrives.
        val reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2)
        imageReader = reader
        // Frames are sent on the capture thread; frames that arrive meanwhile are dropped.
        reader.setOnImageAvailableListener({ r ->
            r.acquireLatestImage()?.let { sendFrame(it) }
        }, handler)
        // AUTO_MIRROR copies the default display into the reader's surface at the screen's
        // density.
        virtualDisplay = mp.createVirtualDisplay(
            "PulsarPhoneCast", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, handler
        )
    }

    /**
     * Sends one captured frame to the PC as JPEG and closes the image.
     */
    internal fun sendFrame(image: Image) {
        val jpeg = try {
            val plane = image.planes[0]
            // Rows may be padded past the image width.
            val rowWidth = plane.rowStride / plane.pixelStride
            // For example, width 1080, rowStride 4352 and pixelStride 4 give a rowWidth of 1088.
            // The buffer is copied row for row into a 1088-wide bitmap, which is then cropped to
            // 1080.
            val padded = Bitmap.createBitmap(rowWidth, image.height, Bitmap.Config.ARGB_8888)
            padded.copyPixelsFromBuffer(plane.buffer)
            val bitmap = if (rowWidth == image.width) padded else Bitmap.createBitmap(padded, 0, 0, image.width, image.height)
            val baos = ByteArrayOutputStream()
            // The cropped bitmap is the one compressed, at quality 70, so row padding never
            // reaches the PC.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos)
            baos.toByteArray()
        } finally {
            // Closing in finally gives the image back to the reader even when encoding throws, so
            // its two slots are not used up; the exception still propagates.
            image.close()
        }
        val deviceId = getUniqueDeviceId(this)
        val req = Request.Builder()
            .url("${PulsarApiClient.baseUrl}/api/stream/phone-to-pc/frame?deviceId=$deviceId")
            .header("X-Pulsar-Token", PulsarApiClient.token)
            .post(jpeg.toRequestBody("image/jpeg".toMediaType()))
            .build()
        // The upload blocks the capture thread. A network error is only logged, so capture goes on
        // with the next frame.
        try {
            PulsarApiClient.client.newCall(req).execute().close()
        } catch (e: Exception) {
            Log.w(TAG, "Error sending frame: ${e.message}")
        }
    }

    /**
     * The flag is cleared first, so local checks stop reporting streaming. The display, reader and
     * projection are then released before the capture thread quits.
     */
    override fun onDestroy() {
        streaming = false
        virtualDisplay?.release()
        imageReader?.close()
        projection?.stop()
        captureThread?.quitSafely()
        virtualDisplay = null
        imageReader = null
        projection = null
        captureThread = null
        super.onDestroy()
    }
}
