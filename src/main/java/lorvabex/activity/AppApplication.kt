package lorvabex.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.Application

class AppApplication : Application() {
    // The deep-link referrer; empty until a referral link sets it.
    var sDeeplinkingReferUid: String? = ""
    var sDeeplinkingReferLevelNo: String? = ""

    /**
     * An alert with an OK button. Callers may be on a network thread, so it is shown on the
     * activity's UI thread.
     */
    fun showCommonDailog(activity: Activity, title: String, message: String, tag: String) {
        activity.runOnUiThread {
            AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton("OK", null).show()
        }
    }
}
