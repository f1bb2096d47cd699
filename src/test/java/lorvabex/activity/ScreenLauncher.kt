/*
 * Runs MobileVerificationActivity once in Robolectric from system properties. Each of five extra
 * names that is set becomes an intent extra, otp fills the code field, and tap names a control to
 * click or back. It prints what Screen.shown reports and draws the decor view into
 * target/screen.png.
 */
package lorvabex.activity

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.iw.wealthinsight.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the screen in Robolectric with the intent extras, OTP and tap given as system properties
 * (see README), prints what it then shows and saves target/screen.png. Not run by `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenLauncher {
    @Test
    fun launch() {
        val extras = listOf("token", "domain_name", "pass", "logoPath", "userData")
            .mapNotNull { name -> System.getProperty(name)?.let { name to it } }
        val activity = Screen.open(*extras.toTypedArray())
        System.getProperty("otp")?.let { activity.findViewById<EditText>(R.id.editTextCode).setText(it) }
        val tap = System.getProperty("tap")
        val controls = mapOf(
            "verify" to R.id.btn_verify_sms, "resend" to R.id.tv_sms_resend,
            "change" to R.id.tv_change_mobile, "image" to R.id.imageView3
        )
        // An unknown tap name throws from getValue; back goes through onBackPressed instead of a
        // view click.
        if (tap == "back") activity.onBackPressed() else tap?.let { activity.findViewById<View>(controls.getValue(it)).performClick() }
        val spinners = listOf(R.id.pb_mobile, R.id.pb_resend_sms).map { activity.findViewById<View>(it) }
        if (tap != null) {
            // A timeout is caught, so the text and picture are still produced. The wait ends once
            // something is shown and neither spinner is visible.
            runCatching {
                Screen.awaitUntil(30) { Screen.shown(activity).isNotEmpty() && spinners.none { it.visibility == View.VISIBLE } }
            }
        }
        // One more second lets late snackbars and animations settle before reading and drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("Screen shows: " + Screen.shown(activity).ifEmpty { listOf("the screen, waiting") })

        val view = activity.window.decorView
        // The bitmap takes the laid-out decor view's size, and native graphics mode gives it real
        // pixels.
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        File("target/screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: target/screen.png")
    }
}
