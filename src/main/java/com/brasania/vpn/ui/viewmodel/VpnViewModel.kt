/*
 * Holds the app's VPN screen state in one StateFlow and sends one-shot UI events through a
 * SharedFlow, fed by preference flows, the tunnel service's shared state and network calls to the
 * API client. A connect runs as one job: it resolves the target to a server under the Pro rules,
 * fetches a tunnel profile, and asks for VPN permission if needed, parking the server and profile
 * until onVpnPermissionResult. It then starts the service, polls its state for up to 22 seconds,
 * looks up the exit location, saves the session and starts a ping loop. disconnect and failConnect
 * stop the service and clear the saved session. Startup restores a running tunnel, loads the
 * catalog, refreshes Pro status with an hourly check, and looks for a newer release.
 */
package com.brasania.vpn.ui.viewmodel

import android.app.Application
import android.content.Intent
import android.net.VpnService
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brasania.vpn.data.CatalogRepository
import com.brasania.vpn.data.PashaApiClient
import com.brasania.vpn.data.PreferencesStore
import com.brasania.vpn.domain.CatalogCore
import com.brasania.vpn.domain.ProCore
import com.brasania.vpn.model.ActiveVpnSession
import com.brasania.vpn.model.CatalogServer
import com.brasania.vpn.model.OvpnTunnelConfig
import com.brasania.vpn.model.ProState
import com.brasania.vpn.model.Protocol
import com.brasania.vpn.model.RedeemOutcome
import com.brasania.vpn.model.Region
import com.brasania.vpn.model.SpeedPhase
import com.brasania.vpn.model.SpeedResult
import com.brasania.vpn.model.Target
import com.brasania.vpn.model.Telemetry
import com.brasania.vpn.model.Tier
import com.brasania.vpn.model.TierFilter
import com.brasania.vpn.model.TunnelServer
import com.brasania.vpn.model.VirtualLocation
import com.brasania.vpn.model.VpnStatus
import com.brasania.vpn.vpn.PashaVpnService
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VpnViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * prefs, _uiState, _events, pingJob and a few methods are internal rather than private, so
     * other code in the module can reach them.
     */
    internal val prefs = PreferencesStore(application)
    private val catalogRepo = CatalogRepository(application)
    private val api = PashaApiClient()

    /**
     * Every change goes through update with copy, so writes from concurrent coroutines each apply
     * to the latest state instead of overwriting one another.
     */
    internal val _uiState = MutableStateFlow(VpnUiState())
    val uiState: StateFlow<VpnUiState> = _uiState.asStateFlow()

    /**
     * The 16 extra slots let tryEmit succeed without suspending while a collector is slow. With no
     * replay, an event emitted while nothing collects is lost.
     */
    internal val _events = MutableSharedFlow<UiEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<UiEvent> = _events.asSharedFlow()

    private var connectJob: Job? = null
    internal var pingJob: Job? = null
    private var speedJob: Job? = null
    private var lastConnectCheckAt: Long = 0L
    /**
     * These two hold the resolved server and profile between connect asking for VPN permission and
     * onVpnPermissionResult. Each connect clears both before it starts.
     */
    private var pendingPreparedServer: TunnelServer? = null
    private var pendingTunnelConfig: OvpnTunnelConfig? = null

    /**
     * Each call only launches coroutines in viewModelScope, so init does not wait on any of them.
     * All of them are cancelled when the view model is cleared.
     */
    init {
        observePreferences()
        observeTunnelService()
        initializeStartupData()
    }

    /**
     * Each preference flow has its own collector that overwrites one field of the UI state, so
     * values saved through prefs reach the UI by this path and not by the setters below.
     */
    private fun observePreferences() {
        viewModelScope.launch { prefs.protocolFlow.collect { value -> _uiState.update { it.copy(protocol = value) } } }
        viewModelScope.launch { prefs.killSwitchFlow.collect { value -> _uiState.update { it.copy(killSwitch = value) } } }
        viewModelScope.launch { prefs.dnsBlockFlow.collect { value -> _uiState.update { it.copy(dnsBlock = value) } } }
        viewModelScope.launch { prefs.targetFlow.collect { value -> _uiState.update { it.copy(target = value) } } }
        viewModelScope.launch { prefs.favoritesFlow.collect { value -> _uiState.update { it.copy(favorites = value) } } }
        viewModelScope.launch { prefs.proStateFlow.collect { savedPro -> _uiState.update { it.copy(pro = savedPro) } } }
        viewModelScope.launch { prefs.speedHistoryFlow.collect { history -> _uiState.update { it.copy(speedHistory = history) } } }
    }

    private fun observeTunnelService() {
        // Every tunnel snapshot the service publishes goes to a TunnelSnapshotCollector that is
        // given this view model.
        viewModelScope.launch { PashaVpnService.tunnelState.collect(TunnelSnapshotCollector(this@VpnViewModel)) }
    }

    /**
     * Activity is checked before and after the lookup because the lookup suspends and a tunnel may
     * come up meanwhile. realLocation is written only when no tunnel is active once the lookup
     * returns, and isLocationUnknown is cleared on every path.
     */
    internal fun refreshRealLocationWhenDisconnected() {
        viewModelScope.launch {
            if (PashaVpnService.isVpnCurrentlyActive(getApplication())) {
                _uiState.update { it.copy(isLocationUnknown = false) }
                return@launch
            }
            val loc = api.lookupLocation()
            if (!PashaVpnService.isVpnCurrentlyActive(getApplication()) && loc != null) {
                _uiState.update { it.copy(realLocation = loc, isLocationUnknown = false) }
            } else {
                _uiState.update { it.copy(isLocationUnknown = false) }
            }
        }
    }

    /**
     * The device id is written to state before refreshPro runs, so refreshPro reads it from state,
     * and the hourly check is started only after that first refresh is launched.
     */
    private fun initializeStartupData() {
        syncActiveTunnelState()
        loadCatalog()
        viewModelScope.launch {
            val deviceId = prefs.getOrCreateDeviceId()
            _uiState.update { it.copy(deviceId = deviceId) }
            refreshPro()
            schedulePeriodicProCheck()
        }
        refreshRealLocationWhenDisconnected()
        viewModelScope.launch {
            // The release check waits 2.5 seconds and offers the update only when its version
            // differs from the tag the user dismissed.
            delay(2500)
            api.checkLatestRelease()?.let { release ->
                val dismissed = prefs.getDismissedUpdateTag()
                if (dismissed != release.version) {
                    _uiState.update { it.copy(availableUpdate = release) }
                }
            }
        }
    }

    /**
     * Wakes every hour and refreshes when the last check is over 24 hours old or the expiry has
     * passed. A missing or unparseable checkedAt counts as 0, which always triggers a refresh. An
     * unparseable expiresAt counts as not expired. Example: checked 25 hours ago gives 90,000,000
     * ms, above 86,400,000, so refreshPro runs.
     */
    private fun schedulePeriodicProCheck() {
        viewModelScope.launch {
            while (isActive) {
                delay(60 * 60 * 1000)
                val checkedAt = _uiState.value.pro.checkedAt
                val checkedMs = checkedAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: 0L
                val expired = _uiState.value.pro.expiresAt?.let { runCatching { Instant.parse(it).toEpochMilli() < System.currentTimeMillis() }.getOrDefault(false) } ?: false
                if (System.currentTimeMillis() - checkedMs > 24 * 60 * 60 * 1000 || expired) refreshPro()
            }
        }
    }

    /**
     * When the service reports no active tunnel, a leftover saved session is cleared. Otherwise
     * each restored value is taken from the live snapshot first, then from the saved session, then
     * from the current UI state, and connectedAt falls back to now.
     */
    fun syncActiveTunnelState() {
        viewModelScope.launch {
            // Restoring a running tunnel is best effort; any failure leaves the state as it is.
            try {
                val saved = runCatching { prefs.getActiveSession() }.getOrNull()
                val active = PashaVpnService.syncStateOnAppLaunch(getApplication(), saved)
                if (!active) {
                    if (saved != null) runCatching { prefs.saveActiveSession(null) }
                    return@launch
                }
                val snap = PashaVpnService.tunnelState.value
                val restoredServer = snap.activeServer ?: saved?.server ?: _uiState.value.activeServer
                val restoredVirtual = snap.virtualLocation ?: saved?.virtual ?: _uiState.value.virtual
                val restoredConnectedAt = snap.connectedAt ?: saved?.connectedAt ?: _uiState.value.connectedAt ?: System.currentTimeMillis()
                // Captured before the update, so the ping loop starts only on a change into
                // CONNECTED and is not restarted when the state was already connected.
                val wasConnected = _uiState.value.status == VpnStatus.CONNECTED
                _uiState.update {
                    it.copy(status = if (snap.status == VpnStatus.CONNECTING) VpnStatus.CONNECTING else VpnStatus.CONNECTED, stageMessage = if (snap.status == VpnStatus.CONNECTING) snap.stageMessage else null, errorMessage = null, activeServer = restoredServer, connectedAt = restoredConnectedAt, virtual = restoredVirtual, isLocationUnknown = false)
                }
                if (!wasConnected && _uiState.value.status == VpnStatus.CONNECTED) startTelemetryPingLoop()
                // With no known exit location, one is looked up and saved to the service and
                // prefs. Blank lookup fields fall back to server values, and the city to the name
                // text before "•", so "Frankfurt • 2" gives "Frankfurt".
                if (restoredVirtual == null && restoredServer != null && _uiState.value.status == VpnStatus.CONNECTED) {
                    val liveExitGeo = api.lookupLocation()
                    val fallbackCity = restoredServer.name.substringBefore("•").trim()
                    val vl = VirtualLocation(ip = liveExitGeo?.ip, city = liveExitGeo?.city?.ifBlank { fallbackCity } ?: fallbackCity, country = liveExitGeo?.country?.ifBlank { restoredServer.country } ?: restoredServer.country, countryCode = liveExitGeo?.countryCode?.ifBlank { restoredServer.cc } ?: restoredServer.cc)
                    PashaVpnService.updateConnectedSession(restoredServer, vl, restoredConnectedAt)
                    runCatching { prefs.saveActiveSession(ActiveVpnSession(restoredServer, restoredConnectedAt, vl)) }
                    _uiState.update { it.copy(virtual = vl) }
                }
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * On failure the previous catalog stays in state, and only the loading and error flags change.
     */
    fun loadCatalog() {
        viewModelScope.launch {
            _uiState.update { it.copy(isCatalogLoading = true, catalogError = false) }
            runCatching { catalogRepo.loadCatalog() }
                .onSuccess { payload -> _uiState.update { it.copy(catalog = payload, isCatalogLoading = false, catalogError = false) } }
                .onFailure { _uiState.update { it.copy(isCatalogLoading = false, catalogError = true) } }
        }
    }

    /**
     * Returns null when the catalog is not loaded yet or no server has that id.
     */
    fun serverById(id: Int): CatalogServer? = _uiState.value.catalog?.servers?.firstOrNull { it.id == id }
    fun setSearchQuery(q: String) = _uiState.update { it.copy(searchQuery = q) }
    fun setSelectedCountry(country: String?) = _uiState.update { it.copy(selectedCountry = country) }
    fun setSelectedTier(tier: TierFilter) = _uiState.update { it.copy(selectedTier = tier) }
    fun setSelectedRegion(region: Region) = _uiState.update { it.copy(selectedRegion = region) }
    fun clearServerFilters() = _uiState.update { it.copy(searchQuery = "", selectedCountry = null, selectedTier = TierFilter.ALL, selectedRegion = Region.ALL) }
    fun toggleFavorite(id: Int) { viewModelScope.launch { prefs.toggleFavorite(id) } }
    /**
     * These setters only write prefs, and the running tunnel keeps its old settings. When
     * connected, the user gets a message with a reconnect action.
     */
    fun setProtocol(protocol: Protocol) { viewModelScope.launch { prefs.setProtocol(protocol); notifyReconnectIfConnected() } }
    fun setKillSwitch(enabled: Boolean) { viewModelScope.launch { prefs.setKillSwitch(enabled); notifyReconnectIfConnected() } }
    fun setDnsBlock(enabled: Boolean) { viewModelScope.launch { prefs.setDnsBlock(enabled); notifyReconnectIfConnected() } }

    private fun notifyReconnectIfConnected() {
        if (_uiState.value.status == VpnStatus.CONNECTED) {
            _events.tryEmit(UiEvent.ShowMessage(title = "Setting saved", description = "Reconnect to apply it to the current connection.", actionLabel = "Reconnect", isReconnectAction = true))
        }
    }

    /**
     * A null response only clears the loading flag and leaves the Pro state as it was. A non-null
     * one replaces it, but devicesUsed and maxDevices are kept from the current state.
     */
    fun refreshPro() {
        viewModelScope.launch {
            val id = _uiState.value.deviceId ?: prefs.getOrCreateDeviceId()
            _uiState.update { it.copy(isProLoading = true) }
            val st = api.fetchProStatus(id)
            _uiState.update { it.copy(isProLoading = false) }
            if (st != null) applyProState(st.copy(devicesUsed = _uiState.value.pro.devicesUsed, maxDevices = _uiState.value.pro.maxDevices))
        }
    }

    /**
     * Suspends, so the caller supplies the scope. Only a Success outcome changes the saved and
     * shown Pro state, and every outcome is returned to the caller as it came.
     */
    suspend fun redeem(rawCode: String): RedeemOutcome {
        val code = ProCore.normalizeCode(rawCode)
        val id = _uiState.value.deviceId ?: prefs.getOrCreateDeviceId()
        val outcome = api.redeemCode(code, id)
        if (outcome is RedeemOutcome.Success) applyProState(outcome.state)
        return outcome
    }

    /**
     * Saves before updating state. Only a change from active to inactive shows the message, and it
     * also disconnects when the connected server is a Pro server.
     */
    private suspend fun applyProState(next: ProState) {
        val wasActive = _uiState.value.pro.active
        prefs.saveProState(next)
        _uiState.update { it.copy(pro = next) }
        if (wasActive && !next.active) {
            _events.tryEmit(UiEvent.ShowMessage(title = "Your Pro access has ended", description = "Free servers are still available."))
            if (_uiState.value.activeServer?.tier == Tier.PRO && _uiState.value.status == VpnStatus.CONNECTED) disconnect()
        }
    }

    /**
     * A press during PREPARING or CONNECTING cancels the attempt through disconnect, and a press
     * during DISCONNECTING is ignored.
     */
    fun onConnectButtonPress() {
        when (_uiState.value.status) {
            VpnStatus.CONNECTED, VpnStatus.PREPARING, VpnStatus.CONNECTING -> disconnect()
            VpnStatus.DISCONNECTED -> connect()
            VpnStatus.DISCONNECTING -> Unit
        }
    }

    /**
     * Cancels any earlier connect and ping loop and clears the parked permission data, so a later
     * permission result finds no server and fails. A connected tunnel is stopped before the new
     * one is prepared.
     */
    fun connect(nextTarget: Target? = null, navigateHomeOnStart: Boolean = false) {
        val want = nextTarget ?: _uiState.value.target
        viewModelScope.launch { prefs.setTarget(want) }
        connectJob?.cancel()
        pingJob?.cancel()
        pendingPreparedServer = null
        pendingTunnelConfig = null

        if (_uiState.value.status == VpnStatus.CONNECTED) {
            PashaVpnService.stopService(getApplication())
        }

        connectJob = viewModelScope.launch {
            // The catalog and Pro flag are read once here, so changes made while connecting do not
            // affect this attempt.
            val servers = _uiState.value.catalog?.servers.orEmpty()
            val isPro = _uiState.value.pro.active
            _uiState.update { it.copy(status = VpnStatus.PREPARING, stageMessage = "Preparing secure configuration", errorMessage = null, target = want, connectedAt = null, virtual = null) }
            // Each branch either yields a TunnelServer or ends the job through handleProRequired
            // or failConnect. A random pick can still be null, which is caught below.
            val resolvedServer = when (want) {
                is Target.Random -> {
                    if (!isPro) return@launch handleProRequired("Random location is a Pro feature.")
                    CatalogCore.pickRandomServer(servers, true)?.let { TunnelServer(it.id, it.label, it.country, it.cc, it.tier, it.slug, it.rawName) }
                }
                is Target.Server -> {
                    val found = servers.firstOrNull { it.id == want.id }
                    if (found == null) return@launch failConnect("That server is no longer available.")
                    if (found.tier == Tier.PRO && !isPro) return@launch handleProRequired(found.label + " is a Pro server.")
                    TunnelServer(found.id, found.label, found.country, found.cc, found.tier, found.slug, found.rawName)
                }
                is Target.Country -> {
                    val picked = CatalogCore.pickBestServer(servers, isPro, want.country)
                    if (picked == null) {
                        // For a non-Pro user, a country that is in the catalog but yields no pick
                        // gets the Pro prompt instead of the unavailable error.
                        if (!isPro && servers.any { it.country == want.country }) return@launch handleProRequired(want.country + " is available with Pro.")
                        return@launch failConnect("That server is no longer available.")
                    }
                    TunnelServer(picked.id, picked.label, picked.country, picked.cc, picked.tier, picked.slug, picked.rawName)
                }
                is Target.Smart -> {
                    val picked = CatalogCore.pickBestServer(servers, isPro) ?: return@launch failConnect("No servers are available right now.")
                    TunnelServer(picked.id, picked.label, picked.country, picked.cc, picked.tier, picked.slug, picked.rawName)
                }
            }
            if (resolvedServer == null) return@launch failConnect("No server answered. Please try again.")
            if (navigateHomeOnStart) _events.tryEmit(UiEvent.NavigateHome)
            _uiState.update { it.copy(status = VpnStatus.CONNECTING, stageMessage = "Fetching encrypted tunnel profile", activeServer = resolvedServer) }
            // The protocol, kill switch and DNS block values in this snapshot are the ones sent
            // with the profile request.
            val stateForFetch = _uiState.value
            // A random target falls back to the resolved server's own profile when no random profile comes back.
            val tunnelConfig = (if (want is Target.Random) {
                api.fetchRandomOvpnConfig(
                    killSwitch = stateForFetch.killSwitch,
                    dnsBlock = stateForFetch.dnsBlock
                )
            } else {
                null
            }) ?: api.fetchServerOvpnConfig(
                resolvedServer.slug,
                resolvedServer.rawName.ifBlank { resolvedServer.name },
                resolvedServer.country,
                stateForFetch.protocol,
                stateForFetch.killSwitch,
                stateForFetch.dnsBlock
            ) ?: return@launch failConnect("Could not fetch server configuration. Check your connection and try again.")

            _uiState.update { it.copy(stageMessage = "Establishing encrypted tunnel") }

            // prepare returns an intent when the user must still grant VPN consent, and null when
            // consent is already given. In the first case the job ends here and
            // onVpnPermissionResult resumes the flow.
            val prepareIntent = VpnService.prepare(getApplication())
            if (prepareIntent != null) {
                pendingPreparedServer = resolvedServer
                pendingTunnelConfig = tunnelConfig
                _events.tryEmit(UiEvent.RequestVpnPermission(prepareIntent))
                return@launch
            }

            proceedWithEstablishedTunnel(resolvedServer, tunnelConfig)
        }
    }

    /**
     * The parked values are cleared before branching, so a repeated result cannot start the same
     * server twice. A grant with nothing parked also ends in failConnect.
     */
    fun onVpnPermissionResult(granted: Boolean) {
        val server = pendingPreparedServer
        val tunnelConfig = pendingTunnelConfig
        pendingPreparedServer = null
        pendingTunnelConfig = null
        if (granted && server != null) {
            connectJob = viewModelScope.launch { proceedWithEstablishedTunnel(server, tunnelConfig) }
        } else {
            failConnect("VPN permission was not granted.")
        }
    }

    private suspend fun proceedWithEstablishedTunnel(server: TunnelServer, tunnelConfig: OvpnTunnelConfig?) {
        // A missing profile or a blank config text fails before the service is started.
        if (tunnelConfig == null || tunnelConfig.ovpnConfig.isNullOrBlank()) {
            failConnect("Invalid server configuration. Please try another server.")
            return
        }
        val started = PashaVpnService.startService(
            getApplication(),
            "${server.country} · ${server.name}",
            _uiState.value.dnsBlock,
            tunnelConfig.ovpnConfig,
            tunnelConfig.remoteHost,
            tunnelConfig.remotePort,
            tunnelConfig.protocol,
            server
        )
        if (!started) {
            failConnect("Couldn't start OpenVPN engine.")
            return
        }

        // Polls every 150 ms while waited is below 22,000, which is at most 147 polls. A
        // DISCONNECTED status is ignored for the first 2000 ms, so a snapshot not yet updated
        // after start does not end the wait. Stage messages from the service are copied to the UI.
        var waited = 0
        while (PashaVpnService.tunnelState.value.status != VpnStatus.CONNECTED && waited < 22_000) {
            val snap = PashaVpnService.tunnelState.value
            if (waited >= 2000 && snap.status == VpnStatus.DISCONNECTED) break
            snap.stageMessage?.let { msg -> _uiState.update { it.copy(stageMessage = msg) } }
            delay(150)
            waited += 150
        }

        if (PashaVpnService.tunnelState.value.status != VpnStatus.CONNECTED) {
            // The service's disconnect reason is shown when there is one, and otherwise a timeout
            // message.
            val reason = PashaVpnService.tunnelState.value.disconnectReason
                ?: "Server handshake timed out. Try another server or switch protocol (UDP/TCP)."
            failConnect(reason)
            return
        }

        // The session is saved once without an exit location right after connecting, so a restore
        // can find it, and saved again below with the location.
        val connectedAt = PashaVpnService.tunnelState.value.connectedAt ?: System.currentTimeMillis()
        PashaVpnService.updateConnectedSession(server, null, connectedAt)
        prefs.saveActiveSession(ActiveVpnSession(server, connectedAt, null))

        _uiState.update { it.copy(stageMessage = "Verifying exit IP through tunnel") }
        delay(400)

        // A lookup through the tunnel comes first, then a lookup of the remote host. The shown IP
        // falls back to the remote host itself.
        val liveExitGeo = api.lookupLocation() ?: api.lookupLocation(tunnelConfig.remoteHost)
        val fallbackCity = server.name.substringBefore("•").trim()
        val vl = VirtualLocation(
            ip = liveExitGeo?.ip ?: tunnelConfig.remoteHost,
            city = liveExitGeo?.city?.ifBlank { fallbackCity } ?: fallbackCity,
            country = liveExitGeo?.country?.ifBlank { server.country } ?: server.country,
            countryCode = liveExitGeo?.countryCode?.ifBlank { server.cc } ?: server.cc
        )
        PashaVpnService.updateConnectedSession(server, vl, connectedAt)
        prefs.saveActiveSession(ActiveVpnSession(server, connectedAt, vl))

        lastConnectCheckAt = System.currentTimeMillis()
        _uiState.update {
            it.copy(
                status = VpnStatus.CONNECTED,
                stageMessage = null,
                activeServer = server,
                connectedAt = connectedAt,
                virtual = vl,
                telemetry = Telemetry()
            )
        }
        startTelemetryPingLoop()
    }

    /**
     * Cancelling first keeps a single loop. The loop pings every 3 seconds and ends by itself once
     * the status leaves CONNECTED.
     */
    internal fun startTelemetryPingLoop() {
        pingJob?.cancel()
        pingJob = viewModelScope.launch {
            while (isActive && _uiState.value.status == VpnStatus.CONNECTED) {
                val ms = api.pingOnce()
                _uiState.update { s -> s.copy(telemetry = s.telemetry.copy(pingMs = ms)) }
                delay(3000)
            }
        }
    }

    /**
     * The jobs are cancelled even when the early return is taken. That return happens only when
     * the UI is disconnected and the service also reports no active tunnel.
     */
    fun disconnect() {
        connectJob?.cancel()
        pingJob?.cancel()
        pendingPreparedServer = null
        if (_uiState.value.status == VpnStatus.DISCONNECTED && !PashaVpnService.isVpnCurrentlyActive(getApplication())) return
        viewModelScope.launch {
            // The saved session is cleared before the service stops. The 350 ms pause comes before
            // the state is reset, and the real location is looked up again after the reset.
            _uiState.update { it.copy(status = VpnStatus.DISCONNECTING, stageMessage = "Disconnecting") }
            prefs.saveActiveSession(null)
            PashaVpnService.stopService(getApplication())
            delay(350)
            _uiState.update { it.copy(status = VpnStatus.DISCONNECTED, stageMessage = null, activeServer = null, connectedAt = null, virtual = null, telemetry = Telemetry()) }
            refreshRealLocationWhenDisconnected()
        }
    }

    /**
     * Resets the status without setting errorMessage and without stopping the service. It emits
     * the message first, then the navigation event.
     */
    private fun handleProRequired(message: String) {
        _uiState.update { it.copy(status = VpnStatus.DISCONNECTED, stageMessage = null, activeServer = null) }
        _events.tryEmit(UiEvent.ShowMessage(title = message, description = "Unlock every server with PASHA VPN Pro.", actionLabel = "Go Pro", actionRoute = "pro"))
        _events.tryEmit(UiEvent.NavigatePro)
    }

    /**
     * Clearing the saved session runs in its own coroutine, while stopping the service and
     * resetting state happen at once.
     */
    private fun failConnect(message: String) {
        viewModelScope.launch { prefs.saveActiveSession(null) }
        PashaVpnService.stopService(getApplication())
        _uiState.update { it.copy(status = VpnStatus.DISCONNECTED, stageMessage = null, errorMessage = message, activeServer = null) }
        _events.tryEmit(UiEvent.ShowMessage(title = message))
    }

    fun openAndroidVpnSettings() {
        // NEW_TASK is needed because the activity is started from the application context and not
        // from an Activity. If no screen handles the intent, the user is told the settings path
        // instead.
        val intent = Intent("android.settings.VPN_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { getApplication<Application>().startActivity(intent) }
            .onFailure { _events.tryEmit(UiEvent.ShowMessage("Open Android Settings → Network & internet → VPN → PASHA VPN.")) }
    }

    /**
     * Returns early while a ping, download or upload phase runs, so only one test runs at a time.
     * Any exception moves the phase to ERROR. The stored result records whether the VPN was
     * connected when the upload ended.
     */
    fun runSpeedTest() {
        val phase = _uiState.value.speedPhase
        if (phase == SpeedPhase.PING || phase == SpeedPhase.DOWNLOAD || phase == SpeedPhase.UPLOAD) return
        speedJob?.cancel()
        speedJob = viewModelScope.launch {
            _uiState.update { it.copy(speedPhase = SpeedPhase.PING, speedGaugeMbps = 0.0, speedPingResult = null, speedJitterResult = null, speedDownResult = null, speedUpResult = null) }
            try {
                val (ping, jitter) = api.measurePing()
                _uiState.update { it.copy(speedPhase = SpeedPhase.DOWNLOAD, speedPingResult = ping, speedJitterResult = jitter) }
                // speedGaugeMbps drives the live gauge for both download and upload. It is reset
                // to 0.0 between phases and ends holding the upload result.
                val down = api.measureDownload({ mbps -> _uiState.update { s -> s.copy(speedGaugeMbps = mbps) } })
                _uiState.update { it.copy(speedPhase = SpeedPhase.UPLOAD, speedGaugeMbps = 0.0, speedDownResult = down) }
                val up = api.measureUpload({ mbps -> _uiState.update { s -> s.copy(speedGaugeMbps = mbps) } })
                val vpnConnected = _uiState.value.status == VpnStatus.CONNECTED
                val result = SpeedResult(ping, jitter, down, up, System.currentTimeMillis(), vpnConnected)
                prefs.addSpeedResult(result)
                _uiState.update { it.copy(speedPhase = SpeedPhase.DONE, speedUpResult = up, speedGaugeMbps = up) }
            } catch (e: Exception) {
                _uiState.update { it.copy(speedPhase = SpeedPhase.ERROR, speedGaugeMbps = 0.0) }
            }
        }
    }

    /**
     * The stored tag stops the startup check from offering this version again, while
     * closeUpdateDialog hides it only until the next launch.
     */
    fun dismissUpdateLater(version: String) {
        viewModelScope.launch { prefs.setDismissedUpdateTag(version); _uiState.update { it.copy(availableUpdate = null) } }
    }

    fun closeUpdateDialog() = _uiState.update { it.copy(availableUpdate = null) }
}
