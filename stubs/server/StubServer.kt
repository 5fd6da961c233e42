/*
 * Stands in for the account server (account-service.example) and the broadcast server
 * (broadcast.example), neither of which can be had here: one small server for both, on 127.0.0.1,
 * keeping its data in memory. The account API answers on a free port (the app reaches it through
 * the navmirror_site setting); the broadcast side answers HTTPS on 443 with a self-signed
 * certificate for broadcast.example that it makes when it starts, written to the JVM's trust store
 * path (javax.net.ssl.trustStore), where jdk.net.hosts.file resolves the name to this machine.
 * Subscriptions are billing: every account answers unpaid.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object StubServer {
    private class Account(val name: String, val email: String, val phone: String, val password: String)

    private val accounts = mutableMapOf<String, Account>() // by email
    private val tokens = mutableMapOf<String, String>() // token -> email
    /** Where each account's phone last said it broadcasts, by email: {ip, port, scheme}. */
    val broadcasts = LinkedHashMap<String, JSONObject>()

    /** The account API's base URL, for the navmirror_site setting. */
    val site: String by lazy { start() }

    private fun start(): String {
        val account = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        account.createContext("/api/account/") { ex -> answer(ex) { accountCall(ex.requestURI.path.substringAfterLast('/'), ex) } }
        account.start()
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        https.httpsConfigurator = HttpsConfigurator(tls())
        https.createContext("/mirror/local") { ex -> answer(ex) { record(ex) } }
        https.createContext("/live") { ex -> live(ex) }
        https.start()
        return "http://127.0.0.1:${account.address.port}"
    }

    /** Makes the self-signed certificate with keytool into the trust store file and serves with it. */
    private fun tls(): SSLContext {
        val store = File(System.getProperty("javax.net.ssl.trustStore"))
        val password = System.getProperty("javax.net.ssl.trustStorePassword")
        store.delete()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "broadcast", "-keyalg", "RSA", "-validity", "30",
            "-dname", "CN=broadcast.example", "-ext", "SAN=dns:broadcast.example", "-storetype", "PKCS12",
            "-keystore", store.path, "-storepass", password).inheritIO().start().waitFor()
        check(made == 0) { "keytool failed" }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password.toCharArray()) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    private class Refused(val status: Int, val code: String) : Exception(code)

    private fun answer(ex: HttpExchange, call: () -> JSONObject) {
        val (status, body) = try {
            synchronized(this) { 200 to call() }
        } catch (e: Refused) {
            e.status to JSONObject().put("error", e.code)
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun token(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    private fun signedIn(ex: HttpExchange): Account =
        tokens[token(ex)]?.let { accounts[it] } ?: throw Refused(401, "signed_out")

    private fun accountCall(path: String, ex: HttpExchange): JSONObject {
        val body = ex.requestBody.bufferedReader().readText().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        fun field(name: String) = body.optString(name).trim()
        return when (path) {
            "register" -> {
                val email = field("email").lowercase()
                val password = body.optString("password")
                when {
                    field("name").isEmpty() -> throw Refused(400, "name_required")
                    !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> throw Refused(400, "email_invalid")
                    !Regex("\\+?[0-9 ()-]{7,20}").matches(field("phone")) -> throw Refused(400, "phone_invalid")
                    password.length < 8 -> throw Refused(400, "password_short")
                    password.length > 128 -> throw Refused(400, "password_long")
                    password != body.optString("password2") -> throw Refused(400, "password_mismatch")
                    email in accounts -> throw Refused(409, "email_taken")
                }
                val account = Account(field("name"), email, field("phone"), password)
                accounts[email] = account
                signIn(account)
            }
            "login" -> {
                val account = accounts[field("email").lowercase()]
                if (account == null || account.password != body.optString("password")) throw Refused(401, "bad_credentials")
                signIn(account)
            }
            "me" -> me(signedIn(ex))
            "logout" -> JSONObject().also { tokens.remove(token(ex)) }
            "delete" -> {
                val account = signedIn(ex)
                if (account.password != body.optString("currentPassword")) throw Refused(403, "bad_password")
                accounts.remove(account.email)
                tokens.values.removeAll { it == account.email }
                broadcasts.remove(account.email)
                JSONObject()
            }
            else -> throw Refused(404, "not_found")
        }
    }

    private fun signIn(account: Account): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = account.email
        return JSONObject().put("token", token).put("me", me(account))
    }

    // Unpaid, always: the subscription is billing's, which is not here.
    private fun me(a: Account) = JSONObject().put("name", a.name).put("email", a.email).put("phone", a.phone)
        .put("subscription", JSONObject().put("active", false).put("plan", "free").put("daysLeft", 0))

    private fun record(ex: HttpExchange): JSONObject {
        val account = signedIn(ex)
        val body = JSONObject(ex.requestBody.bufferedReader().readText())
        if (body.optString("ip").isEmpty()) broadcasts.remove(account.email)
        else broadcasts[account.email] = body
        return JSONObject()
    }

    private fun live(ex: HttpExchange) {
        val latest = synchronized(this) { broadcasts.values.lastOrNull() }
        if (latest != null) {
            ex.responseHeaders.add("Location", "${latest.optString("scheme")}://${latest.getString("ip")}:${latest.getInt("port")}/")
            ex.sendResponseHeaders(302, -1)
        } else {
            val bytes = "Heç bir telefon yayım etmir.".toByteArray()
            ex.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
        ex.close()
    }
}
