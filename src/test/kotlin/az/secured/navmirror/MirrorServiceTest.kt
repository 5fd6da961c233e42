package az.secured.navmirror

import android.content.Intent
import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class MirrorServiceTest {

    @Before fun server() = useStubServer()

    /**
     * Builds the service with the given intent, then runs create and one start command with start
     * id 1. The returned controller lets a test reach the service and destroy it.
     */
    private fun run(intent: Intent) = Robolectric.buildService(MirrorService::class.java, intent).create().startCommand(0, 1)

    /** Signs up on the phone's screen, pays by test code alone, and starts as the screen does. */
    private fun paidStart(email: String = newEmail()): Intent {
        val screen = signUp(email)
        // 24 * 3600_000 ms is one day ahead of now.
        Session.save(app, until = System.currentTimeMillis() + 24 * 3600_000L)
        return screen.startBroadcast().second
    }

    /** A connection from [from] to [port] once the server listens. */
    private fun connect(port: Int = MirrorService.PORT, from: String = "127.0.0.1"): Socket {
        val until = System.currentTimeMillis() + 5000
        while (true) {
            val s = Socket()
            try {
                // Binding the local end to [from] before connecting lets a test come from another
                // loopback address, such as 127.0.0.2.
                s.bind(InetSocketAddress(from, 0))
                s.connect(InetSocketAddress("127.0.0.1", port), 2000)
                return s
            } catch (e: ConnectException) {
                s.close()
                // Only ConnectException is retried, every 20 ms for up to 5 s, and after that the
                // last one is rethrown.
                if (System.currentTimeMillis() > until) throw e
                Thread.sleep(20)
            }
        }
    }

    /** What a browser at [from] gets for [path]; "" when the server closes at once. */
    private fun get(path: String, from: String = "127.0.0.1") = connect(from = from).use { s ->
        s.getOutputStream().write("GET $path HTTP/1.1\r\nHost: phone\r\n\r\n".toByteArray())
        // readBytes reads until the server closes, and substringAfter drops the status line and
        // headers. A reply with no bytes at all stays "".
        s.getInputStream().readBytes().toString(Charsets.UTF_8).substringAfter("\r\n\r\n")
    }

    @After fun stopped() { MirrorService.running = false }

    @Test fun startIsRefusedWithoutAPaidSession() {
        // signUp alone never pays, so this start intent comes from an unpaid session and the
        // service is expected to stop itself.
        val service = run(signUp(newEmail()).startBroadcast().second)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(MirrorService.running)
        service.destroy()
    }

    @Test fun paidBroadcastServesTheViewerThenStops() {
        val email = newEmail()
        val start = paidStart(email)
        // Locks StubServer because its request handlers change broadcasts while holding that same
        // lock.
        synchronized(StubServer) { StubServer.broadcasts[email] = JSONObject("""{"ip":"127.0.0.1","port":8080,"scheme":"http"}""") }
        val service = run(start)
        assertTrue(MirrorService.running)
        val notification = shadowOf(service.get()).lastForegroundNotification
        // The foreground notification is expected to carry exactly one action, titled like the
        // screen's stop button.
        assertEquals("Dayandır", notification.actions.single().title)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

        assertEquals("ok", get("/ping"))
        assertEquals(ViewerPage.HTML, get("/"))
        // Only hotspot peers and 127.0.0.1 may watch; no hotspot is up here.
        assertEquals("", get("/ping", from = "127.0.0.2"))

        // Sends ACTION_STOP straight to the running service with start id 2, as the screen's stop
        // button does through startService.
        service.get().onStartCommand(Intent(app, MirrorService::class.java).setAction(MirrorService.ACTION_STOP), 0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertFalse(MirrorService.running)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        // A new connection to PORT must now fail, which shows the listener closed when the service
        // was destroyed.
        assertTrue(runCatching { Socket("127.0.0.1", MirrorService.PORT).close() }.isFailure)
        // The Registrar's goodbye reaches the live page with the account's token and clears its address.
        await { synchronized(StubServer) { email !in StubServer.broadcasts } }
    }

    @Test fun aSecondStartStopsIt() {
        val start = paidStart()
        val service = run(start)
        assertTrue(MirrorService.running)
        // Repeating the same start intent with start id 2 is expected to end the broadcast, not
        // restart it.
        service.get().onStartCommand(start, 0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
    }

    @Test fun streamSendsEachPushedFrameOnce() {
        // Opening and closing a ServerSocket on port 0 picks a port that is free now, and
        // MjpegServer then binds it.
        val port = ServerSocket(0).use { it.localPort }
        val server = MjpegServer(port)
        server.start()
        try {
            connect(port).use { s ->
                s.getOutputStream().write("GET /stream?1 HTTP/1.1\r\n\r\n".toByteArray())
                val input = DataInputStream(s.getInputStream())
                // Reads bytes up to '\n', drops a trailing '\r' and maps each byte to a char,
                // which is enough for the ASCII headers. At end of stream it gives "".
                fun line() = generateSequence { input.read().takeIf { it >= 0 } }.takeWhile { it != '\n'.code }
                    .map { it.toChar() }.joinToString("").trimEnd('\r')
                assertTrue(line().contains("200"))
                // Skips the remaining response headers up to the blank line.
                while (line().isNotEmpty()) Unit
                // Pushes only once the server counts this connection as a viewer, so the frame has
                // someone to reach.
                await { server.hasViewers }
                // Frames of 16 and 32 px give different JPEG bytes. Each part must therefore match
                // its own frame exactly, and a repeat of the first frame would fail the second
                // pass.
                for (size in listOf(16, 32)) {
                    val jpeg = ByteArrayOutputStream().also {
                        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 60, it)
                    }.toByteArray()
                    server.push(jpeg)
                    assertEquals("--frame", line())
                    assertEquals("Content-Type: image/jpeg", line())
                    // The Content-Length value after ": " says how many body bytes readFully must
                    // take.
                    val length = line().substringAfter(": ").toInt()
                    line()
                    val part = ByteArray(length).also { input.readFully(it) }
                    assertArrayEquals(jpeg, part)
                    // Consumes the line end after the JPEG, so the next read starts at the next
                    // boundary.
                    line()
                }
            }
        } finally {
            server.stop()
        }
    }
}
