package az.secured.navmirror.car

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import az.secured.navmirror.MirrorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Draws mirrored frames straight onto the Surface provided by the car host,
 * on a dedicated handler thread.
 */
object CarSurface : SurfaceCallback {

    @Volatile private var surface: Surface? = null
    @Volatile private var visible: Rect = Rect()
    /**
     * Allows at most one scaled frame pending at a time; cleared after the draw finishes, or at
     * once if scaling throws.
     */
    private val busy = AtomicBoolean(false)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val thread = HandlerThread("navmirror-car").also { it.start() }
    private val handler = Handler(thread.looper)

    /** Largest ratio between the two scale factors for which the frame is scaled to fill instead of fit. */
    private const val MAX_FILL_RATIO = 1.45f

    private val NAVY = Color.parseColor("#0A1630")

    val active: Boolean get() = surface != null

    override fun onSurfaceAvailable(c: SurfaceContainer) {
        visible = Rect(0, 0, c.width, c.height)
        surface = c.surface
        // Posted so that every lock/unlock of the surface happens on the one handler thread, in
        // order with frame draws.
        handler.post { idle() }
    }

    override fun onVisibleAreaChanged(r: Rect) {
        visible = Rect(r)
        handler.post { idle() }
    }

    override fun onSurfaceDestroyed(c: SurfaceContainer) {
        // Only a destroy for the current surface clears it, so a late destroy for an older surface
        // cannot drop a newer one.
        if (surface === c.surface) surface = null
    }

    /** Scales the frame to the visible area and draws it; frames offered while a draw is pending are dropped. */
    fun offer(frame: Bitmap) {
        val s = surface ?: return
        if (!busy.compareAndSet(false, true)) return

        // An empty visible area falls back to the frame's own size, which gives a scale of 1.
        val target = visible.takeUnless { it.isEmpty } ?: Rect(0, 0, frame.width, frame.height)
        val sx = target.width() / frame.width.toFloat()
        val sy = target.height() / frame.height.toFloat()

        // When the aspect ratios are close, fill the area (cropping a little); otherwise fit it.
        val k = when {
            // Example: frame 1280x720 into 800x480 gives sx 0.625 and sy 0.667, a ratio of 1.07,
            // so k is 0.667. The result is 853x480, with 53 px cropped across the width.
            maxOf(sx, sy) / minOf(sx, sy) <= MAX_FILL_RATIO -> maxOf(sx, sy)
            else -> minOf(sx, sy)
        }

        // Kept at least 1 so that createScaledBitmap never gets a zero size.
        val w = maxOf(1, (frame.width * k).toInt())
        val h = maxOf(1, (frame.height * k).toInt())
        val scaled = try { Bitmap.createScaledBitmap(frame, w, h, true) } catch (_: Exception) {
            busy.set(false); return
        }
        handler.post {
            try { draw(s, scaled, target) }
            finally { scaled.recycle(); busy.set(false) }
        }
    }

    private fun draw(s: Surface, pic: Bitmap, v: Rect) {
        // Skips the frame if the surface was replaced or destroyed since it was offered.
        if (s !== surface || !s.isValid) return
        val canvas = try { s.lockCanvas(null) } catch (_: Exception) { return }
        try {
            canvas.drawColor(NAVY)
            canvas.clipRect(v)
            // The offset goes negative when the bitmap is larger than the area, so it is centred
            // and clipRect trims both sides equally.
            val left = v.left + (v.width() - pic.width) / 2f
            val top = v.top + (v.height() - pic.height) / 2f
            canvas.drawBitmap(pic, null, RectF(left, top, left + pic.width, top + pic.height), paint)
        } finally {
            try { s.unlockCanvasAndPost(canvas) } catch (_: Exception) {}
        }
    }

    /** Placeholder screen shown while mirroring is not running on the phone. */
    private fun idle() {
        // Does nothing while mirroring runs, so frames are not painted over.
        if (MirrorService.running) return
        val s = surface ?: return
        val canvas = try { s.lockCanvas(null) } catch (_: Exception) { return }
        try {
            canvas.drawColor(NAVY)
            val t = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = canvas.height / 16f
                textAlign = Paint.Align.CENTER
            }
            canvas.drawText(
                "Telefonda NavMirror-u açıb Başlat basın",
                canvas.width / 2f,
                canvas.height / 2f,
                t,
            )
        } finally {
            try { s.unlockCanvasAndPost(canvas) } catch (_: Exception) {}
        }
    }
}
