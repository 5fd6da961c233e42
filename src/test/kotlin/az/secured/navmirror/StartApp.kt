package az.secured.navmirror

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, no test: runs the phone's screen under Robolectric against the
 * stand-in server, as a local build is run, signs up there, and saves what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun run() {
        useStubServer()
        println("account server (stand-in): ${stubs.StubServer.site}")
        save(openScreen(), "phone-signed-out.png")
        save(signUp(newEmail()), "phone-account.png")
    }

    private fun save(screen: Activity, name: String) {
        val view = screen.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target", name).absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved $file")
    }
}
