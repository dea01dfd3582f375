package es.weldetix.pulsarphone.data

import com.google.gson.annotations.SerializedName

/**
 * A phone notification as the PC shows it. icon is a Base64 PNG, or null.
 */
data class NotificationPayload(
    @SerializedName("appName")
    val appName: String,
    @SerializedName("title")
    val title: String,
    @SerializedName("text")
    val text: String,
    @SerializedName("packageName")
    val packageName: String,
    @SerializedName("icon")
    val icon: String? = null
)
