/*
 * Robolectric tests drive MobileVerificationActivity against the one in-memory SignUpServer held
 * by Screen. They type OTPs and tap controls, then run the main looper until the expected
 * snackbar, toast, dialog or next activity appears. Helpers set up pending sign-ups by calling the
 * server's stepOne and sendOtp directly, bypassing the app. Snapshots of server.requests show
 * whether the screen reached the network at all. Snackbars are left to time out after each test so
 * one test's message cannot crowd out the next.
 */
package lorvabex.activity

import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
import android.widget.EditText
import android.widget.TextView
import com.iw.wealthinsight.R
import lorvabex.activity.Screen.awaitShown
import lorvabex.activity.Screen.awaitUntil
import lorvabex.activity.Screen.domain
import lorvabex.activity.Screen.open
import lorvabex.activity.Screen.server
import lorvabex.utils.AppSession
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MobileVerificationActivityTest {
    /**
     * Idles the looper five seconds so any snackbar still shown times out before the next test
     * opens its screen.
     */
    @After
    fun tearDown() = Screen.letSnackbarsTimeOut()

    private fun newUser(password: String = "Secret@1"): JSONObject {
        // nanoTime keeps each user's email and phone unique on a server shared by all tests, so
        // stepOne never finds them registered or pending. The phone is the last ten digits of that
        // number.
        val id = System.nanoTime().toString()
        return JSONObject().put("email", "$id@example.com").put("phone", id.takeLast(10))
            .put("name", "Test User").put("password", password)
    }

    /** A sign-up that passed step 1 on the server, with an OTP sent; gives its token. */
    private fun pendingToken(): String {
        // stepOne answers the pair (200, {status, result: {token}}), so second is the body and the
        // token sits under result.
        val token = server.stepOne(newUser()).second.getJSONObject("result").getString("token")
        // Gives the pending sign-up an OTP, read back later from server.pending[token].otp.
        server.sendOtp(JSONObject().put("token", token))
        return token
    }

    private fun MobileVerificationActivity.tap(id: Int) = findViewById<View>(id).performClick()

    private fun MobileVerificationActivity.verify(otp: String) {
        findViewById<EditText>(R.id.editTextCode).setText(otp)
        tap(R.id.btn_verify_sms)
    }

    private fun MobileVerificationActivity.button() = findViewById<TextView>(R.id.btn_verify_sms).text.toString()

    /**
     * Infix and binds tighter than !=, so this tests the flag bit; it is set while the screen
     * blocks touches during a request.
     */
    private fun MobileVerificationActivity.touchBlocked() = window.attributes.flags and FLAG_NOT_TOUCHABLE != 0

    @Test
    fun opensWithoutExtrasFromTheSession() {
        // The request count rising below shows that, without a domain_name extra, the screen
        // reached the stub server through this session domain.
        AppSession.getInstance(RuntimeEnvironment.getApplication()).userBrokerDomain = domain
        val activity = open()
        assertEquals("Verify", activity.button())
        val requests = server.requests.get()
        // No userData: resend asks about an empty email and phone, which the server refuses.
        activity.tap(R.id.tv_sms_resend)
        awaitShown(activity, "snackbar: " + activity.getString(R.string.txt_error_please_try_again_later))
        // Exactly one request: the refused availability check, with nothing sent after it.
        assertEquals(requests + 1, server.requests.get())
    }

    @Test
    fun verifyWithTheRightOtpOpensEmailVerification() {
        val token = pendingToken()
        val activity = open("token" to token, "domain_name" to domain, "pass" to "Secret@1", "logoPath" to "logo.png")
        // The spaces are typed as given; stepTwo compares the OTP exactly, so reaching the next
        // screen shows the screen trims them.
        activity.verify(" ${server.pending[token]!!.otp} ")
        // While the request runs, the button text is cleared, the spinner shows and touches are
        // blocked.
        assertEquals("", activity.button())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pb_mobile).visibility)
        assertTrue(activity.touchBlocked())

        awaitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(InitiateEmailVerification::class.java.name, next.component!!.className)
        // The token passed on is the new one from stepTwo's result, not the step-1 token.
        val result = JSONObject(next.getStringExtra("result")!!)
        assertEquals(result.getString("token"), next.getStringExtra("token"))
        assertNotEquals(token, next.getStringExtra("token"))
        assertEquals(domain, next.getStringExtra("domain_name"))
        assertEquals("Secret@1", next.getStringExtra("pass"))
        assertEquals("logo.png", next.getStringExtra("logoPath"))
        // After the next screen starts, the button and touch handling are restored.
        assertEquals("Verify", activity.button())
        assertFalse(activity.touchBlocked())
    }

    @Test
    fun verifyRefusesShortOrWrongOtpAndReportsNoConnection() {
        val token = pendingToken()
        val activity = open("token" to token, "domain_name" to domain)
        val requests = server.requests.get()
        // After trimming this has five digits, so a toast refuses it and no request is sent.
        activity.verify(" 12345 ")
        assertEquals("Please enter OTP", ShadowToast.getTextOfLatestToast())
        assertEquals(requests, server.requests.get())

        val otp = server.pending[token]!!.otp!!.toInt()
        // Adding one modulo a million gives a six-digit code that differs from the real one; for
        // example, 999999 wraps to 000000.
        activity.verify(String.format("%06d", (otp + 1) % 1_000_000))
        awaitShown(activity, "snackbar: Invalid OTP")

        // A domain on port 1 is used so that the connection fails and the no-internet message is
        // shown.
        val offline = open("token" to token, "domain_name" to "localhost:1")
        offline.verify("123456")
        awaitShown(offline, "snackbar: " + offline.getString(R.string.no_internet))
    }

    @Test
    fun resendRunsTheChainAndSendsTheReferrerOnce() {
        val application = RuntimeEnvironment.getApplication() as AppApplication
        application.sDeeplinkingReferUid = "referrer-7"
        application.sDeeplinkingReferLevelNo = "2"
        val user = newUser()
        // The token matches no pending sign-up, but userData is full. Resend then runs
        // availability, step 1 and the OTP send, creating one pending sign-up for this email.
        val activity = open("token" to "expired", "domain_name" to domain, "userData" to user.toString())
        activity.tap(R.id.tv_sms_resend)
        awaitShown(activity, "snackbar: Otp sent!")

        val signUp = server.pending.values.single { it.email == user.getString("email") }
        assertNotNull(signUp.otp)
        // The referrer goes into the step-1 body. The application's fields are then emptied so
        // that a later sign-up does not send it again.
        assertEquals("referrer-7", signUp.body.getString("referredByUid"))
        assertEquals("2", signUp.body.getString("referredByLevelNo"))
        assertEquals("", application.sDeeplinkingReferUid)
        assertEquals("", application.sDeeplinkingReferLevelNo)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_sms_resend).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pb_resend_sms).visibility)
        // The code just sent is checked against the step-1 token it was sent for.
        activity.verify(signUp.otp!!)
        awaitUntil { shadowOf(activity).peekNextStartedActivity() != null }
    }

    @Test
    fun resendExplainsATakenUserAndAnInvalidPassword() {
        val taken = newUser()
        // Listing the phone as registered makes the availability check answer data 0.
        server.registered += taken.getString("phone")
        val activity = open("domain_name" to domain, "userData" to taken.toString())
        activity.tap(R.id.tv_sms_resend)
        awaitShown(activity, "snackbar: " + activity.getString(R.string.error_already_taken))

        // The '<' is outside the allowed special characters, so stepOne answers Invalid password;
        // the screen shows its own text instead, as checked below.
        val badPassword = open("domain_name" to domain, "userData" to newUser("Secret<1").toString())
        badPassword.tap(R.id.tv_sms_resend)
        awaitShown(badPassword, "snackbar: Only these @ # * % _ . ! special characters were allowed.")
    }

    @Test
    fun changeMobileAndTheBackImageLeaveTheScreen() {
        // Each control gets a fresh activity, since the first tap already finishes it.
        for (id in listOf(R.id.tv_change_mobile, R.id.imageView3)) {
            val activity = open()
            activity.tap(id)
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun backPressResetsTheScreen() {
        // The failure answer only arrives when the looper runs, so touches are still blocked when
        // back is pressed.
        val activity = open("token" to "any", "domain_name" to "localhost:1")
        activity.verify("123456")
        assertTrue(activity.touchBlocked())
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pb_mobile).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pb_resend_sms).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_verify_sms).visibility)
        assertFalse(activity.touchBlocked())
        // Let the request end before the next test.
        awaitShown(activity, "snackbar: " + activity.getString(R.string.no_internet))
    }

    @Test
    fun unknownTokenShowsSessionExpiredOnceAndRestoresTheScreen() {
        // No pending sign-up has this token, so stepTwo answers 401.
        val activity = open("token" to "unknown", "domain_name" to domain)
        val requests = server.requests.get()
        activity.verify("123456")
        awaitUntil { activity.button() == "Verify" }
        assertEquals(requests + 1, server.requests.get())
        // Exactly one dialog: the session-expired alert is shown once for the single 401.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(activity.getString(R.string.txt_session_expired), dialog.title)
        assertEquals(activity.getString(R.string.txt_please_login_again_for_continue), dialog.message)
        assertFalse(activity.touchBlocked())
        // The 401's JSON body reaches the error listener too.
        assertTrue("snackbar: Unknown or expired token" in Screen.shown(activity))
    }
}
