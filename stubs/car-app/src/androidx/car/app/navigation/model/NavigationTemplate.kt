// Stands in for the Car App Library's navigation template: it keeps its action strip.
package androidx.car.app.navigation.model

import androidx.car.app.model.ActionStrip
import androidx.car.app.model.Template

class NavigationTemplate private constructor(val actionStrip: ActionStrip?) : Template {
    class Builder {
        private var actionStrip: ActionStrip? = null
        fun setActionStrip(actionStrip: ActionStrip) = apply { this.actionStrip = actionStrip }
        fun build() = NavigationTemplate(actionStrip)
    }
}
