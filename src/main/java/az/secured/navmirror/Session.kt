package az.secured.navmirror

import android.content.Context
import android.content.SharedPreferences

// The account on this phone: its token and how long its paid access lasts, kept in private preferences.
object Session {
    private fun prefs(c: Context) = c.getSharedPreferences("account", Context.MODE_PRIVATE)

    fun token(c: Context): String = prefs(c).getString("token", "") ?: ""

    // Epoch milliseconds the paid access runs out; 0 means it never has.
    fun paidUntil(c: Context): Long = prefs(c).getLong("until", 0L)

    fun signedIn(c: Context) = token(c).isNotEmpty()

    /**
     * The default 0 is always in the past, so an account never paid is inactive.
     */
    fun active(c: Context) = paidUntil(c) > System.currentTimeMillis()

    /**
     * A null argument leaves that stored value unchanged.
     */
    fun save(c: Context, token: String? = null, until: Long? = null) {
        prefs(c).edit().apply {
            if (token != null) putString("token", token)
            if (until != null) putLong("until", until)
        }.apply()
    }

    /**
     * Removes both token and expiry, so signedIn and active both turn false.
     */
    fun clear(c: Context) = prefs(c).edit().clear().apply()
}
