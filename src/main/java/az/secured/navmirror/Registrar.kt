package az.secured.navmirror

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Timer
import java.util.TimerTask
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.concurrent.thread

/**
 * Every five seconds posts the phone's hotspot address and the mirror's port to the server, so the
 * live page can find the phone that is broadcasting now. A goodbye with an empty address is sent
 * when the broadcast ends.
 *
 * The name is resolved here and each address is connected to directly; the SNI and the certificate
 * check still use the real host name.
 */
class Registrar(private val port: Int, private val token: () -> String) {

    private var timer: Timer? = null
    private val host = "broadcast.example"

    fun start() {
        timer = Timer("registrar", true).apply {
            scheduleAtFixedRate(object : TimerTask() {
                // First report after 1 s, then every 5 s.
                override fun run() = report()
            }, 1000, 5000)
        }
    }

    fun stop() {
        timer?.cancel()
        timer = null
        // The goodbye runs on its own thread so stop() returns without waiting on the network.
        thread(isDaemon = true) { send("""{"ip":"","port":0}""") }
    }

    private fun report() {
        // With no hotspot address this round sends nothing.
        val ip = Hotspot.address() ?: return
        send("""{"ip":"$ip","port":$port,"scheme":"http"}""")
    }

    private fun send(body: String) {
        val all = try {
            InetAddress.getAllByName(host).toList()
        } catch (_: Exception) {
            return
        }
        // The first IPv4 and the first IPv6 address, each posted to in turn.
        val targets = listOfNotNull(
            all.firstOrNull { it is Inet4Address },
            all.firstOrNull { it is Inet6Address },
        )
        // A failure on one address does not stop the post to the other.
        for (addr in targets) {
            try {
                post(addr, body)
            } catch (_: Exception) {
            }
        }
    }

    private fun post(addr: InetAddress, body: String) {
        // Connect to the address itself, then negotiate TLS for the name: the server picks the
        // certificate by SNI and the verifier checks it against the same name.
        val plain = Socket().apply { connect(InetSocketAddress(addr, 443), 5000); soTimeout = 5000 }
        val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory)
            .createSocket(plain, host, 443, true) as SSLSocket
        val p = tls.sslParameters
        // Without this the handshake would not check the certificate against host, because the
        // socket was opened by address.
        p.endpointIdentificationAlgorithm = "HTTPS"
        p.serverNames = listOf(SNIHostName(host))
        tls.sslParameters = p
        tls.use { s ->
            s.startHandshake()
            val data = body.toByteArray()
            val tok = token()
            // An empty token sends the request with no Authorization header.
            val auth = if (tok.isEmpty()) "" else "Authorization: Bearer $tok\r\n"
            val req =
                "POST /mirror/local HTTP/1.1\r\nHost: $host\r\n$auth" +
                    "Content-Type: application/json\r\nContent-Length: ${data.size}\r\n" +
                    "Connection: close\r\n\r\n"
            s.outputStream.write(req.toByteArray() + data)
            s.outputStream.flush()
            // Waits for up to 512 bytes of the reply, bounded by the 5 s soTimeout, before
            // closing; the reply is not inspected.
            s.inputStream.read(ByteArray(512))
        }
    }
}
