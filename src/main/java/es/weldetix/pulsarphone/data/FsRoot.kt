package es.weldetix.pulsarphone.data

import com.google.gson.annotations.SerializedName

/**
 * A browsable root of the PC's file system, as listed by /api/fs/roots.
 */
data class FsRoot(
    @SerializedName("name")
    val name: String,
    @SerializedName("path")
    val path: String
)
