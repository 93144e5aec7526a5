package com.brasania.vpn.ui.viewmodel

import com.brasania.vpn.model.CatalogPayload
import com.brasania.vpn.model.GeoInfo
import com.brasania.vpn.model.ProState
import com.brasania.vpn.model.Protocol
import com.brasania.vpn.model.Region
import com.brasania.vpn.model.ReleaseInfo
import com.brasania.vpn.model.SpeedPhase
import com.brasania.vpn.model.SpeedResult
import com.brasania.vpn.model.Target
import com.brasania.vpn.model.Telemetry
import com.brasania.vpn.model.TierFilter
import com.brasania.vpn.model.TunnelServer
import com.brasania.vpn.model.VirtualLocation
import com.brasania.vpn.model.VpnStatus

/** Immutable snapshot of everything the UI renders. */
data class VpnUiState(
    val catalog: CatalogPayload? = null,
    val isCatalogLoading: Boolean = true,
    val catalogError: Boolean = false,
    val status: VpnStatus = VpnStatus.DISCONNECTED,
    val stageMessage: String? = null,
    val errorMessage: String? = null,
    val target: Target = Target.Smart,
    val activeServer: TunnelServer? = null,
    val connectedAt: Long? = null,
    val virtual: VirtualLocation? = null,
    val realLocation: GeoInfo? = null,
    val isLocationUnknown: Boolean = true,
    val protocol: Protocol = Protocol.SMART,
    val killSwitch: Boolean = true,
    val dnsBlock: Boolean = true,
    val deviceId: String? = null,
    val pro: ProState = ProState(),
    val isProLoading: Boolean = false,
    val favorites: List<Int> = emptyList(),
    val telemetry: Telemetry = Telemetry(),
    val speedPhase: SpeedPhase = SpeedPhase.IDLE,
    val speedGaugeMbps: Double = 0.0,
    val speedPingResult: Int? = null,
    val speedJitterResult: Int? = null,
    val speedDownResult: Double? = null,
    val speedUpResult: Double? = null,
    val speedHistory: List<SpeedResult> = emptyList(),
    val availableUpdate: ReleaseInfo? = null,
    val boosterKeepAliveEnabled: Boolean = false,
    val hCaptchaEnabled: Boolean = false,
    val happEncryptedHubIds: List<Int> = emptyList(),
    // Catalog filter state
    val searchQuery: String = "",
    val selectedCountry: String? = null,
    val selectedTier: TierFilter = TierFilter.ALL,
    val selectedRegion: Region = Region.ALL,
)
