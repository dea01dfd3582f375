package es.weldetix.pulsarphone.data

import com.google.gson.annotations.SerializedName

/**
 * An app installed on the PC, as listed by /api/apps/list.
 */
data class PcApp(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("categories")
    val categories: List<String> = emptyList()
)
