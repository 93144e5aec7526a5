/*
 * Registers the low-importance notification channel for the persistent VPN status notification
 * when the app process starts; other code refers to it through VPN_CHANNEL_ID.
 */
package com.brasania.vpn

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

/**
 * Application entrypoint. Creates the notification channel used while a
 * tunnel is active.
 */
class PashaVpnApp : Application() {

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            VPN_CHANNEL_ID,
            getString(R.string.vpn_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Persistent status notification while PASHA VPN is active."
            setShowBadge(false)
        }
        val manager = getSystemService(NotificationManager::class.java)
        // Creating a channel whose id already exists changes nothing except its name and
        // description, so calling this on every start does no harm.
        manager?.createNotificationChannel(channel)
    }

    companion object {
        const val VPN_CHANNEL_ID = "pasha_vpn_tunnel"
    }
}
