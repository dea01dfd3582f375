package es.weldetix.pulsarphone.data

import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * One paired PC, stored with Gson in the saved device list. The defaults match PulsarPhoneApp's.
 */
data class ConnectionConfig(
    @SerializedName("id")
    val id: String = UUID.randomUUID().toString(),
    @SerializedName("pcIp")
    val pcIp: String,
    @SerializedName("vpnIp")
    val vpnIp: String = "",
    @SerializedName("pcPort")
    val pcPort: Int = 8989,
    @SerializedName("token")
    val token: String,
    @SerializedName("pcAlias")
    val pcAlias: String = "Pulsar PC",
    @SerializedName("flydropPort")
    val flydropPort: Int = 53317,
    @SerializedName("broadwayPort")
    val broadwayPort: Int = 8085,
    @SerializedName("updatedAt")
    val updatedAt: Long = System.currentTimeMillis()
)
