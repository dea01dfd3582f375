/*
 * Describes one file by its id, name, byte size, type string and optional preview.
 */
package es.weldetix.pulsarphone.net

data class LocalSendFileMeta(
    val id: String,
    val fileName: String,
    val size: Long,
    val fileType: String,
    val preview: String? = null
)
