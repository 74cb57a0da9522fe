/*
 * Shows the Instagram login page in a WebView and finishes with RESULT_OK once a session cookie
 * appears. onCreate wipes all stored cookies, places a new WebView in the layout's container and
 * loads the login page. Every navigation the page starts is routed through handleAuth. handleAuth
 * sends the Play Store link to the market app, sends the Facebook OAuth dialog back to the login
 * page, and otherwise loads the URL itself and checks its cookies. The client also shows the
 * progress indicator while a page loads.
 */
package com.brarelix.instadp.stories

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.brarelix.instadp.R
import com.brarelix.instadp.stories.api.InstaUtils
import com.brarelix.instadp.ui.widget.CircularProgressBar
import com.brarelix.instadp.utils.webview.WebConfigCompat

class LoginActivity : AppCompatActivity(R.layout.activity_web_login) {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any page loads, so a sessionid left from an earlier login cannot end the
        // activity on the first navigation.
        clearCookieManager()
        webView = WebConfigCompat.getAppropriateWebView(this)
        findViewById<FrameLayout>(R.id.webViewContainer).addView(webView)

        // Third-party cookies and mixed content are configured only from Lollipop on, where these
        // WebView calls exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptThirdPartyCookies(webView, true)
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                findViewById<CircularProgressBar>(R.id.progress).visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                findViewById<CircularProgressBar>(R.id.progress).visibility = View.GONE
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // A failed image or script leaves the page; only the page itself failing hides it.
                if (request?.isForMainFrame != true) return
                findViewById<CircularProgressBar>(R.id.progress).visibility = View.GONE
                // The WebView is hidden, and no code here reloads it or shows it again.
                webView.visibility = View.GONE
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Returning true tells the WebView not to load the URL itself, because handleAuth
                // has already started loading it or opened another app.
                return handleAuth(request?.url.toString())
            }

            // This deprecated overload is the one older API levels call; it feeds the same
            // handler.
            @Suppress("deprecation")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return handleAuth(url.orEmpty())
            }
        }
        webView.loadUrl("https://www.instagram.com/accounts/login/")
    }

    // Loads the url itself; once the session cookie exists for it, the login is taken as done.
    private fun handleAuth(url: String): Boolean {
        if (url.contains("play.google.com/store/apps/details?id=com.instagram.android")) {
            startActivity(Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("market://details?id=com.instagram.android")
            })
        } else if (url.contains("https://m.facebook.com/v2.2/dialog/oauth?channel")) {
            webView.loadUrl("https://www.instagram.com/accounts/login/")
            return false
        } else {
            webView.loadUrl(url)
            // The cookies read are those for the URL just requested. A null result becomes an
            // empty string, which holds no sessionid.
            val cookies = CookieManager.getInstance().getCookie(url).orEmpty()
            if (cookies.contains("sessionid=")) {
                // The whole cookie string is passed on, not only the sessionid part.
                InstaUtils(this).extractFacebookCookies(cookies)
                webView.stopLoading()
                Toast.makeText(this, "Login Successful", Toast.LENGTH_SHORT).show()
                // The result is set before finish so the calling activity receives RESULT_OK.
                setResult(RESULT_OK)
                finish()
            }
        }
        return true
    }

    private fun clearCookieManager() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null)
            // flush writes the removal to persistent storage immediately, instead of waiting for
            // the next automatic sync.
            CookieManager.getInstance().flush()
            return
        }

        // Before Lollipop, cookie changes go through CookieSyncManager. sync pushes the removals
        // to storage after the sync is stopped.
        CookieSyncManager.createInstance(this).apply {
            startSync()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie()
            cookieManager.removeSessionCookie()
            stopSync()
            sync()
        }
    }
}
