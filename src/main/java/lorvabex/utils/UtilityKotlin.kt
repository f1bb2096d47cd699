/*
 * Shows coloured snackbars for failures and successes, and hides the soft keyboard. The two
 * message helpers only choose the background colour and pass it on to showSnack, with white action
 * text and an OK action.
 */
package lorvabex.utils

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.iw.wealthinsight.R

object UtilityKotlin {
    fun onSnackFailure(view: View, message: String, context: Context) {
        showSnack(
            view, ContextCompat.getColor(context, R.color.errorColor), message,
            ContextCompat.getColor(context, R.color.white), "OK", context
        )
    }

    fun onSnackSuccess(view: View, message: String, context: Context) {
        showSnack(
            view, ContextCompat.getColor(context, R.color.successColor), message,
            ContextCompat.getColor(context, R.color.white), "OK", context
        )
    }

    /**
     * A long snackbar in the given colours whose action dismisses it.
     */
    fun showSnack(
        view: View, backgroundColor: Int, message: String, actionTextColor: Int,
        actionText: String, context: Context
    ) {
        val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
        // These colours are resolved ARGB ints, not resource ids; the helpers above resolve them
        // with ContextCompat.getColor.
        snackbar.view.setBackgroundColor(backgroundColor)
        snackbar.setActionTextColor(actionTextColor)
        // The OK action refers back to this same snackbar, so a tap closes the message before its
        // long timeout ends.
        snackbar.setAction(actionText) { snackbar.dismiss() }
        snackbar.show()
    }

    fun hideKeyboard(context: Context, view: View) {
        val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flags 0 hides the keyboard without conditions; the view only supplies the token of the
        // window whose input is closed.
        manager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
