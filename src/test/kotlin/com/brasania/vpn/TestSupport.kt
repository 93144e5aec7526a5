package com.brasania.vpn

import android.Manifest
import android.app.Application
import androidx.activity.ComponentActivity
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brasania.vpn.data.BACKEND_OVERRIDE_PROPERTY
import com.brasania.vpn.data.dataStore
import com.brasania.vpn.ui.viewmodel.VpnUiState
import com.brasania.vpn.ui.viewmodel.VpnViewModel
import com.brasania.vpn.vpn.PashaVpnService
import de.blinkt.openvpn.core.OpenVPNService
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import standin.backend.BackendStandIn

/**
 * Starts the backend stand-in and points the app at it (or, with [reachable] false, at a port
 * where nothing listens); each test starts with empty preferences and no tunnel.
 */
class BackendRule(private val reachable: Boolean = true) : ExternalResource() {
    var standIn: BackendStandIn? = null
        private set

    override fun before() {
        val server = BackendStandIn.start()
        if (reachable) standIn = server else server.close()
        System.setProperty(BACKEND_OVERRIDE_PROPERTY, server.baseUrl)
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Robolectric gives each test a new Application in one process; lifecycle's factory would keep the first.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        freshPreferences()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowVpnService.setPrepareResult(null)
        engine = null
    }

    override fun after() {
        PashaVpnService.stopService(ApplicationProvider.getApplicationContext())
        deliverStartedServices()
        System.clearProperty(BACKEND_OVERRIDE_PROPERTY)
        standIn?.close()
    }
}

/**
 * Robolectric gives each test a new Application and data folder in one process, but the
 * preferences delegate keeps its first DataStore, whose writes may still wait on a finished test's
 * main thread: each test gets the DataStore of its own folder, empty.
 */
fun freshPreferences() {
    val delegate = Class.forName("com.brasania.vpn.data.PreferencesStoreKt").getDeclaredField("dataStore\$delegate").apply { isAccessible = true }.get(null)
    delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
    runBlocking { ApplicationProvider.getApplicationContext<Application>().dataStore.edit { it.clear() } }
}

private var engine: OpenVPNService? = null

/** Plays Android's part for the engine: each service start the app asked for reaches one OpenVPNService. */
fun deliverStartedServices() {
    val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
    while (true) {
        val intent = app.nextStartedService ?: return
        val service = engine ?: Robolectric.buildService(OpenVPNService::class.java, intent).create().get()
        engine = service
        service.onStartCommand(intent, 0, 1)
    }
}

/** Lets the main looper's time pass, 100 ms a step, until [condition] holds. */
fun ComposeTestRule.waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) = waitUntil(timeoutMs) {
    deliverStartedServices()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    condition()
}

fun ComposeTestRule.hasText(text: String, substring: Boolean = false) =
    onAllNodes(androidx.compose.ui.test.hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

/** What the activity's view model shows now. */
val ComponentActivity.uiState: VpnUiState get() = ViewModelProvider(this)[VpnViewModel::class.java].uiState.value
