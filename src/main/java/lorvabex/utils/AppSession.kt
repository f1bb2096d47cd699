/*
 * Wraps a private SharedPreferences file holding three string settings. Getters fall back to a
 * default and setters save with apply, and getInstance hands out one shared object per application
 * context.
 */
package lorvabex.utils

import android.content.Context

/**
 * The app's session, kept in SharedPreferences: one instance per application.
 */
class AppSession private constructor(private val context: Context) {
    private val prefs = context.getSharedPreferences("app_session", Context.MODE_PRIVATE)

    var userBrokerDomain: String
        get() = prefs.getString("userBrokerDomain", "")!!
        set(value) = prefs.edit().putString("userBrokerDomain", value).apply()

    var appLogo: String
        get() = prefs.getString("appLogo", "")!!
        set(value) = prefs.edit().putString("appLogo", value).apply()

    var hostingPath: String
        get() = prefs.getString("hostingPath", "/")!!
        set(value) = prefs.edit().putString("hostingPath", value).apply()

    companion object {
        private var instance: AppSession? = null

        fun getInstance(context: Context): AppSession {
            val app = context.applicationContext
            // The cached object is reused only while it was built from this same application
            // object; otherwise a fresh one replaces it, so a new application never reads through
            // an older context.
            return instance?.takeIf { it.context === app } ?: AppSession(app).also { instance = it }
        }
    }
}
