/*
 * Builds a WebView for an activity with JavaScript, DOM storage and fit-to-width layout enabled.
 * From Lollipop on it returns a WebViewCompat; below that it returns a plain WebView, and the
 * activity's lifecycle drives cookie syncing through an observer. The observer creates the
 * CookieSyncManager singleton on ON_CREATE, which must come before the ON_RESUME and ON_DESTROY
 * handlers fetch that instance.
 */
package com.brarelix.instadp.utils.webview

import android.os.Build
import android.webkit.CookieSyncManager
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

/** A proper compact class that returns [WebView]. */
class WebConfigCompat {
    companion object {
        /** Returns the appropriate [WebView] configured to the device */
        fun getAppropriateWebView(context: AppCompatActivity): WebView {

            val webView = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) WebViewCompat(context)
            else {
                context.lifecycle.addObserver(InternalObserverForCookies(context))
                WebView(context)
            }

            // These settings apply to both branches; wide viewport with overview mode lays pages
            // out at their own width, zoomed out to fit the screen.
            with(webView.settings) {
                javaScriptEnabled = true
                domStorageEnabled = true
                loadWithOverviewMode = true
                useWideViewPort = true
            }

            return webView
        }
    }

    class InternalObserverForCookies(private val context: AppCompatActivity) : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        fun addCookies() {
            CookieSyncManager.createInstance(context)
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun connectCookies() {
            CookieSyncManager.getInstance().startSync()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun disconnectCookies() {
            CookieSyncManager.getInstance().stopSync()
        }
    }
}
