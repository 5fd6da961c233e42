/*
 * Plays the car's host for the Car App Library stand-in, as Android Auto would: it creates
 * MirrorCarService, takes its host validator, opens a session with its CarContext, asks the screen
 * for its template and hands the registered SurfaceCallback the car's display. No more than that.
 * Its example (CarHostExample) is the README's car command; it is no test.
 */
package stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.view.Surface
import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.car.app.SurfaceContainer
import androidx.car.app.navigation.model.NavigationTemplate
import az.secured.navmirror.R
import az.secured.navmirror.car.CarSurface
import az.secured.navmirror.car.MirrorCarService
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The car's display: a Surface over a bitmap, which Robolectric paints in native graphics mode. */
class CarDisplay(val width: Int, val height: Int) : Surface() {
    val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    override fun isValid() = true
    override fun lockCanvas(inOutDirty: Rect?) = Canvas(bitmap)
    override fun unlockCanvasAndPost(canvas: Canvas) {}

    /**
     * Waits, up to 5 s, until CarSurface's own thread has painted [color] at ([x], [y]), doing [each]
     * first on every look (offering a frame again, as the capture does, while a draw is pending).
     */
    fun await(x: Int, y: Int, color: Int, each: () -> Unit = {}): Boolean {
        val until = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < until) {
            each()
            if (bitmap.getPixel(x, y) == color) return true
            Thread.sleep(10)
        }
        return false
    }
}

class CarHost {
    val service: MirrorCarService = Robolectric.buildService(MirrorCarService::class.java).create().get()
    val validator = service.createHostValidator()
    val session = service.onCreateSession().apply { carContext = CarContext(service) }
    val screen = session.onCreateScreen(Intent())

    /** The one action of the template the screen gives now. */
    fun action() = (screen.onGetTemplate() as NavigationTemplate).actionStrip!!.actions.single()

    /** Hands the car's display to the callback the screen registered. */
    fun show(display: CarDisplay) = session.carContext.getCarService(AppManager::class.java).surfaceCallback!!
        .onSurfaceAvailable(SurfaceContainer(display, display.width, display.height))
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CarHostExample {
    @Test fun run() {
        val host = CarHost()
        println("host validator allows all hosts: ${host.validator.allowsAll}")
        val action = host.action()
        println("action: ${action.title}")
        action.onClickListener!!.onClick()
        println("after the click the screen asks for a new template: ${host.screen.invalidated}; action: ${host.action().title}")
        val display = CarDisplay(800, 480)
        host.show(display)
        display.await(0, 0, NAVY)
        save(display, "car-idle.png")
        val frame = BitmapFactory.decodeResource(host.service.resources, R.drawable.art)
        display.await(0, 0, ORANGE) { CarSurface.offer(frame) }
        save(display, "car-frame.png")
    }

    private fun save(display: CarDisplay, name: String) {
        val file = File("target", name).absoluteFile
        file.outputStream().use { display.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved $file")
    }

    companion object {
        const val NAVY = 0xFF0A1630.toInt()
        const val ORANGE = 0xFFF58A07.toInt()
    }
}
