package az.secured.navmirror

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.lang.reflect.Proxy
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

// What the tests and the start command share: the app pointed at the stand-in server, the phone's
// screen driven as a person would, and the device's screen-capture grant.

val app: Application get() = RuntimeEnvironment.getApplication()

/** Makes the app debuggable, as a local build is, and points it at the stand-in server. */
fun useStubServer() {
    app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    Settings.Global.putString(app.contentResolver, "navmirror_site", StubServer.site)
}

/** Runs the UI thread until [done] holds, while Api answers on its own thread. */
fun await(done: () -> Boolean) {
    val until = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < until) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun newEmail() = "driver${System.nanoTime()}@example.com"

fun Activity.views(): List<View> {
    fun all(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    return all(window.decorView)
}

fun Activity.type(hint: String, text: String) = views().filterIsInstance<EditText>().first { it.hint == hint }.setText(text)

fun Activity.click(label: String) = views().filterIsInstance<Button>().first { it.text == label }.performClick()

/** Types [text] into the field [hint], taps [button] and waits until the screen shows [expect]. */
fun Activity.submit(hint: String, text: String, button: String, expect: String) {
    type(hint, text)
    click(button)
    await { shows(expect) }
}

/** Whether a text on the screen, not a field being typed in, contains [text]. */
fun Activity.shows(text: String) = views().any { it is TextView && it !is EditText && it.text.contains(text) }

/** Opens the phone's screen as the launcher does. */
fun openScreen(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Opens the phone's screen and signs up there; returns once the account is shown. */
fun signUp(email: String, password: String = "password1"): MainActivity {
    val screen = openScreen()
    screen.type("Ad və soyad", "Aysel Məmmədova")
    screen.type("Email ünvanı", email)
    screen.type("Telefon", "+994 50 123 45 67")
    screen.type("Şifrə (ən azı 8 simvol)", password)
    screen.submit("Şifrəni təkrar yazın", password, "Qeydiyyatdan keç", "Qalan gün")
    return screen
}

/**
 * Taps Başlat and grants the screen capture; returns what the screen asked Android for and the
 * intent it started MirrorService with.
 */
fun MainActivity.startBroadcast(): Pair<Intent, Intent> {
    click("Başlat")
    val ask = shadowOf(this).nextStartedActivityForResult
    shadowOf(this).receiveResult(ask.intent, Activity.RESULT_OK, grant())
    return ask.intent to shadowOf(app).nextStartedService
}

/** The device's capture grant, which Robolectric lacks: a Binder carrying an IMediaProjection. */
fun grant(): Intent {
    val type = Class.forName("android.media.projection.IMediaProjection")
    val binder = Binder()
    val projection = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
        when (method.name) {
            "asBinder" -> binder
            "equals" -> self === args[0]
            "hashCode" -> 0
            "toString" -> "projection"
            else -> if (method.returnType == Boolean::class.javaPrimitiveType) false
                else if (method.returnType == Int::class.javaPrimitiveType) 0 else null
        }
    } as IInterface
    binder.attachInterface(projection, type.name)
    val extras = Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) }
    return Intent().putExtras(extras)
}
