/*
 * Hotspot looks for this device's own IPv4 address on its hotspot link by scanning the network
 * interfaces on each call. isPeer then compares a peer's address with it on the first three
 * octets. Nothing is cached, so every isPeer call scans the interfaces again.
 */
package az.secured.navmirror

import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Detects whether a TCP peer is on our own phone hotspot.
 */
object Hotspot {

    /** Interface names used for softAP / hotspot links. */
    private val ap = Regex("^(ap\\d*|swlan\\d*|softap\\d*|wifi-ap.*|wlan[1-9]\\d*)$")

    /** Our local (IPv4) address on the hotspot link, or null while it is off. */
    fun address(): String? {
        // First site-local IPv4 address of an interface.
        fun v4(n: NetworkInterface): String? =
            n.inetAddresses.toList()
                .filterIsInstance<Inet4Address>()
                .firstOrNull { it.isSiteLocalAddress }
                ?.hostAddress

        // If enumeration throws or returns null, the hotspot is treated as off.
        val ifs = try {
            NetworkInterface.getNetworkInterfaces()?.toList()
        } catch (_: Exception) {
            null
        } ?: return null
        // Prefer a softAP-named interface; fall back to wlan0 when it looks like a gateway (x.x.x.1).
        ifs.filter { it.isUp && !it.isLoopback && ap.matches(it.name) }
            .sortedBy { if (it.name.startsWith("wlan")) 1 else 0 }
            .firstNotNullOfOrNull { v4(it) }
            ?.let { return it }
        val wlan = ifs.firstOrNull { it.isUp && it.name == "wlan0" } ?: return null
        return v4(wlan)?.takeIf { it.endsWith(".1") }
    }

    /**
     * True when [peer] shares the hotspot address's first three octets.
     * 127.0.0.1 also counts.
     */
    fun isPeer(peer: String?): Boolean {
        // Loopback is checked first, so local connections pass even while the hotspot is off.
        if (peer == "127.0.0.1") return true
        val ours = address() ?: return false
        if (peer == null) return false
        return peer.substringBeforeLast('.') == ours.substringBeforeLast('.')
    }
}
