/*
 * Extension helpers for loading ads with a default request, caching screen width in dp once,
 * connectivity checks, toasts, a blocking progress dialog, and saving a suggestion list as one
 * delimited string. Saving and loading suggestions use the same preference file, key and
 * delimiter, so a list round-trips.
 */
package com.brarelix.instadp.utils.extensions

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.brarelix.instadp.R

fun AdView.fireAnAd() {
    loadAd(getAdRequest())
}

fun InterstitialAd.fireAnAd() {
    loadAd(getAdRequest())
}

fun getAdRequest(): AdRequest {
    return AdRequest.Builder().build()
}

fun AppCompatActivity.saveDeviceWidth() {
    val prefs = getSharedPreferences("deviceWidthSize", Context.MODE_PRIVATE)
    // A stored 0 means the width has not been measured yet, so it is computed only on the first
    // call and reused afterwards.
    if (prefs.getInt("width", 0) == 0) {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density
        // Pixels become dp here; for example, 1080 px at density 3.0 gives 360, which toInt
        // truncates before saving.
        val dpWidth = outMetrics.widthPixels / density

        prefs
            .edit()
            .putInt("width", dpWidth.toInt()).apply()
    }
}


fun Context.isNetworkAvailable(): Boolean {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return cm?.activeNetworkInfo?.isConnected ?: false
}

fun Context.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun Activity.getLoadingDialog(msg: String = ""): AlertDialog {
    val builder: AlertDialog.Builder = AlertDialog.Builder(this)
    val dialogView: View = View.inflate(this, R.layout.dialog_progress, null)
    if (msg.isNotEmpty()) {
        with(dialogView.findViewById(R.id.text) as TextView) { text = msg }
    }
    builder.setView(dialogView)
    // The dialog cannot be cancelled, so the back key and outside taps leave it open and the
    // caller must dismiss it.
    builder.setCancelable(false)
    return builder.create()
}

fun ArrayList<String>.saveSuggestions(context: Context) {
    context.getSharedPreferences("sugs", Context.MODE_PRIVATE).edit()
        .putString("suggestionsList", TextUtils.join("‚‗‚", this.toTypedArray()))
        .apply()
}

fun Context.getSuggestions(): ArrayList<String> {
    val prefs = getSharedPreferences("sugs", Context.MODE_PRIVATE)
    val suggestions = ArrayList<String>()
    // With nothing saved, the default "" splits into no elements, so this returns an empty list.
    suggestions.addAll(
        TextUtils.split(
            prefs
                .getString("suggestionsList", ""), "‚‗‚"
        )
    )

    return suggestions
}

fun String.isImageStory(): Boolean {
    // A .jpg reference counts as an image only when no .mp4 appears anywhere in the string.
    return this.contains(".jpg") && !this.contains(".mp4")
}
