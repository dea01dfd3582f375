/*
 * Sends text or a file from this phone to the PC over the LocalSend v2 two-step exchange. First a
 * JSON prepare-upload names the file. Then the bytes are uploaded with the session id and per-file
 * token that the prepare answer returned. Both send functions run on Dispatchers.IO and try each
 * URL of candidateFlydropUrls in order, HTTPS before HTTP, stopping at the first upload that
 * succeeds. Each failing attempt records its error and the loop moves on, so a failed Result
 * carries only the last error. The address and port come from the active config at each call.
 */
package es.weldetix.pulsarphone.net

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import es.weldetix.pulsarphone.PulsarPhoneApp
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink

/**
 * Sends text and files to the PC's FlyDrop (LocalSend v2) receiver.
 */
object FlydropClient {

    /** The PC's LocalSend v2 base URLs: HTTPS first, then HTTP, as FlydropServer's register tries them. */
    val candidateFlydropUrls: List<String>
        get() {
            // Read on each access, so a send made after switching devices, or after ping has
            // rewritten pcIp, goes to the new address.
            val config = PulsarPhoneApp.instance.config
            return listOf(
                "https://${config.pcIp}:${config.flydropPort}/api/localsend/v2",
                "http://${config.pcIp}:${config.flydropPort}/api/localsend/v2"
            )
        }

    /** Accepts the PC's self-signed certificate; the same client FlydropServer registers with. */
    val client: OkHttpClient get() = FlydropServer.trustAllClient
    val gson = Gson()
    val jsonMediaType: MediaType = "application/json; charset=utf-8".toMediaType()

    /** The LocalSend "info" block that describes this phone to the PC. */
    private fun senderInfo() = mapOf(
        "alias" to "Pulsar Phone",
        "version" to "2.1",
        "deviceModel" to "Android Phone",
        "deviceType" to "mobile",
        "fingerprint" to UUID.randomUUID().toString(),
        "port" to FlydropServer.DEFAULT_PORT,
        "protocol" to "https",
        "download" to true
    )

    /**
     * FUNCIÓN SUSPENSA (CORUTINA) para enviar texto simple al receptor FlyDrop.
     * Prepara la subida y envía el texto como "texto.txt" al primer candidato que responda.
     */
    suspend fun sendTextToFlydrop(text: String): Result<Boolean> = withContext(Dispatchers.IO) {
        // One random id names the only file of the session; the prepare answer keys its token by
        // this id and the upload repeats it in the query.
        val fileId = UUID.randomUUID().toString()
        // Size is counted in UTF-8 bytes, not characters: "año" is 3 characters but 4 bytes, and 4
        // is what is declared here and sent below.
        val textBytes = text.toByteArray(Charsets.UTF_8)
        val size = textBytes.size.toLong()

        // The preview cut works on characters: a 100-character text shows its first 80, and a
        // 50-character one is shown whole.
        val filesPayload = mapOf(
            fileId to mapOf(
                "id" to fileId,
                "fileName" to "texto.txt",
                "size" to size,
                "fileType" to "text/plain",
                "preview" to (if (text.length > 80) text.substring(0, 80) else text)
            )
        )

        // Built once per send, so both candidate URLs receive the same payload with the same
        // random fingerprint from senderInfo.
        val payload = mapOf(
            "info" to senderInfo(),
            "files" to filesPayload
        )

        // Replaced by every failing attempt, so the error returned at the end is the one from the
        // last candidate tried.
        var lastException: Exception = Exception("No se pudo conectar con FlyDrop")
        for (target in candidateFlydropUrls) {
            try {
                val prepareRequest = Request.Builder()
                    .url("$target/prepare-upload")
                    .post(gson.toJson(payload).toRequestBody(jsonMediaType))
                    .build()

                val prepareResponse = client.newCall(prepareRequest).execute()
                if (!prepareResponse.isSuccessful) {
                    lastException = Exception("FlyDrop error de preparación: ${prepareResponse.code}")
                    continue
                }

                // The prepare answer is read as a loose map, with sessionId at the top and files
                // mapping each file id to its upload token; a missing field gives an empty string
                // instead of an error.
                val prepareBody = prepareResponse.body?.string() ?: ""
                val mapType = object : TypeToken<Map<String, Any>>() {}.type
                val parsedMap: Map<String, Any> = gson.fromJson(prepareBody, mapType)
                val receivedSessionId = parsedMap["sessionId"] as? String ?: ""
                val files = parsedMap["files"] as? Map<String, String> ?: emptyMap()
                val token = files[fileId] ?: ""

                // The declared Content-Length equals the byte count of textBytes, the same size
                // announced in prepare-upload.
                val uploadRequest = Request.Builder()
                    .url("$target/upload?sessionId=$receivedSessionId&fileId=$fileId&token=$token")
                    .addHeader("Content-Type", "text/plain; charset=utf-8")
                    .addHeader("Content-Length", size.toString())
                    .post(textBytes.toRequestBody("text/plain".toMediaType()))
                    .build()

                val uploadResponse = client.newCall(uploadRequest).execute()
                // The first successful upload ends the loop, so the HTTP URL is never tried once
                // HTTPS has worked.
                if (uploadResponse.isSuccessful) return@withContext Result.success(true)
                lastException = Exception("Error al subir archivo: ${uploadResponse.code}")
            } catch (e: Exception) {
                // An exception, such as a TLS or connect failure on the HTTPS URL, sends the loop
                // on to the next candidate.
                lastException = e
            }
        }
        Result.failure(lastException)
    }

