// Stand-in for the AVLoadingIndicatorView library (com.wang.avi), which no registry here serves:
// a plain indeterminate ProgressBar with the two calls the screen makes.
package com.wang.avi

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class AVLoadingIndicatorView(context: Context, attrs: AttributeSet?) : ProgressBar(context, attrs) {
    fun smoothToShow() {
        visibility = VISIBLE
    }

    fun hide() {
        visibility = GONE
    }
}
