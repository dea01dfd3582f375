/*
 * Keeps the phone's list of saved PC connections as Gson JSON in private SharedPreferences, along
 * with the id of the active entry, and copies the active entry's fields into flat per-field keys.
 * At startup it converts an older single-connection setup held in those flat keys into a one-item
 * list. It records which activity is currently resumed, and only after preferences and the
 * conversion are in place does it start the VPN manager and the Flydrop server. Every read parses
 * the JSON again, and every write rewrites the whole list in a single editor commit.
 */
package es.weldetix.pulsarphone

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import com.google.android.material.color.DynamicColors
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import es.weldetix.pulsarphone.data.ConnectionConfig
import es.weldetix.pulsarphone.net.FlydropServer
import es.weldetix.pulsarphone.net.PulsarVpnManager

class PulsarPhoneApp : Application() {

    private lateinit var prefs: SharedPreferences
    private val gson = Gson()
    var currentActivity: Activity? = null
        private set

    /**
     * True only from some activity's onResume until that same activity pauses or is destroyed.
     */
    val isForeground: Boolean get() = currentActivity != null

    companion object {
        private const val PREFS_NAME = "pulsar_phone_prefs"
        /**
         * Set in onCreate, so reading instance before the Application is created throws an
         * uninitialized-lateinit error.
         */
        private lateinit var appInstance: PulsarPhoneApp
        val instance get() = appInstance

        private const val KEY_PC_IP = "pc_ip"
        private const val KEY_VPN_IP = "vpn_ip"
        private const val KEY_PC_PORT = "pc_port"
        private const val KEY_TOKEN = "auth_token"
        private const val KEY_PC_ALIAS = "pc_alias"
        private const val KEY_DEVICES_JSON = "saved_devices_json"
        private const val KEY_ACTIVE_DEVICE_ID = "active_device_id"
        private const val KEY_FLYDROP_PORT = "flydrop_port"
        private const val KEY_BROADWAY_PORT = "broadway_port"
        private const val KEY_FLYDROP_ASK_BEFORE_ACCEPT = "flydrop_ask_before_accept"
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first, so that anything started later in this method can already reach
        // instance.
        appInstance = this

        // Material You - Dynamic Color
        DynamicColors.applyToActivitiesIfAvailable(this)

        // Must be assigned before the migration and the manager startups below, because every
        // preference accessor reads this lateinit field.
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        migrateSingleConfigIfNeeded()
        
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) { currentActivity = activity }
            // The identity check stops a late pause of an older activity from clearing a newer
            // activity that has already resumed.
            override fun onActivityPaused(activity: Activity) { if (currentActivity == activity) currentActivity = null }
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) { if (currentActivity == activity) currentActivity = null }
        })

        PulsarVpnManager.init(this)
        FlydropServer.start(this)
    }

    /**
     * Runs only when no device list is stored and both the legacy IP and token are non-blank;
     * missing ports and alias fall back to 8989, 53317, 8085 and "Pulsar PC".
     */
    private fun migrateSingleConfigIfNeeded() {
        val existingJson = prefs.getString(KEY_DEVICES_JSON, null)
        if (!existingJson.isNullOrBlank()) return

        val legacyPcIp = prefs.getString(KEY_PC_IP, null)
        val legacyToken = prefs.getString(KEY_TOKEN, null)
        if (legacyPcIp.isNullOrBlank() || legacyToken.isNullOrBlank()) return

        val migrated = ConnectionConfig(
            pcIp = legacyPcIp,
            vpnIp = prefs.getString(KEY_VPN_IP, "") ?: "",
            pcPort = prefs.getInt(KEY_PC_PORT, 8989),
            token = legacyToken,
            pcAlias = prefs.getString(KEY_PC_ALIAS, "Pulsar PC") ?: "Pulsar PC",
            flydropPort = prefs.getInt(KEY_FLYDROP_PORT, 53317),
            broadwayPort = prefs.getInt(KEY_BROADWAY_PORT, 8085)
        )
        saveDevice(migrated, setActive = true)
    }

    /**
     * The legacy fallback also covers the case where the stored JSON fails to parse, since
     * savedDevices then returns an empty list.
     */
    fun isConfigured(): Boolean {
        if (savedDevices.isNotEmpty()) return true
        val legacyPcIp = prefs.getString(KEY_PC_IP, null)
        val legacyToken = prefs.getString(KEY_TOKEN, null)
        return !legacyPcIp.isNullOrBlank() && !legacyToken.isNullOrBlank()
    }

    /**
     * A missing key, a JSON null literal or a parse exception all give an empty list, and each
     * access returns a freshly parsed list.
     */
    val savedDevices: List<ConnectionConfig> get() {
        val json = prefs.getString(KEY_DEVICES_JSON, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<ConnectionConfig>>() {}.type
            gson.fromJson<List<ConnectionConfig>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    val activeDeviceId: String? get() = prefs.getString(KEY_ACTIVE_DEVICE_ID, null)

    val config: ConnectionConfig get() {
        val devices = savedDevices
        val active = devices.firstOrNull { it.id == activeDeviceId } ?: devices.firstOrNull()
        if (active != null) return active

        val legacyPcIp = prefs.getString(KEY_PC_IP, "127.0.0.1") ?: "127.0.0.1"
        return ConnectionConfig(
            pcIp     = legacyPcIp,
            vpnIp    = prefs.getString(KEY_VPN_IP, "") ?: "",
            pcPort   = prefs.getInt(KEY_PC_PORT, 8989),
            token    = prefs.getString(KEY_TOKEN, "") ?: "",
            pcAlias  = prefs.getString(KEY_PC_ALIAS, "Pulsar PC") ?: "Pulsar PC",
            flydropPort = prefs.getInt(KEY_FLYDROP_PORT, 53317),
            broadwayPort = prefs.getInt(KEY_BROADWAY_PORT, 8085)
        )
    }

    /**
     * An unknown id does nothing. Otherwise it refreshes updatedAt and writes the list, the active
     * id and the flat copies in one apply, and later reads see the change at once.
     */
    fun setActiveDevice(deviceId: String) {
        val devices = savedDevices.toMutableList()
        val idx = devices.indexOfFirst { it.id == deviceId }
        if (idx < 0) return
        val device = devices[idx].copy(updatedAt = System.currentTimeMillis())
        devices[idx] = device
        val json = gson.toJson(devices)
        prefs.edit()
            .putString(KEY_DEVICES_JSON, json)
            .putString(KEY_ACTIVE_DEVICE_ID, deviceId)
            .putString(KEY_PC_IP, device.pcIp)
            .putString(KEY_VPN_IP, device.vpnIp)
            .putInt(KEY_PC_PORT, device.pcPort)
            .putString(KEY_TOKEN, device.token)
            .putString(KEY_PC_ALIAS, device.pcAlias)
            .putInt(KEY_FLYDROP_PORT, device.flydropPort)
            .putInt(KEY_BROADWAY_PORT, device.broadwayPort)
            .apply()
    }

    fun saveDevice(config: ConnectionConfig, setActive: Boolean = true) {
        val devices = savedDevices.toMutableList()
        // An entry matches either by id or by the same pcIp and pcPort.
        val idx = devices.indexOfFirst { it.id == config.id || (it.pcIp == config.pcIp && it.pcPort == config.pcPort) }
        val normalized = if (idx >= 0) {
            config.copy(id = devices[idx].id, updatedAt = System.currentTimeMillis())
        } else {
            config.copy(updatedAt = System.currentTimeMillis())
        }
        if (idx >= 0) devices[idx] = normalized else devices.add(normalized)
        val json = gson.toJson(devices)
        val editor = prefs.edit().putString(KEY_DEVICES_JSON, json)
        // Even with setActive false, the sole device in a one-item list is made active so that the
        // flat keys stay populated.
        if (setActive || devices.size == 1) {
            editor.putString(KEY_ACTIVE_DEVICE_ID, normalized.id)
                .putString(KEY_PC_IP, normalized.pcIp)
                .putString(KEY_VPN_IP, normalized.vpnIp)
                .putInt(KEY_PC_PORT, normalized.pcPort)
                .putString(KEY_TOKEN, normalized.token)
                .putString(KEY_PC_ALIAS, normalized.pcAlias)
                .putInt(KEY_FLYDROP_PORT, normalized.flydropPort)
                .putInt(KEY_BROADWAY_PORT, normalized.broadwayPort)
        }
        editor.apply()
    }

    fun removeDevice(deviceId: String) {
        val devices = savedDevices.toMutableList()
        devices.removeAll { it.id == deviceId }
        val json = gson.toJson(devices)
        val activeId = activeDeviceId
        val editor = prefs.edit().putString(KEY_DEVICES_JSON, json)
        // When the active device is removed, the first remaining device takes over. If none
        // remain, only the active id, IP, VPN IP and token keys are removed, while the port,
        // alias, Flydrop and Broadway keys stay; isConfigured then returns false.
        if (activeId == deviceId) {
            val fallback = devices.firstOrNull()
            if (fallback != null) {
                editor.putString(KEY_ACTIVE_DEVICE_ID, fallback.id)
                    .putString(KEY_PC_IP, fallback.pcIp)
                    .putString(KEY_VPN_IP, fallback.vpnIp)
                    .putInt(KEY_PC_PORT, fallback.pcPort)
                    .putString(KEY_TOKEN, fallback.token)
                    .putString(KEY_PC_ALIAS, fallback.pcAlias)
                    .putInt(KEY_FLYDROP_PORT, fallback.flydropPort)
                    .putInt(KEY_BROADWAY_PORT, fallback.broadwayPort)
            } else {
                editor.remove(KEY_ACTIVE_DEVICE_ID)
                    .remove(KEY_PC_IP)
                    .remove(KEY_VPN_IP)
                    .remove(KEY_TOKEN)
            }
        }
        editor.apply()
    }

    /**
     * Same as saveDevice with setActive forced to true.
     */
    fun saveConfig(config: ConnectionConfig) {
        saveDevice(config, setActive = true)
    }

    /**
     * Defaults to false until it is first set.
     */
    var isFlydropAskBeforeAccept: Boolean
        get() = prefs.getBoolean(KEY_FLYDROP_ASK_BEFORE_ACCEPT, false)
        set(value) { prefs.edit().putBoolean(KEY_FLYDROP_ASK_BEFORE_ACCEPT, value).apply() }
}
