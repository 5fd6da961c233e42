/*
 * Connects the app to a car host. It first checks which hosts may bind. Then each session
 * registers CarSurface as the surface callback and returns MirrorScreen, so the template and the
 * mirrored frames share one host surface.
 */
package az.secured.navmirror.car

import android.content.Intent
import android.content.pm.ApplicationInfo
import androidx.car.app.AppManager
import androidx.car.app.CarAppService
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

class MirrorCarService : CarAppService() {

    override fun createHostValidator(): HostValidator {
        // Debuggable builds accept any host; release builds only the library's sample allowlist.
        return if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        } else {
            HostValidator.Builder(this)
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build()
        }
    }

    override fun onCreateSession(): Session = object : Session() {
        override fun onCreateScreen(intent: Intent): Screen {
            // Each session registers the same CarSurface singleton, so its surface, visible area
            // and busy flag are shared by all sessions.
            carContext.getCarService(AppManager::class.java)
                .setSurfaceCallback(CarSurface)
            return MirrorScreen(carContext)
        }
    }
}
