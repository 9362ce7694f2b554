// Stand-in for com.google.android.gms:play-services-nearby's Nearby entry point (the package is not
// served at any version): only what GoogleNearbyGestureTransport calls, working in one process.
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.ConnectionsNetwork
import java.util.WeakHashMap

object Nearby {
    /** Each application context is its own neighbourhood: its clients only find one another. */
    private val networks = WeakHashMap<Context, ConnectionsNetwork>()

    @JvmStatic
    fun getConnectionsClient(context: Context): ConnectionsClient = synchronized(networks) {
        ConnectionsClient(networks.getOrPut(context.applicationContext) { ConnectionsNetwork() })
    }
}
