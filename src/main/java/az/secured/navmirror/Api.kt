/*
 * Every request goes through call. It builds the endpoint URL from base and attaches the bearer
 * token that Session holds. When a body is given it sends that body as a JSON POST, and it turns a
 * non-2xx status or an I/O failure into ApiError. Account responses are turned into Me by parse,
 * and remember stores the token and paidUntil in Session. Session is the shared state: login and
 * register write the token that later calls read, and me, logout and delete may clear it. Every
 * call blocks the thread it runs on.
 */
package az.secured.navmirror

import android.content.Context
import android.content.pm.ApplicationInfo
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject

/**
 * Thin client over the account endpoints. Pure JDK (no network library) and
 * synchronous -- callers must run these off the main thread.
 *
 * Successful sign-in returns a bearer token that is kept in [Session] and sent
 * with later requests.
 */
object Api {

    /** The live site. Debuggable builds may override it via the "navmirror_site" global setting. */
    const val SITE = "https://account-service.example"

    private fun base(c: Context): String {
        val app = c.applicationInfo
        // Only debuggable builds read the global setting. If the setting is absent or empty, SITE
        // is used.
        if (app.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            val o = Settings.Global.getString(c.contentResolver, "navmirror_site") ?: ""
            if (o.isNotEmpty()) return o
        }
        return SITE
    }

    /** Minimal JSON request. Returns the parsed body or throws [ApiError]. */
    private fun call(c: Context, path: String, body: Map<String, String>?): JSONObject {
        val url = URL("${base(c)}/api/account/$path")
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 20000
        // The header is sent only when Session holds a non-empty token, so a first login or
        // register goes out without it.
        val tok = Session.token(c)
        if (tok.isNotEmpty()) conn.setRequestProperty("Authorization", "Bearer $tok")
        // A null body leaves the default GET with no payload. An empty map, as logout passes,
        // still sends a POST whose body is "{}".
        if (body != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
        }
        try {
            if (body != null) {
                val payload = JSONObject(body).toString()
                conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            val ok = code in 200..299
            // Error statuses are read from errorStream. A missing stream or a body that is not
            // JSON becomes an empty object, so the error code below can still fall back.
            val stream = if (ok) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "{}"
            val json = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
            // The body's "error" field becomes the code. Without that field a 500 response yields
            // "http_500", which has no entry in MESSAGES and so shows the generic text.
            if (!ok) throw ApiError(json.optString("error", "http_$code"))
            return json
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError("network")
        } finally {
            conn.disconnect()
        }
    }

    @Throws(JSONException::class)
    private fun parse(j: JSONObject): Me {
        // A missing "subscription" object throws JSONException. Every other field falls back to
        // its opt default.
        val sub = j.getJSONObject("subscription")
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        // The date must match the pattern exactly, with milliseconds and a literal Z read as UTC.
        // Any other shape, or a missing field, gives paidUntil 0.
        val until = try {
            fmt.parse(sub.getString("paidUntil"))?.time ?: 0L
        } catch (e: Exception) { 0L }
        return Me(
            name = j.optString("name"),
            email = j.optString("email"),
            phone = j.optString("phone"),
            active = sub.optBoolean("active"),
            plan = sub.optString("plan"),
            daysLeft = sub.optInt("daysLeft"),
            paidUntil = until
        )
    }

    /**
     * me calls this without a token, so Session.save receives null for it.
     */
    private fun remember(c: Context, me: Me, token: String? = null): Me {
        Session.save(c, token, me.paidUntil)
        return me
    }

    /**
     * Sign in with the user's email + password. The phone gets back a bearer token
     * and the account snapshot.
     */
    fun login(c: Context, email: String, password: String): Me {
        val j = call(c, "login", mapOf(
            "email" to email,
            "password" to password,
            "client" to "app",
        ))
        // Both "me" and "token" are required in the response. If either is missing, a
        // JSONException is thrown instead of an ApiError.
        return remember(c, parse(j.getJSONObject("me")), j.getString("token"))
    }

    /** Create an account (name + email + phone + password) and return it signed in. */
    fun register(
        c: Context,
        name: String,
        email: String,
        phone: String,
        password: String,
        password2: String,
    ): Me {
        val j = call(c, "register", mapOf(
            "name" to name,
            "email" to email,
            "phone" to phone,
            "password" to password,
            "password2" to password2,
            "client" to "app",
        ))
        return remember(c, parse(j.getJSONObject("me")), j.getString("token"))
    }

    /** Re-read the account (and its subscription window) with the stored session. */
    @Throws(ApiError::class, JSONException::class)
    fun me(c: Context): Me = try {
        remember(c, parse(call(c, "me", null)))
    } catch (e: ApiError) {
        // Only "signed_out" drops the local session. Errors such as "network" keep it, so the call
        // can be retried.
        if (e.code == "signed_out") Session.clear(c)
        throw e
    }

    /** End the session on the server (best effort) and locally. */
    fun logout(c: Context) {
        // Any failure is swallowed, so the local session is always cleared.
        try { call(c, "logout", mapOf()) } catch (e: Exception) { /* best-effort */ }
        Session.clear(c)
    }

    /** Delete the account and forget the session. */
    fun delete(c: Context, password: String) {
        // The local session is cleared only after the server accepts the request. Any ApiError,
        // such as a wrong password, leaves the user signed in.
        call(c, "delete", mapOf("currentPassword" to password))
        Session.clear(c)
    }
}
