// Stands in for the Car App Library (androidx.car.app), which no registry reached here serves: only
// the members that car/*.kt call. Each part keeps what it is handed so that the car host's part
// (stubs/car-app/host) can read it back.
package androidx.car.app

import android.app.Service
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Rect
import android.os.IBinder
import android.view.Surface
import androidx.car.app.validation.HostValidator
import androidx.car.app.model.Template

/** The service the car host binds; the host asks it for its validator and for sessions. */
abstract class CarAppService : Service() {
    abstract fun createHostValidator(): HostValidator
    abstract fun onCreateSession(): Session
    override fun onBind(intent: Intent?): IBinder? = null
}

/** One connection of a car host; the host hands it its [CarContext] before asking for a screen. */
abstract class Session {
    lateinit var carContext: CarContext
    abstract fun onCreateScreen(intent: Intent): Screen
}

abstract class Screen(val carContext: CarContext) {
    /** Set when the screen asks the host for a new template. */
    var invalidated = false
    abstract fun onGetTemplate(): Template
    fun invalidate() { invalidated = true }
}

class CarContext(base: Context) : ContextWrapper(base) {
    private val appManager = AppManager()
    fun <T> getCarService(serviceClass: Class<T>): T = serviceClass.cast(appManager)
}

class AppManager {
    var surfaceCallback: SurfaceCallback? = null
        private set
    fun setSurfaceCallback(callback: SurfaceCallback?) { surfaceCallback = callback }
}

interface SurfaceCallback {
    fun onSurfaceAvailable(c: SurfaceContainer)
    fun onVisibleAreaChanged(r: Rect)
    fun onSurfaceDestroyed(c: SurfaceContainer)
}

class SurfaceContainer(val surface: Surface?, val width: Int, val height: Int)

/** The library's own resources: the id matches stubs/car-app/res. */
object R {
    object array {
        const val hosts_allowlist_sample = 0x7f020000
    }
}
