/*
 * Drives MainActivity through Robolectric the way a person would use it, against StubServer, which
 * useStubServer sets up before each test. Each test checks both what the screen shows and what
 * Session holds afterwards. Each test uses a new email from newEmail, because StubServer keeps
 * accounts in memory and refuses an email that is already taken. The Fixtures helpers idle the
 * main looper while Api answers on its own thread, so each step waits for the text it expects.
 */
package az.secured.navmirror

import android.app.Activity
import android.media.projection.MediaProjectionManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before fun server() = useStubServer()

    @Test fun signUpShowsTheAccountAsMeReadsIt() {
        val email = newEmail()
        val screen = signUp(email)
        assertTrue(Session.signedIn(app))
        // StubServer's me always answers with the free, inactive plan and zero days. MainActivity
        // shows the dash when paidUntil is not above 0.
        for (line in listOf("Aysel Məmmədova", email, "+994 50 123 45 67", "Plan: free", "Abunə aktiv deyil", "Qalan gün: 0", "Ödənilib: —")) {
            assertTrue(line, screen.shows(line))
        }
        // The start label shows because MirrorService.running is false before any broadcast.
        assertTrue(screen.shows("Başlat"))
    }

    @Test fun signInAfterAWrongPassword() {
        val email = newEmail()
        Api.register(app, "Aysel", email, "0501234567", "password1", "password1")
        // Api.register signs the app in, so the session is cleared to make the screen open on the
        // sign-in form.
        Session.clear(app)
        val screen = openScreen()
        screen.type("Email", email)
        // A failed login while signed out does not rebuild the page, so the typed email stays and
        // the next submit only retypes the password.
        screen.submit("Şifrə", "wrong-password", "Daxil ol", ApiError("bad_credentials").text)
        assertFalse(Session.signedIn(app))
        screen.submit("Şifrə", "password1", "Daxil ol", email)
        assertTrue(Session.signedIn(app))
    }

    @Test fun signOutReturnsToTheSignInForm() {
        val screen = signUp(newEmail())
        screen.click("Çıxış")
        await { screen.shows("Daxil ol") }
        assertFalse(Session.signedIn(app))
    }

    @Test fun deleteNeedsTheCurrentPassword() {
        val email = newEmail()
        val screen = signUp(email)
        // The session survives bad_password, so work does not rebuild the page and the
        // current-password field stays for the retry.
        screen.submit("Cari şifrə", "wrong-password", "Hesabı sil", ApiError("bad_password").text)
        assertTrue(Session.signedIn(app))
        screen.submit("Cari şifrə", "password1", "Hesabı sil", "Daxil ol")
        assertFalse(Session.signedIn(app))
        // StubServer answers bad_credentials for an unknown email just as for a wrong password, so
        // this proves the account was removed.
        val gone = runCatching { Api.login(app, email, "password1") }.exceptionOrNull() as ApiError
        assertEquals("bad_credentials", gone.code)
    }

    @Test fun startAsksForScreenCaptureThenStartsTheService() {
        val (ask, start) = signUp(newEmail()).startBroadcast()
        val capture = app.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent()
        // Robolectric's MediaProjectionManager builds the same capture intent, so matching
        // components shows the screen asked for it.
        assertEquals(capture.component, ask.component)
        assertEquals(MirrorService::class.java.name, start.component?.className)
        assertEquals(Activity.RESULT_OK, start.getIntExtra(MirrorService.EXTRA_CODE, 0))
        assertNotNull(start.getParcelableExtra(MirrorService.EXTRA_DATA, android.content.Intent::class.java))
    }

    @Test fun signedOutFromMeClearsTheSessionWhileNetworkKeepsIt() {
        Session.save(app, token = "ended-elsewhere")
        val screen = openScreen()
        // StubServer answers 401 signed_out for an unknown token. The screen then drops the
        // session and returns to the sign-in form.
        await { screen.shows(ApiError("signed_out").text) }
        assertFalse(Session.signedIn(app))
        assertTrue(screen.shows("Daxil ol"))

        Session.save(app, token = "kept")
        // Points the site at port 1 so that me cannot connect. The test expects the network error
        // to leave the session in place.
        Settings.Global.putString(app.contentResolver, "navmirror_site", "http://127.0.0.1:1")
        val offline = openScreen()
        await { offline.shows(ApiError("network").text) }
        assertTrue(Session.signedIn(app))
    }
}
