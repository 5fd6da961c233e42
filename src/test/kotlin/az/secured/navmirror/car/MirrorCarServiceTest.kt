/*
 * Drives MirrorCarService through CarHost and checks four things: the action its screen shows for
 * the broadcast state, the host validator, how CarSurface paints the idle screen and frames onto a
 * CarDisplay bitmap, and how CarSurface handles a surface being replaced. CarSurface paints on its
 * own thread, so each pixel check goes through CarDisplay.await, which keeps offering the frame
 * until the colour appears or 5 s pass. Native graphics mode is what lets the bitmap be painted at
 * all.
 */
package az.secured.navmirror.car

import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Color
import androidx.car.app.SurfaceContainer
import az.secured.navmirror.MirrorService
import az.secured.navmirror.app
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.CarDisplay
import stubs.CarHost
import stubs.CarHostExample.Companion.NAVY

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MirrorCarServiceTest {

    /**
     * The first test sets MirrorService.running directly, so it is cleared for the next test.
     */
    @After fun stopped() { MirrorService.running = false }

    private fun frame(width: Int, height: Int) =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    @Test fun carShowsTheBroadcastStateTheIdleScreenAndFrames() {
        val host = CarHost()
        assertEquals("Telefonda Başlat", host.action().title)
        MirrorService.running = true
        assertEquals("Yayımda", host.action().title)
        MirrorService.running = false

        val display = CarDisplay(800, 480)
        host.show(display)
        assertTrue(display.await(0, 0, NAVY))
        // On 800x480 this row is 235. Some pixel on it must be white on the idle screen over the
        // navy background.
        val row = display.height / 2 - 5
        assertTrue((0 until display.width).any { display.bitmap.getPixel(it, row) == Color.WHITE })

        val frame = frame(640, 400)
        // The red frame must reach the centre column at row 235.
        assertTrue(display.await(display.width / 2, row, Color.RED) { CarSurface.offer(frame) })
    }

    @Test fun hostValidatorAllowsEveryHostOnlyWhenDebuggable() {
        val release = CarHost().validator
        assertFalse(release.allowsAll)
        // Without FLAG_DEBUGGABLE, the validator keeps only the hosts from the allowlist resource,
        // in order.
        assertEquals(listOf("com.google.android.projection.gearhead", "com.google.android.apps.automotive.templates.host"), release.allowedHosts)
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // The flag is read when a CarHost builds its validator, so a new CarHost is needed after
        // setting it.
        assertTrue(CarHost().validator.allowsAll)
    }

    @Test fun offerFillsACloseShapeAndFitsAFarOne() {
        val display = CarDisplay(800, 480)
        CarHost().show(display)
        assertTrue(display.await(0, 0, NAVY))
        // 1280x720 onto 800x480: the scales differ by 1.07, so it fills and covers the corners.
        val wide = frame(1280, 720)
        assertTrue(display.await(0, 0, Color.RED) { CarSurface.offer(wide) })
        // 400x1200: the scales differ by 5, so it fits, with the navy background beside it.
        val tall = frame(400, 1200)
        assertTrue(display.await(0, 0, NAVY) { CarSurface.offer(tall) })
        // The fitted frame still covers the display's centre pixel, (400, 240), even though the
        // corner stays navy.
        assertEquals(Color.RED, display.bitmap.getPixel(400, 240))
    }

    @Test fun aDestroyForAnOlderSurfaceKeepsTheNewer() {
        val older = CarDisplay(800, 480)
        val newer = CarDisplay(800, 480)
        CarHost().show(older)
        // The newer surface arrives before the older one's destroy. The destroy for a surface
        // CarSurface no longer draws on must leave it active and still painting the newer one.
        CarSurface.onSurfaceAvailable(SurfaceContainer(newer, 800, 480))
        CarSurface.onSurfaceDestroyed(SurfaceContainer(older, 800, 480))
        assertTrue(CarSurface.active)
        val frame = frame(800, 480)
        assertTrue(newer.await(400, 240, Color.RED) { CarSurface.offer(frame) })
        CarSurface.onSurfaceDestroyed(SurfaceContainer(newer, 800, 480))
        // A destroy for the current surface does end drawing.
        assertFalse(CarSurface.active)
    }
}
