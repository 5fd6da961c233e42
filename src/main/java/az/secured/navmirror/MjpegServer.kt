package az.secured.navmirror

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.Inet4Address
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * Serves the mirror over the local network as MJPEG, which a browser can show in a plain <img>.
 *
 * A minimal HTTP server: a live multipart stream at /stream, a liveness check at /ping, and the
 * viewer page at every other path.
 */
class MjpegServer(private val port: Int) {

    @Volatile private var running = false
    private var server: ServerSocket? = null

    // Latest JPEG and a monotonic counter, so every streaming client sends each frame exactly once.
    private val lock = Object()
    private var frame: ByteArray? = null
    private var seq = 0L
    private val viewers = AtomicInteger(0)

    fun start() {
        running = true
        thread(name = "mjpeg-accept", isDaemon = true) {
            try {
                ServerSocket(port).use { ss ->
                    server = ss
                    while (running) {
                        val c = ss.accept()
                        thread(name = "mjpeg-client", isDaemon = true) { handle(c) }
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    fun stop() {
        running = false
        // Closing the socket makes a blocked accept() throw, which ends the accept loop.
        try { server?.close() } catch (_: Exception) {}
        // Wakes streaming threads blocked in wait so they see running == false.
        synchronized(lock) { lock.notifyAll() }
    }

    val hasViewers: Boolean
        get() = viewers.get() > 0

    /** Point every streaming client at this frame. */
    fun push(jpeg: ByteArray) {
        synchronized(lock) {
            frame = jpeg
            // Bumped on every push, even for the same array, so each waiting client sends it once
            // more.
            seq++
            lock.notifyAll()
        }
    }

    private fun handle(s: Socket) {
        try {
            // Only the phone's own hotspot peers may view the mirror.
            val addr = (s.inetAddress as? Inet4Address)?.hostAddress
            // A client that is not IPv4 reaches this check with a null address.
            if (!Hotspot.isPeer(addr)) return
            s.tcpNoDelay = true
            // ISO-8859-1 maps every byte to one char, so any header bytes decode without error.
            val reader = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
            val request = reader.readLine() ?: return
            // Headers are read and discarded up to the blank line or end of input; only the
            // request line is used.
            while (true) {
                val l = reader.readLine() ?: break
                if (l.isEmpty()) break
            }
            // "GET /stream?123 HTTP/1.1" gives "/stream?123", which is why the checks below use
            // startsWith.
            val path = request.split(' ').getOrNull(1) ?: "/"
            val out = s.getOutputStream().buffered(65536)
            when {
                path.startsWith("/stream") -> stream(out)
                path.startsWith("/ping") -> reply(out, "text/plain", "ok".toByteArray())
                else -> reply(out, "text/html; charset=utf-8", ViewerPage.HTML.toByteArray(Charsets.UTF_8))
            }
        } catch (_: Exception) {
        } finally {
            try { s.close() } catch (_: Exception) {}
        }
    }

    private fun stream(out: OutputStream) {
        val boundary = "frame"
        out.write(
            ("HTTP/1.1 200 OK\r\n" +
                "Content-Type: multipart/x-mixed-replace; boundary=$boundary\r\n" +
                "Cache-Control: no-store\r\nConnection: close\r\n\r\n").toByteArray()
        )
        out.flush()
        // Counted only after the headers are flushed; the finally below undoes it however the loop
        // ends, so hasViewers tracks open streams.
        viewers.incrementAndGet()
        var last = -1L
        try {
            while (running) {
                val data = synchronized(lock) {
                    // Loop until a frame newer than the last one sent exists. The 2 s timeout
                    // rechecks running even if no push or stop() ever notifies.
                    while (running && (seq == last || frame == null)) {
                        // Wait for a new frame, waking at least every two seconds.
                        lock.wait(2000)
                    }
                    // If stop() wakes this thread before any frame was pushed, frame is null here
                    // and the ?: return ends the stream.
                    last = seq
                    frame
                } ?: return
                out.write(("--$boundary\r\nContent-Type: image/jpeg\r\nContent-Length: ${data.size}\r\n\r\n").toByteArray())
                out.write(data)
                out.write("\r\n".toByteArray())
                out.flush()
            }
        } finally {
            viewers.decrementAndGet()
        }
    }

    private fun reply(out: OutputStream, type: String, body: ByteArray) {
        out.write(
            ("HTTP/1.1 200 OK\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\n" +
                "Cache-Control: no-store\r\nConnection: close\r\n\r\n").toByteArray()
        )
        out.write(body)
        out.flush()
    }
}
