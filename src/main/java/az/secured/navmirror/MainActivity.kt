package az.secured.navmirror

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/**
 * The phone's screen, built in code: sign in and sign up while signed out; while signed in the
 * account, the broadcast's start and stop, sign out and deleting the account.
 */
class MainActivity : Activity() {

    private lateinit var page: LinearLayout
    // The last failure's message, kept while the page is rebuilt.
    private val message by lazy { TextView(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 48, 48, 48) }
        setContentView(ScrollView(this).apply { addView(page) })
    }

    // Rebuilt each time the screen opens, so the account is re-read then.
    override fun onResume() {
        super.onResume()
        show()
    }

    private fun show() {
        page.removeAllViews()
        page.addView(ImageView(this).apply { setImageResource(R.drawable.mark_blue) })
        page.addView(message)
        if (Session.signedIn(this)) account() else signedOut()
    }

    private fun signedOut() {
        val email = field("Email", EMAIL)
        val password = field("Şifrə", PASSWORD)
        button("Daxil ol") { work({ Api.login(this, email.value, password.value) }) { show() } }
        page.addView(TextView(this).apply { text = "Yeni hesab" })
        val name = field("Ad və soyad", InputType.TYPE_CLASS_TEXT)
        val newEmail = field("Email ünvanı", EMAIL)
        val phone = field("Telefon", InputType.TYPE_CLASS_PHONE)
        val newPassword = field("Şifrə (ən azı 8 simvol)", PASSWORD)
        val again = field("Şifrəni təkrar yazın", PASSWORD)
        button("Qeydiyyatdan keç") {
            work({ Api.register(this, name.value, newEmail.value, phone.value, newPassword.value, again.value) }) { show() }
        }
    }

    private fun account() {
        val info = TextView(this).apply { text = "Yüklənir…" }
        page.addView(info)
        button(if (MirrorService.running) "Dayandır" else "Başlat") { broadcast(it as Button) }
        button("Çıxış") { work({ Api.logout(this) }) { show() } }
        val password = field("Cari şifrə", PASSWORD)
        button("Hesabı sil") { work({ Api.delete(this, password.value) }) { show() } }
        work({ Api.me(this) }) { me ->
            val until = if (me.paidUntil > 0) SimpleDateFormat("dd.MM.yyyy", Locale.US).format(Date(me.paidUntil)) else "—"
            info.text = listOf(
                me.name, me.email, me.phone, "Plan: ${me.plan}",
                if (me.active) "Abunə aktivdir" else "Abunə aktiv deyil",
                "Qalan gün: ${me.daysLeft}", "Ödənilib: $until",
            ).joinToString("\n")
        }
    }

    // Stop goes to the running service; start first asks Android for the screen capture.
    private fun broadcast(button: Button) {
        if (MirrorService.running) {
            startService(Intent(this, MirrorService::class.java).setAction(MirrorService.ACTION_STOP))
            button.text = "Başlat"
        } else {
            val capture = getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent()
            startActivityForResult(capture, CAPTURE)
        }
    }

    // The service itself refuses an account that is signed out or unpaid.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != CAPTURE || resultCode != RESULT_OK || data == null) return
        startForegroundService(
            Intent(this, MirrorService::class.java)
                .putExtra(MirrorService.EXTRA_CODE, resultCode)
                .putExtra(MirrorService.EXTRA_DATA, data)
        )
    }

    /**
     * Runs [call] off the main thread, as Api blocks, and hands its result to [done] on the UI
     * thread. A failure shows its ApiError's text, or the unknown code's text for any other error;
     * one that ended the session (me's "signed_out") returns to the sign-in form.
     */
    private fun <T> work(call: () -> T, done: (T) -> Unit) {
        val wasSignedIn = Session.signedIn(this)
        thread {
            val result = runCatching(call)
            runOnUiThread {
                result.onSuccess { message.text = ""; done(it) }
                    .onFailure { message.text = ((it as? ApiError) ?: ApiError("")).text }
                if (result.isFailure && wasSignedIn && !Session.signedIn(this)) show()
            }
        }
    }

    private fun field(hint: String, type: Int) = EditText(this).apply {
        this.hint = hint
        inputType = type
        page.addView(this)
    }

    private fun button(label: String, click: (View) -> Unit) = Button(this).apply {
        text = label
        setOnClickListener(click)
        page.addView(this)
    }

    private val EditText.value get() = text.toString()

    companion object {
        private const val CAPTURE = 1
        private const val EMAIL = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        private const val PASSWORD = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }
}
