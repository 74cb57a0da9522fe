package com.brarelix.instadp.utils.webview

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.webkit.WebView

/**
 * Base class for WebView implementations on API 21 and above.
 *
 * The WebView is created on a context with a fresh [Configuration]
 * and always reports itself as a text editor.
 */
open class WebViewCompat @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                   defStyleAttr: Int = 0, defStyleRes: Int = 0) :
        WebView(context.createConfigurationContext(Configuration()), attrs, defStyleAttr, defStyleRes) {

    init { init() }

    /**
     * Reporting itself as a text editor lets the soft keyboard attach to input fields in the page.
     */
    override fun onCheckIsTextEditor(): Boolean = true

    private fun init(){
        // Without focus in touch mode, a tap cannot focus the view or raise the keyboard.
        isFocusable = true
        isFocusableInTouchMode = true
    }
}
