// Stands in for the Car App Library's host validator: it keeps the hosts it is given.
package androidx.car.app.validation

import android.content.Context

class HostValidator private constructor(val allowsAll: Boolean, val allowedHosts: List<String>) {
    class Builder(private val context: Context) {
        private val hosts = mutableListOf<String>()
        fun addAllowedHosts(arrayRes: Int) = apply { hosts += context.resources.getStringArray(arrayRes) }
        fun build() = HostValidator(false, hosts.toList())
    }

    companion object {
        val ALLOW_ALL_HOSTS_VALIDATOR = HostValidator(true, emptyList())
    }
}
