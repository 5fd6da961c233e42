// Stands in for the Car App Library's template model: the builders keep what is set on them.
package androidx.car.app.model

interface Template

fun interface OnClickListener {
    fun onClick()
}

class Action private constructor(val title: CharSequence?, val onClickListener: OnClickListener?) {
    class Builder {
        private var title: CharSequence? = null
        private var listener: OnClickListener? = null
        fun setTitle(title: CharSequence) = apply { this.title = title }
        fun setOnClickListener(listener: OnClickListener) = apply { this.listener = listener }
        fun build() = Action(title, listener)
    }
}

class ActionStrip private constructor(val actions: List<Action>) {
    class Builder {
        private val actions = mutableListOf<Action>()
        fun addAction(action: Action) = apply { actions += action }
        fun build() = ActionStrip(actions.toList())
    }
}
