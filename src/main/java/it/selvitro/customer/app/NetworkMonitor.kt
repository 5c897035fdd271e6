/*
 * start seeds reachability once from the active network. It then registers a default-network
 * callback, and each capability change or loss posts an update to the main looper. This keeps
 * reachability updates on the main thread.
 */
package it.selvitro.customer.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper

/**
 * Feeds the [Reachability] signal from the Android default-network callbacks. Internet capability
 * is taken as "online"; updates are posted to the main thread.
 */
class NetworkMonitor(context: Context, private val reachability: Reachability) {
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    private val main = Handler(Looper.getMainLooper())

    fun start() {
        // Seed from the current state before the first callback arrives.
        val active = connectivity.activeNetwork
        val capabilities = active?.let(connectivity::getNetworkCapabilities)
        // Having no active network, or no capabilities for it, counts as offline, because
        // comparing null with true is false.
        reachability.update(capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true)

        connectivity.registerDefaultNetworkCallback(
            object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                    val online = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    // The callback runs off the main thread, so only the finished Boolean is
                    // handed to the main handler.
                    main.post { reachability.update(online) }
                }

                override fun onLost(network: Network) {
                    // Losing the default network reports offline no matter what the last
                    // capabilities said.
                    main.post { reachability.update(false) }
                }
            },
        )
    }
}
