package com.brasania.vpn

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.brasania.vpn.model.Target
import com.brasania.vpn.model.VpnStatus
import com.brasania.vpn.ui.components.SettingsSheet
import com.brasania.vpn.ui.components.UpdateDialog
import com.brasania.vpn.ui.screens.AboutScreen
import com.brasania.vpn.ui.screens.HomeScreen
import com.brasania.vpn.ui.screens.ProScreen
import com.brasania.vpn.ui.screens.ServersScreen
import com.brasania.vpn.ui.screens.SpeedScreen
import com.brasania.vpn.ui.theme.PashaBackdrop
import com.brasania.vpn.ui.theme.PashaColors
import com.brasania.vpn.ui.theme.PashaVpnTheme
import com.brasania.vpn.ui.viewmodel.VpnUiState
import com.brasania.vpn.ui.viewmodel.VpnViewModel

/** The app's one activity: the shell with its header screens, bottom navigation and snackbars. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { PashaVpnTheme { PashaShell(viewModel()) } }
    }
}

/** Opens [route] once, keeping one copy of each tab on the back stack. */
internal fun NavHostController.navigateSingleTop(route: Any) = navigate(route) {
    popUpTo(graph.findStartDestination().id) { saveState = true }
    launchSingleTop = true
    restoreState = true
}

/**
 * A connect on Android 13+ first asks for the notification permission that the tunnel's status
 * notification needs; the action then runs on the answer, whatever it is.
 */
internal fun runWithNotificationCheck(
    context: Context,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    state: State<VpnUiState>,
    pendingConnectAction: MutableState<(() -> Unit)?>,
    action: () -> Unit,
) {
    val needsAsk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        state.value.status == VpnStatus.DISCONNECTED &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    if (!needsAsk) return action()
    pendingConnectAction.value = action
    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
}

@Composable
private fun PashaShell(viewModel: VpnViewModel) {
    val context = LocalContext.current
    val state = viewModel.uiState.collectAsStateWithLifecycle()
    val navController = rememberNavController()
    val snackbarHostState = remember { SnackbarHostState() }
    val pendingConnectAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    var showSettings by remember { mutableStateOf(false) }
    val vpnPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        viewModel.onVpnPermissionResult(it.resultCode == Activity.RESULT_OK)
    }
    val notificationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        val action = pendingConnectAction.value
        pendingConnectAction.value = null
        action?.invoke()
    }
    LaunchedEffect(viewModel) {
        viewModel.events.collect(
            ShellEventCollector(vpnPermissionLauncher, navController, snackbarHostState, viewModel, context, notificationPermissionLauncher, state, pendingConnectAction),
        )
    }
    val openUrl: (String) -> Unit = { url -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    val homeConnect = NotificationCheckCallback(context, notificationPermissionLauncher, state, pendingConnectAction)
    val serverConnect = ServerNotificationCheckCallback(context, notificationPermissionLauncher, state, pendingConnectAction)
    val openSettings = { showSettings = true }
    val openPro = { navController.navigateSingleTop(ProRoute) }
    val tabs = listOf(
        NavTab(HomeRoute, R.string.nav_home, icon = Icons.Outlined.Home, selectedIcon = Icons.Filled.Home, testTag = "nav_home"),
        NavTab(ServersRoute, R.string.nav_servers, icon = Icons.Outlined.Public, selectedIcon = Icons.Filled.Public, testTag = "nav_servers"),
        NavTab(SpeedRoute, R.string.nav_speed, icon = Icons.Outlined.Speed, selectedIcon = Icons.Filled.Speed, testTag = "nav_speed"),
        NavTab(ProRoute, R.string.nav_go_pro, R.string.nav_pro, Icons.Outlined.WorkspacePremium, Icons.Filled.WorkspacePremium, "nav_pro", isProTab = true),
        NavTab(AboutRoute, R.string.nav_about, icon = Icons.Outlined.Info, selectedIcon = Icons.Filled.Info, testTag = "nav_about"),
    )
    val backStackEntry by navController.currentBackStackEntryAsState()
    PashaBackdrop {
        Scaffold(
            containerColor = Color.Transparent,
            snackbarHost = { SnackbarHost(snackbarHostState) },
            bottomBar = {
                NavigationBar(containerColor = PashaColors.surface) {
                    tabs.forEach { tab ->
                        val selected = backStackEntry?.destination?.hasRoute(tab.route::class) == true
                        val label = if (tab.isProTab && state.value.pro.active) tab.proActiveLabelRes ?: tab.labelRes else tab.labelRes
                        NavigationBarItem(
                            selected = selected,
                            onClick = { navController.navigateSingleTop(tab.route) },
                            icon = { Icon(if (selected) tab.selectedIcon else tab.icon, contentDescription = null) },
                            label = { Text(stringResource(label)) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = PashaColors.foreground,
                                selectedTextColor = PashaColors.foreground,
                                indicatorColor = PashaColors.primary,
                                unselectedIconColor = PashaColors.mutedForeground,
                                unselectedTextColor = PashaColors.mutedForeground,
                            ),
                            modifier = Modifier.testTag(tab.testTag),
                        )
                    }
                }
            },
        ) { padding ->
            NavHost(navController, startDestination = HomeRoute, modifier = Modifier.padding(padding)) {
                composable<HomeRoute> {
                    HomeScreen(
                        state = state.value,
                        onConnectPress = { homeConnect { viewModel.onConnectButtonPress() } },
                        onConnectTarget = { target -> homeConnect { viewModel.connect(target) } },
                        onOpenSettings = openSettings,
                        onGoPro = openPro,
                    )
                }
                composable<ServersRoute> {
                    ServersScreen(
                        state = state.value,
                        onSearchQuery = SearchQuerySetter(viewModel),
                        onSelectCountry = SelectedCountrySetter(viewModel),
                        onSelectTier = SelectedTierSetter(viewModel),
                        onSelectRegion = SelectedRegionSetter(viewModel),
                        onClearFilters = ClearServerFiltersAction(viewModel),
                        onToggleFavorite = ToggleFavoriteAction(viewModel),
                        onRetry = LoadCatalogAction(viewModel),
                        onConnectServer = { id -> serverConnect { viewModel.connect(Target.Server(id), navigateHomeOnStart = true) } },
                        onOpenSettings = openSettings,
                        onGoPro = openPro,
                    )
                }
                composable<SpeedRoute> { SpeedScreen(state.value, RunSpeedTestAction(viewModel), openSettings, openPro) }
                composable<ProRoute> { ProScreen(state.value, RedeemAction(viewModel), RefreshProAction(viewModel), openUrl, openSettings) }
                composable<AboutRoute> { AboutScreen(state.value, openUrl, openPro, openSettings) }
            }
        }
        if (showSettings) {
            SettingsSheet(
                protocol = state.value.protocol,
                killSwitch = state.value.killSwitch,
                dnsBlock = state.value.dnsBlock,
                deviceId = state.value.deviceId,
                onSelectProtocol = viewModel::setProtocol,
                onToggleKillSwitch = KillSwitchSetter(viewModel),
                onToggleDnsBlock = DnsBlockSetter(viewModel),
                onOpenAndroidVpnSettings = OpenVpnSettingsAction(viewModel),
                onDismiss = { showSettings = false },
            )
        }
        state.value.availableUpdate?.let { release ->
            UpdateDialog(
                release = release,
                onUpdateNow = { openUrl(release.downloadUrl); viewModel.closeUpdateDialog() },
                onLater = { viewModel.dismissUpdateLater(release.version) },
                onDismiss = viewModel::closeUpdateDialog,
            )
        }
    }
}