    /**
     * Envía un archivo (content URI) al receptor FlyDrop del PC, leyéndolo por streaming.
     * [onProgress] recibe la fracción enviada, de 0 a 1.
     */
    suspend fun sendFileToFlydrop(
        context: Context,
        uri: Uri,
        fileName: String,
        mimeType: String,
        fileSize: Long,
        onProgress: (Float) -> Unit = {}
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        val fileId = UUID.randomUUID().toString()
        // Unlike the text path, no preview is declared, and the size is the caller's fileSize
        // exactly as given, 0 included.
        val payload = mapOf(
            "info" to senderInfo(),
            "files" to mapOf(
                fileId to mapOf("id" to fileId, "fileName" to fileName, "size" to fileSize, "fileType" to mimeType)
            )
        )

        // The content is read again for each attempt; a size of 0 (unknown) is sent chunked.
        val fileBody = object : RequestBody() {
            override fun contentType() = mimeType.toMediaTypeOrNull()
            override fun contentLength() = if (fileSize > 0) fileSize else -1L
            override fun writeTo(sink: BufferedSink) {
                val input = context.contentResolver.openInputStream(uri)
                    ?: throw java.io.FileNotFoundException("No se pudo abrir $uri")
                input.use {
                    val buf = ByteArray(16384)
                    var sent = 0L
                    while (true) {
                        val n = it.read(buf)
                        if (n == -1) break
                        sink.write(buf, 0, n)
                        sent += n
                        // Progress is the share of declared bytes written so far. For a 40000-byte
                        // file read in full 16384-byte chunks it reports about 0.41, then 0.82,
                        // then 1.0. coerceAtMost holds it at 1 if the stream is longer than
                        // declared.
                        if (fileSize > 0) onProgress((sent.toFloat() / fileSize).coerceAtMost(1f))
                    }
                }
                // Reported at the end of every pass, so an unknown size (0) still ends at 1. A
                // retry on the next candidate restarts its counts from 0.
                onProgress(1f)
            }
        }

        var lastException: Exception = Exception("No se pudo conectar con FlyDrop")
        for (target in candidateFlydropUrls) {
            try {
                val prepareRequest = Request.Builder()
                    .url("$target/prepare-upload")
                    .post(gson.toJson(payload).toRequestBody(jsonMediaType))
                    .build()
                val prepareResponse = client.newCall(prepareRequest).execute()
                if (!prepareResponse.isSuccessful) {
                    // Closed before moving on so that the connection behind the rejected prepare
                    // is released.
                    prepareResponse.close()
                    lastException = Exception("FlyDrop error de preparación: ${prepareResponse.code}")
                    continue
                }

                val mapType = object : TypeToken<Map<String, Any>>() {}.type
                val parsedMap: Map<String, Any> = gson.fromJson(prepareResponse.body?.string() ?: "", mapType)
                val sessionId = parsedMap["sessionId"] as? String ?: ""
                // The same token lookup as in the text path, written with star projections so that
                // no unchecked cast is needed.
                val token = (parsedMap["files"] as? Map<*, *>)?.get(fileId) as? String ?: ""

                val uploadRequest = Request.Builder()
                    .url("$target/upload?sessionId=$sessionId&fileId=$fileId&token=$token")
                    .post(fileBody)
                    .build()
                // use closes the upload response both on the success return and when the failure
                // is recorded.
                client.newCall(uploadRequest).execute().use { uploadResponse ->
                    if (uploadResponse.isSuccessful) return@withContext Result.success(true)
                    lastException = Exception("Error al subir archivo: ${uploadResponse.code}")
                }
            } catch (e: Exception) {
                lastException = e
            }
        }
        Result.failure(lastException)
    }
}
