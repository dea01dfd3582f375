/*
 * Runs the phone-side UI as three tabs (tools, devices, apps) in one activity, switched by
 * toggling container visibility. Pairing data arrives from QR scans, deep links or a manual form
 * and is stored through PulsarPhoneApp.instance. refreshAll then re-reads it to redraw the
 * connection status, the app grid, the saved-device list and the cast and notification controls.
 * The PC's app list is fetched into allApps, and each search edit filters that cached copy
 * locally. Casting the phone first needs the accessibility check or the view-only choice, then the
 * MediaProjection consent result, before PhoneStreamService is started.
 */
package es.weldetix.pulsarphone.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import es.weldetix.pulsarphone.PulsarPhoneApp
import es.weldetix.pulsarphone.R
import es.weldetix.pulsarphone.data.ConnectionConfig
import es.weldetix.pulsarphone.data.PcApp
import es.weldetix.pulsarphone.databinding.ActivityMainBinding
import es.weldetix.pulsarphone.databinding.ItemSavedDeviceBinding
import es.weldetix.pulsarphone.net.PulsarApiClient
import es.weldetix.pulsarphone.service.PhoneStreamService
import es.weldetix.pulsarphone.service.PulsarAccessibilityService
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var adapter: AppAdapter
    /**
     * Last app list fetched from the PC; filterApps always filters this cache, and it is reset to
     * empty when the PC does not answer the ping or the fetch fails.
     */
    private var allApps: List<PcApp> = emptyList()

    companion object {
        // Indexes understood by showTab only; they pick which container is visible and are
        // unrelated to the bottom-navigation item ids.
        const val TAB_TOOLS = 0
        const val TAB_DEVICES = 1
        const val TAB_APPS = 2
    }

    // Launcher para escanear QR con cámara
    private val qrScannerLauncher = registerForActivityResult(ScanContract()) { result ->
        if (result.contents != null) {
            // Any non-null scan goes to handleScannedUri, which also reports unrecognised content;
            // a cancelled scan gives null and is ignored.
            handleScannedUri(result.contents)
        }
    }

    // Launcher para selección de múltiples archivos locales
    private val filePickerLauncher = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        if (uris.isNotEmpty()) {
            // An empty list means the picker was closed without choosing anything, so nothing is
            // sent.
            sendSelectedFilesToPc(uris)
        }
    }

    // Launcher para permiso de captura de pantalla (MediaProjection)
    private val mediaProjectionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK && result.data != null) {
            // The service gets both the result code and the consent intent; result.data was
            // null-checked in the condition above, so the !! cannot fail here.
            PhoneStreamService.start(this, result.resultCode, result.data!!)
            Toast.makeText(this, R.string.phone_cast_started, Toast.LENGTH_SHORT).show()
            // The label switches to the stop text while streaming, matching what
            // checkPhoneCastStatus shows on the next resume or refresh.
            binding.tabTools.tvCastPhoneTitle.setText(R.string.btn_stop_cast)
            // Launched in lifecycleScope after the service start, so this session call is
            // cancelled if the activity is destroyed before it completes.
            lifecycleScope.launch { startPhoneCastSession() }
        } else {
            Toast.makeText(this, "Permiso de captura de pantalla cancelado", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The binding must be inflated and set before any setup call, since each one reads it; the
     * adapter from setupRecyclerView must exist before refreshAll reaches filterApps or setApps.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupNavigation()
        setupRecyclerView()
        setupListeners()
        
        // Revisa si la app se abrió mediante escaneo de enlace pulsar:// o app link
        handleDeepLink(intent)
        
        refreshAll()

        // Solicitud de permiso de notificaciones en tiempo de ejecución
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 101)
            }
        }
    }

    /**
     * Re-reads state that can change while the user is away in system settings or another
     * activity: listener access, streaming state, the device list and the ask-before-accept
     * preference.
     */
    override fun onResume() {
        super.onResume()
        updateNotificationSyncButton()
        checkPhoneCastStatus()
        refreshDevicesTab()
        
        // Sincronizar el estado del switch AskBeforeAccept con la configuración
        binding.tabTools.switchAskBeforeAccept.isChecked = PulsarPhoneApp.instance.isFlydropAskBeforeAccept
    }

    /**
     * A link delivered while the activity already exists goes through the same handler as the
     * launch intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let { handleDeepLink(it) }
    }

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        // Five columns in landscape and three in portrait, the same rule setupRecyclerView applies
        // when the grid is first built.
        val spanCount = if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) 5 else 3
        (binding.tabApps.appsRecyclerView.layoutManager as? GridLayoutManager)?.spanCount = spanCount
    }

    private fun setupNavigation() {
        // The item is selected before the listener below is attached, so showTab is not called
        // here and the first visible tab depends on the layout's initial visibility.
        binding.bottomNavigation.setSelectedItemId(R.id.nav_tools)
        // Returning true accepts the selection and false rejects unknown ids; the devices list is
        // rebuilt on each visit to that tab.
        binding.bottomNavigation.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_tools -> {
                    showTab(TAB_TOOLS)
                    true
                }
                R.id.nav_devices -> {
                    showTab(TAB_DEVICES)
                    refreshDevicesTab()
                    true
                }
                R.id.nav_apps -> {
                    showTab(TAB_APPS)
                    true
                }
                else -> false
            }
        }
    }

    /**
     * A known index leaves exactly one container visible; any other value hides all three.
     */
    private fun showTab(tabIndex: Int) {
        binding.tabAppsContainer.visibility = if (tabIndex == TAB_APPS) View.VISIBLE else View.GONE
        binding.tabToolsContainer.visibility = if (tabIndex == TAB_TOOLS) View.VISIBLE else View.GONE
        binding.tabDevicesContainer.visibility = if (tabIndex == TAB_DEVICES) View.VISIBLE else View.GONE
    }

    private fun setupRecyclerView() {
        // A tap on a grid item calls launchPcApp with that item.
        adapter = AppAdapter { app -> launchPcApp(app) }
        val spanCount = if (resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) 5 else 3
        binding.tabApps.appsRecyclerView.layoutManager = GridLayoutManager(this, spanCount)
        binding.tabApps.appsRecyclerView.adapter = adapter
    }

    /**
     * Wires every tab's controls; all three swipe-to-refresh gestures and the reload button run
     * the same full refreshAll.
     */
    private fun setupListeners() {
        binding.tabApps.swipeRefresh.setOnRefreshListener {
            refreshAll()
        }

        binding.tabTools.swipeRefreshTools.setOnRefreshListener {
            refreshAll()
        }

        binding.tabDevices.swipeRefreshDevices.setOnRefreshListener {
            refreshAll()
        }

        // Each edit, including the clear done by btnClearSearch, re-filters the cached list with
        // no network call; the clear button is shown only for non-blank text.
        binding.tabApps.searchAppsInput.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                val query = s?.toString() ?: ""
                binding.tabApps.btnClearSearch.visibility = if (query.isNotBlank()) View.VISIBLE else View.GONE
                filterApps(query)
            }
        })

        binding.tabApps.btnClearSearch.setOnClickListener {
            binding.tabApps.searchAppsInput.text?.clear()
        }

        binding.tabTools.btnReloadConnection.setOnClickListener {
            refreshAll()
        }

        binding.tabTools.cardWatchPc.setOnClickListener {
            val intent = Intent(this, DesktopStreamActivity::class.java)
            startActivity(intent)
        }

        binding.tabTools.cardCastPhone.setOnClickListener {
            togglePhoneCastToPc()
        }

        binding.tabTools.cardShell.setOnClickListener {
            // The shell screen opens only once a PC is paired; otherwise a toast is shown.
            if (!PulsarPhoneApp.instance.isConfigured()) {
                Toast.makeText(this, R.string.pc_not_paired, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            startActivity(Intent(this, ShellActivity::class.java))
        }

        binding.tabTools.cardClipboard.setOnClickListener {
            syncPhoneClipboardToPc()
        }

        binding.tabTools.cardSendFiles.setOnClickListener {
            filePickerLauncher.launch(arrayOf("*/*"))
        }

        // Sincronización del Switch de Acceso a Notificaciones con ajustes del sistema
        binding.tabTools.switchNotifications.isChecked = isNotificationAccessGranted()
        // Setting isChecked from code also fires this listener, and comparing against the real
        // access state keeps those calls from acting. For example, with access off and the user
        // checking the switch, the first branch sets it back to false. That re-enters here with
        // isChecked false and access still off, so neither branch runs. Access can only be changed
        // in system settings, which is why unchecking sends the user there.
        binding.tabTools.switchNotifications.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked && !isNotificationAccessGranted()) {
                // El usuario intenta activarlo pero no está dado de alta, desmarcar y mostrar diálogo
                binding.tabTools.switchNotifications.isChecked = false
                showNotificationPermissionDialog()
            } else if (!isChecked && isNotificationAccessGranted()) {
                // Si el usuario lo desmarca, se le avisa y se le envía a los ajustes para revocarlo
                Toast.makeText(this, "Para desactivar, desmarca el acceso en Ajustes", Toast.LENGTH_SHORT).show()
                startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
            }
        }

        // Without listener access the card opens the same dialog as the switch; with access it
        // sends a test notification from a coroutine.
        binding.tabTools.cardNotifications.setOnClickListener {
            if (!isNotificationAccessGranted()) {
                showNotificationPermissionDialog()
            } else {
                lifecycleScope.launch {
                    sendTestNotification(this@MainActivity)
                }
            }
        }

        // Sincronizar Switch de Preferencia de Confirmación con la configuración
        binding.tabTools.switchAskBeforeAccept.isChecked = PulsarPhoneApp.instance.isFlydropAskBeforeAccept
        // Writes straight to the app-wide preference; the card below and onResume also set
        // isChecked, and those changes pass through here too.
        binding.tabTools.switchAskBeforeAccept.setOnCheckedChangeListener { _, isChecked ->
            PulsarPhoneApp.instance.isFlydropAskBeforeAccept = isChecked
        }

        // Alternar el switch de confirmación al hacer clic en la tarjeta
        binding.tabTools.cardFlydropSettings.setOnClickListener {
            // Flipping the switch fires its change listener, so the card and the switch share one
            // place where the preference is written.
            binding.tabTools.switchAskBeforeAccept.isChecked = !binding.tabTools.switchAskBeforeAccept.isChecked
        }

        // Control de Bloqueo de Suspensión del PC
        binding.tabTools.cardInhibitSleep.setOnClickListener {
            // The new state is taken from the switch, shown on it at once and then passed to
            // setSleepInhibit in a coroutine.
            val newState = !binding.tabTools.switchInhibitSleep.isChecked
            binding.tabTools.switchInhibitSleep.isChecked = newState
            lifecycleScope.launch {
                setSleepInhibit(newState)
            }
        }

        // Touchpad
        binding.tabTools.cardTouchpad.setOnClickListener {
            startActivity(Intent(this, TouchpadActivity::class.java))
        }

        // Bloqueo de Sesión de PC
        binding.tabTools.cardLockPc.setOnClickListener {
            lifecycleScope.launch {
                // The task is built with this activity and runs inside lifecycleScope, so it is
                // cancelled if the activity is destroyed.
                LockPcScreenTask(this@MainActivity).run()
            }
        }

        // Pestaña Vinculaciones
        binding.tabDevices.cardScanQr.setOnClickListener {
            startQrScanner()
        }

        binding.tabDevices.btnManualConnect.setOnClickListener {
            // A blank alias falls back to a default name, while the IP and token are required.
            val alias = binding.tabDevices.etManualAlias.text.toString().trim().ifEmpty { "Pulsar PC" }
            val ip = binding.tabDevices.etManualIp.text.toString().trim()
            val token = binding.tabDevices.etManualToken.text.toString().trim()
            
            if (ip.isEmpty() || token.isEmpty()) {
                Toast.makeText(this, "Introduce la IP y el Token del PC", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            // Manual entries always use port 8989 and pass no vpnIp, so that field keeps the
            // ConnectionConfig default.
            val config = ConnectionConfig(
                pcIp = ip,
                pcPort = 8989,
                token = token,
                pcAlias = alias
            )
            // The device is saved and made active in one call; the fields are then cleared, so a
            // second tap fails the empty check instead of saving the entry again.
            PulsarPhoneApp.instance.saveDevice(config, setActive = true)
            binding.tabDevices.etManualIp.text?.clear()
            binding.tabDevices.etManualToken.text?.clear()
            binding.tabDevices.etManualAlias.text?.clear()
            
            Toast.makeText(this, getString(R.string.pc_paired_success, alias), Toast.LENGTH_SHORT).show()
            refreshAll()
        }
    }

    /**
     * Shows the spinner on all three tabs, redraws status and apps, then the device list, the cast
     * label and the notification switch, and hides the spinners again.
     */
    fun refreshAll() {
        lifecycleScope.launch {
            binding.tabApps.swipeRefresh.isRefreshing = true
            binding.tabTools.swipeRefreshTools.isRefreshing = true
            binding.tabDevices.swipeRefreshDevices.isRefreshing = true
            refreshStatusAndApps()
            refreshDevicesTab()
            checkPhoneCastStatus()
            updateNotificationSyncButton()
            binding.tabApps.swipeRefresh.isRefreshing = false
            binding.tabTools.swipeRefreshTools.isRefreshing = false
            binding.tabDevices.swipeRefreshDevices.isRefreshing = false
        }
    }

    /**
     * Reads the secure setting that lists enabled notification-listener components; null means
     * none are enabled. Access counts as granted when this package's name appears anywhere in that
     * text.
     */
    private fun isNotificationAccessGranted(): Boolean {
        val flat = Settings.Secure.getString(contentResolver, "enabled_notification_listeners")
        return flat != null && flat.contains(packageName)
    }

    private fun updateNotificationSyncButton() {
        val enabled = isNotificationAccessGranted()
        // Setting the switch here also fires its listener, but because the value matches the real
        // access state, neither of its branches runs.
        binding.tabTools.switchNotifications.isChecked = enabled
        if (enabled) {
            binding.tabTools.tvNotificationTitle.text = getString(R.string.btn_notifications)
            binding.tabTools.tvNotificationSubtitle.text = getString(R.string.notifications_enabled)
        } else {
            binding.tabTools.tvNotificationTitle.text = getString(R.string.btn_notifications)
            binding.tabTools.tvNotificationSubtitle.text = getString(R.string.notifications_disabled)
        }
    }

    /**
     * Limits decoding to QR codes and uses a custom portrait capture activity without beep or
     * saved image; the result returns through qrScannerLauncher.
     */
    private fun startQrScanner() {
        val options = ScanOptions()
        options.setDesiredBarcodeFormats(ScanOptions.QR_CODE)
        options.setPrompt(getString(R.string.scan_qr_prompt))
        options.setCameraId(0) // Cámara trasera
        options.setBeepEnabled(false)
        options.setBarcodeImageEnabled(false)
        options.setOrientationLocked(false)
        options.setCaptureActivity(PortraitCaptureActivity::class.java)
        qrScannerLauncher.launch(options)
    }

    /**
     * Rebuilds the list from scratch on every call by removing all rows first, so rows and their
     * listeners never pile up. Each row's click lambdas capture that row's own device.
     */
    internal fun refreshDevicesTab() {
        val devices = PulsarPhoneApp.instance.savedDevices
        val activeId = PulsarPhoneApp.instance.activeDeviceId
        
        binding.tabDevices.containerSavedDevices.removeAllViews()
        
        // With no saved devices, a grey prompt is shown instead and the method returns early.
        if (devices.isEmpty()) {
            val emptyText = TextView(this).apply {
                text = getString(R.string.scan_qr_prompt)
                setTextColor(androidx.core.content.ContextCompat.getColor(this@MainActivity, android.R.color.darker_gray))
                setPadding(16, 24, 16, 24)
            }
            binding.tabDevices.containerSavedDevices.addView(emptyText)
            return
        }
        
        val inflater = android.view.LayoutInflater.from(this)
        for (device in devices) {
            val deviceBinding = ItemSavedDeviceBinding.inflate(inflater, binding.tabDevices.containerSavedDevices, false)
            deviceBinding.tvDeviceAlias.text = device.pcAlias
            deviceBinding.tvDeviceIp.text = "${device.pcIp}:${device.pcPort}"
            
            // With no stored active id, the first saved device is treated as active. Example:
            // devices [A, B] and activeId null gives A the badge and no connect button, while B
            // shows connect.
            val isActive = (device.id == activeId) || (activeId == null && device == devices.firstOrNull())
            deviceBinding.badgeActiveDevice.visibility = if (isActive) View.VISIBLE else View.GONE
            
            if (isActive) {
                deviceBinding.btnConnectThisDevice.visibility = View.GONE
            } else {
                deviceBinding.btnConnectThisDevice.visibility = View.VISIBLE
            }
            
            // 1. Reload / Restore device
            deviceBinding.btnReloadDevice.setOnClickListener {
                lifecycleScope.launch {
                    // Checks this row's device in a coroutine, whether or not it is the active
                    // one.
                    checkDeviceAndRefresh(this@MainActivity, device)
                }
            }
            
            // 2. Make Active Device
            deviceBinding.btnConnectThisDevice.setOnClickListener {
                // Switches the active device and then runs refreshAll, so status, apps and the
                // badges all follow the new selection.
                PulsarPhoneApp.instance.setActiveDevice(device.id)
                Toast.makeText(this, getString(R.string.device_switched, device.pcAlias), Toast.LENGTH_SHORT).show()
                refreshAll()
            }
            
            // 3. Remove Device
            deviceBinding.btnDeleteDevice.setOnClickListener {
                // Removal needs confirmation in a dialog; only the positive button removes the
                // device and refreshes, while cancel does nothing.
                com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.remove_device)
                    .setMessage(getString(R.string.remove_device_confirm, device.pcAlias))
                    .setPositiveButton(R.string.btn_remove) { _, _ ->
                        PulsarPhoneApp.instance.removeDevice(device.id)
                        Toast.makeText(this, "PC eliminado", Toast.LENGTH_SHORT).show()
                        refreshAll()
                    }
                    .setNegativeButton(R.string.btn_cancel, null)
                    .show()
            }
            
            binding.tabDevices.containerSavedDevices.addView(deviceBinding.root)
        }
    }

    private fun handleScannedUri(uriString: String) {
        // Parsear el link del tipo pulsar://pair?ip=...&port=...&token=...&alias=...
        val uri = Uri.parse(uriString)
        if (uri.scheme == "pulsar" && uri.host == "pair") {
            val ip = uri.getQueryParameter("ip") ?: ""
            val vpnIp = uri.getQueryParameter("vpn_ip") ?: ""
            val portStr = uri.getQueryParameter("port") ?: "8989"
            val token = uri.getQueryParameter("token") ?: ""
            val alias = uri.getQueryParameter("alias") ?: "Pulsar PC"
            
            // vpnIp is stored separately as well, even when ip is present and used as pcIp.
            val activeIp = ip.ifBlank { vpnIp }
            if (activeIp.isNotBlank() && token.isNotBlank()) {
                val config = ConnectionConfig(
                    pcIp = activeIp,
                    vpnIp = vpnIp,
                    pcPort = portStr.toIntOrNull() ?: 8989,
                    token = token,
                    pcAlias = alias
                )
                PulsarPhoneApp.instance.saveDevice(config, setActive = true)
                Toast.makeText(this, getString(R.string.pc_paired_success, alias), Toast.LENGTH_LONG).show()
                refreshAll()
                return
            }
        }
        // Reached for non-pair content and for pair links missing an address or token; nothing is
        // saved.
        Toast.makeText(this, uriString, Toast.LENGTH_SHORT).show()
    }

    /**
     * External pair links need an OK in a confirmation dialog before anything is saved. The dialog
     * repeats the ip-then-vpn_ip fallback so it shows the address that handleScannedUri will
     * store.
     */
    private fun handleDeepLink(intent: Intent) {
        val uri = intent.data
        if (uri != null) {
            if (uri.scheme == "pulsar" && uri.host == "pair") {
                // Los enlaces externos requieren que el usuario confirme la vinculación
                val alias = uri.getQueryParameter("alias") ?: "Pulsar PC"
                val ip = (uri.getQueryParameter("ip") ?: "").ifBlank { uri.getQueryParameter("vpn_ip") ?: "" }
                val port = uri.getQueryParameter("port") ?: "8989"
                com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                    .setTitle("Vincular PC")
                    .setMessage("¿Vincular y activar este PC?\n\n$alias\n$ip:$port")
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        handleScannedUri(uri.toString())
                    }
                    .setNegativeButton(R.string.btn_cancel, null)
                    .show()
            } else {
                // Non-pair URIs are never saved; handleScannedUri only displays them in a toast.
                handleScannedUri(uri.toString())
            }
        }
    }

    /**
     * The subtitle is set before the pairing check, so it shows the stored alias and IP even when
     * unpaired. The network part runs in its own coroutine: the apps are fetched only after a
     * successful ping.
     */
    private fun refreshStatusAndApps() {
        val config = PulsarPhoneApp.instance.config
        binding.topAppBar.subtitle = "${config.pcAlias} (${config.pcIp})"

        // Unpaired means no ping: the status shows disconnected, the app grid is emptied and the
        // count shows 0.
        if (!PulsarPhoneApp.instance.isConfigured()) {
            binding.tabTools.toolsStatusIndicator.backgroundTintList = androidx.core.content.ContextCompat.getColorStateList(this, R.color.status_disconnected)
            binding.tabTools.toolsStatusTitle.text = getString(R.string.vpn_disconnected)
            binding.tabTools.toolsStatusSubtitle.text = getString(R.string.scan_qr_to_pair)
            binding.tabApps.emptyAppsText.visibility = View.VISIBLE
            binding.tabApps.emptyAppsText.text = getString(R.string.scan_qr_to_see_apps)
            binding.tabApps.appsCount.text = getString(R.string.apps_count_format, 0)
            adapter.setApps(emptyList())
            return
        }

        lifecycleScope.launch {
            val isAlive = PulsarApiClient.ping()
            if (isAlive) {
                binding.tabTools.toolsStatusIndicator.backgroundTintList = androidx.core.content.ContextCompat.getColorStateList(this@MainActivity, R.color.status_connected)
                binding.tabTools.toolsStatusTitle.text = getString(R.string.pc_connected_status, config.pcAlias)
                binding.tabTools.toolsStatusSubtitle.text = getString(R.string.secure_tunnel_active, config.pcIp)

                // On success the current search text is applied again, so a refresh keeps the
                // user's filter.
                val appsResult = PulsarApiClient.getApps()
                if (appsResult.isSuccess) {
                    allApps = appsResult.getOrThrow()
                    val query = binding.tabApps.searchAppsInput.text?.toString() ?: ""
                    filterApps(query)
                } else {
                    // filterApps("") sets the scan prompt because the cache is empty, so the error
                    // text is written after it to replace that prompt.
                    allApps = emptyList()
                    filterApps("")
                    binding.tabApps.emptyAppsText.visibility = View.VISIBLE
                    binding.tabApps.emptyAppsText.text = getString(R.string.error_fetching_apps)
                }
            } else {
                // An unreachable PC clears the cached apps, so the grid never shows a list from a
                // PC that no longer answers.
                binding.tabTools.toolsStatusIndicator.backgroundTintList = androidx.core.content.ContextCompat.getColorStateList(this@MainActivity, R.color.status_disconnected)
                binding.tabTools.toolsStatusTitle.text = getString(R.string.pc_unresponsive_status, config.pcAlias)
                binding.tabTools.toolsStatusSubtitle.text = getString(R.string.check_pulsar_vpn_open, config.pcIp)
                allApps = emptyList()
                filterApps("")
            }
        }
    }

    /**
     * Keeps an app when the trimmed query is a case-insensitive substring of its name or of any
     * category. Example: " web " matches the name "WebCam" or the category "Web Browser". A blank
     * query shows the whole cache.
     */
    private fun filterApps(query: String) {
        val queryTrimmed = query.trim()
        val filteredList = if (queryTrimmed.isEmpty()) {
            allApps
        } else {
            allApps.filter { app ->
                app.name.contains(queryTrimmed, ignoreCase = true) ||
                app.categories.any { it.contains(queryTrimmed, ignoreCase = true) }
            }
        }
        adapter.setApps(filteredList)
        binding.tabApps.appsCount.text = getString(R.string.apps_count_format, filteredList.size)
        
        // There are three empty states. A filled cache with no match shows the no-results text
        // with the query, an empty cache shows the scan prompt, and otherwise the text is hidden.
        if (filteredList.isEmpty() && allApps.isNotEmpty()) {
            binding.tabApps.emptyAppsText.visibility = View.VISIBLE
            binding.tabApps.emptyAppsText.text = getString(R.string.no_apps_found_for, queryTrimmed)
        } else if (allApps.isEmpty()) {
            binding.tabApps.emptyAppsText.visibility = View.VISIBLE
            binding.tabApps.emptyAppsText.text = getString(R.string.scan_qr_to_see_apps)
        } else {
            binding.tabApps.emptyAppsText.visibility = View.GONE
        }
    }

    private fun launchPcApp(app: PcApp) {
        val config = PulsarPhoneApp.instance.config
        // The URL is built from the active config when the item is tapped, so switching devices
        // changes where later launches go.
        val broadwayUrl = "http://${config.pcIp}:${config.broadwayPort}"
        lifecycleScope.launch {
            launchPcAppRequest(app, this@MainActivity, broadwayUrl)
        }
    }

    /**
     * Only the first clip item's text is sent; non-text or blank content falls through to the
     * empty-clipboard toast.
     */
    private fun syncPhoneClipboardToPc() {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = clipboard.primaryClip
        if (clipData != null && clipData.itemCount > 0) {
            val text = clipData.getItemAt(0).text?.toString() ?: ""
            if (text.isNotBlank()) {
                lifecycleScope.launch {
                    SyncClipboardTask(text, this@MainActivity).run()
                }
                return
            }
        }
        Toast.makeText(this, getString(R.string.clipboard_empty), Toast.LENGTH_SHORT).show()
    }

    private fun startScreenCapture() {
        val mgr = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // The system consent screen's result is handled by mediaProjectionLauncher, which starts
        // the service only on RESULT_OK.
        mediaProjectionLauncher.launch(mgr.createScreenCaptureIntent())
    }

    /**
     * While streaming, a tap stops the local service, tells the PC through StopPhoneCastTask and
     * resets the label. Otherwise capture starts only if the accessibility service is enabled; if
     * not, the dialog is shown.
     */
    private fun togglePhoneCastToPc() {
        if (PhoneStreamService.isStreaming()) {
            PhoneStreamService.stop(this)
            lifecycleScope.launch { StopPhoneCastTask().run() }
            Toast.makeText(this, getString(R.string.phone_cast_stopped), Toast.LENGTH_SHORT).show()
            binding.tabTools.tvCastPhoneTitle.text = getString(R.string.btn_cast_to_pc)
            return
        }

        // Verificar permiso de Accesibilidad antes de iniciar la captura
        if (!PulsarAccessibilityService.isServiceEnabled(this)) {
            showAccessibilityPermissionDialog()
        } else {
            startScreenCapture()
        }
    }

    /**
     * If the app-details screen cannot be opened, a toast naming the package is shown instead.
     */
    private fun openAppDetailsSettings() {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", packageName, null)
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "Ajustes de la aplicación: $packageName", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds a three-button dialog: step 1 opens this app's details screen, step 2 opens
     * accessibility settings, and the secondary button closes the dialog and starts screen capture
     * anyway.
     */
    private fun showAccessibilityPermissionDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_restricted_permission, null)
        val tvTitle = view.findViewById<TextView>(R.id.tvDialogTitle)
        val tvMessage = view.findViewById<TextView>(R.id.tvDialogMessage)
        val btnStep1 = view.findViewById<com.google.android.material.button.MaterialButton>(R.id.btnStep1)
        val btnStep2 = view.findViewById<com.google.android.material.button.MaterialButton>(R.id.btnStep2)
        val btnSecondary = view.findViewById<com.google.android.material.button.MaterialButton>(R.id.btnSecondary)

        tvTitle.text = getString(R.string.perm_dialog_accessibility_title)
        tvMessage.text = getString(R.string.perm_dialog_accessibility_msg)
        btnStep1.text = getString(R.string.perm_step1_unlock)
        btnStep2.text = getString(R.string.perm_step2_accessibility)
        btnSecondary.text = getString(R.string.btn_view_only)

        // Step 2 is disabled and marked done when the service is already enabled;
        // togglePhoneCastToPc only opens this dialog when it is not.
        if (PulsarAccessibilityService.isServiceEnabled(this)) {
            btnStep2.isEnabled = false
            btnStep2.text = "✓ " + getString(R.string.perm_step2_already_granted)
        }

        // The dialog is created before the listeners are attached so their lambdas can dismiss it.
        val dialog = com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setView(view)
            .create()

        btnStep1.setOnClickListener {
            openAppDetailsSettings()
        }

        btnStep2.setOnClickListener {
            dialog.dismiss()
            PulsarAccessibilityService.openAccessibilitySettings(this)
        }

        btnSecondary.setOnClickListener {
            dialog.dismiss()
            startScreenCapture()
        }

        dialog.show()
    }

    /**
     * Uses the same layout and flow as the accessibility dialog. Here step 2 opens the
     * notification-listener settings and the secondary button only closes the dialog.
     */
    private fun showNotificationPermissionDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_restricted_permission, null)
        val tvTitle = view.findViewById<TextView>(R.id.tvDialogTitle)
        val tvMessage = view.findViewById<TextView>(R.id.tvDialogMessage)
        val btnStep1 = view.findViewById<com.google.android.material.button.MaterialButton>(R.id.btnStep1)
        val btnStep2 = view.findViewById<com.google.android.material.button.MaterialButton>(R.id.btnStep2)
        val btnSecondary = view.findViewById<com.google.android.material.button.MaterialButton>(R.id.btnSecondary)

        tvTitle.text = getString(R.string.perm_dialog_notifications_title)
        tvMessage.text = getString(R.string.perm_dialog_notifications_msg)
        btnStep1.text = getString(R.string.perm_step1_unlock)
        btnStep2.text = getString(R.string.perm_step2_notifications)
        btnSecondary.text = getString(android.R.string.cancel)

        if (isNotificationAccessGranted()) {
            btnStep2.isEnabled = false
            btnStep2.text = "✓ " + getString(R.string.perm_step2_already_granted)
        }

        val dialog = com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setView(view)
            .create()

        btnStep1.setOnClickListener {
            openAppDetailsSettings()
        }

        btnStep2.setOnClickListener {
            dialog.dismiss()
            // Access is checked again in onResume via updateNotificationSyncButton when the user
            // returns from settings.
            startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
        }

        btnSecondary.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Derives the cast card label only from the service's streaming flag, so it stays correct
     * after the service is started or stopped elsewhere.
     */
    private fun checkPhoneCastStatus() {
        val isStreaming = PhoneStreamService.isStreaming()
        if (isStreaming) {
            binding.tabTools.tvCastPhoneTitle.text = getString(R.string.btn_stop_cast)
        } else {
            binding.tabTools.tvCastPhoneTitle.text = getString(R.string.btn_cast_to_pc)
        }
    }

    /**
     * The call inside the coroutine has three arguments, so it resolves to a different
     * sendSelectedFilesToPc and not to this one-argument member.
     */
    private fun sendSelectedFilesToPc(uris: List<Uri>) {
        if (uris.isEmpty()) return
        
        val count = uris.size
        Toast.makeText(this, getString(R.string.sending_multiple_files, count), Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            sendSelectedFilesToPc(this@MainActivity, uris, count)
        }
    }

    internal fun getFileName(uri: Uri): String? {
        var result: String? = null
        if (uri.scheme == "content") {
            val cursor = contentResolver.query(uri, null, null, null, null)
            // use closes the cursor even if reading the row throws.
            cursor?.use {
                if (it.moveToFirst()) {
                    val idx = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    if (idx >= 0) {
                        result = it.getString(idx)
                    }
                }
            }
        }
        if (result == null) {
            result = uri.path
            val cut = result?.lastIndexOf('/') ?: -1
            if (cut != -1 && result != null) {
                result = result.substring(cut + 1)
            }
        }
        return result
    }
}
