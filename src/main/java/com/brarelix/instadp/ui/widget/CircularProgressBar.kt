package com.brarelix.instadp.ui.widget

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * An indeterminate spinner whose colour can be set from code.
 */
class CircularProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ProgressBar(context, attrs) {

    fun setProgressBarColor(color: Int) {
        indeterminateDrawable?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
}
