/*
 * Gives the car host a navigation template whose only action shows whether MirrorService is
 * running, and refreshes itself when tapped.
 */
package az.secured.navmirror.car

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.NavigationTemplate
import az.secured.navmirror.MirrorService

/** Navigation template with a single status action; the map itself is drawn by [CarSurface]. */
class MirrorScreen(car: CarContext) : Screen(car) {

    override fun onGetTemplate(): Template {
        // The title reads MirrorService.running only while the template is built. A change
        // therefore shows only after a tap calls invalidate and the host asks for the template
        // again.
        val action = Action.Builder()
            .setTitle(if (MirrorService.running) "Yayımda" else "Telefonda Başlat")
            .setOnClickListener { invalidate() }
            .build()
        return NavigationTemplate.Builder()
            .setActionStrip(ActionStrip.Builder().addAction(action).build())
            .build()
    }
}
