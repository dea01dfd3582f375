/*
 * Holds one monitor entry that Gson reads from the JSON keys connector, name, isPrimary and
 * isBuiltin.
 */
package es.weldetix.pulsarphone.data

import com.google.gson.annotations.SerializedName

data class PcMonitor(
    @SerializedName("connector")
    val connector: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("isPrimary")
    val isPrimary: Boolean = false,
    @SerializedName("isBuiltin")
    val isBuiltin: Boolean = false
)
