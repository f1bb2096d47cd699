package lorvabex.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.iw.wealthinsight.R
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubserver.SignUpServer
import java.time.Duration

/** Opens the screen as the app does and reads what it shows; shared by the tests and the launcher. */
object Screen {
    val server by lazy { SignUpServer(0) }
    val domain get() = "localhost:${server.port}"

    fun open(vararg extras: Pair<String, String>): MobileVerificationActivity {
        letSnackbarsTimeOut()
        val intent = Intent(RuntimeEnvironment.getApplication(), MobileVerificationActivity::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(MobileVerificationActivity::class.java, intent).setup().get()
    }

    /**
     * Material shows one snackbar at a time and holds a waiting one only weakly, so a snackbar left
     * on screen can make the next one be lost to the garbage collector. Let them time out first.
     */
    fun letSnackbarsTimeOut() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    /** Runs the main looper until [done], as Volley's answers arrive on other threads. */
    fun awaitUntil(seconds: Int = 15, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun awaitShown(activity: Activity, text: String) {
        try {
            awaitUntil { text in shown(activity) }
        } catch (e: AssertionError) {
            throw AssertionError("'$text' not in ${shown(activity)}")
        }
    }

    /** Snackbars, the latest toast and dialog, the next screen with its extras, and finishing. */
    fun shown(activity: Activity): List<String> {
        val seen = mutableListOf<String>()
        fun collect(view: View) {
            if (view.id == R.id.snackbar_text) seen += "snackbar: ${(view as TextView).text}"
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(activity.window.decorView)
        ShadowToast.getTextOfLatestToast()?.let { seen += "toast: $it" }
        ShadowAlertDialog.getLatestAlertDialog()?.let {
            seen += "dialog: ${shadowOf(it).title} / ${shadowOf(it).message}"
        }
        shadowOf(activity).peekNextStartedActivity()?.let { next ->
            val extras = next.extras?.keySet().orEmpty().sorted().joinToString { "$it=${next.extras!!.get(it)}" }
            seen += "next screen: ${next.component?.className} ($extras)"
        }
        if (activity.isFinishing) seen += "finished"
        return seen
    }
}
