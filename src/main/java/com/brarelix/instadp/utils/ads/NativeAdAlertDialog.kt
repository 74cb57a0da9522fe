/*
 * Shows an exit confirmation dialog for MainActivity, with an optional native ad layout passed in
 * through addView. A single AlertDialog.Builder is reused across shows. When an ad view is
 * present, addUnifiedAdView swaps the view in and moves the question into the title. removeAd and
 * nullify put the plain message back. Exit finishes the activity, while Stay dismisses the dialog,
 * notifies the listener and calls the activity's loadInterstitial.
 */
package com.brarelix.instadp.utils.ads

import android.graphics.Color
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.brarelix.instadp.R
import com.brarelix.instadp.activities.MainActivity

class NativeAdAlertDialog(private val context: MainActivity, private val listener: OnDismissedListener) {
        private val builder: AlertDialog.Builder
        private var adView: UnifiedNativeAdView? = null
        private var dialog: AlertDialog? = null
        private var dialogView: View? = null

        init {
                builder = AlertDialog.Builder(ContextThemeWrapper(context, R.style.NativeAdAlertDialog))
                builder.setMessage("Sure to Exit?")
                // Not cancelable, so the back key does not close the dialog and only the two
                // buttons do.
                builder.setCancelable(false)
        }

        /**
         * Drops the stored views and resets the builder, so the next show() builds a message-only
         * dialog.
         */
        fun removeAd() {
                dialogView = null
                adView = null
                nullify()
        }

        fun dismiss() { dialog?.dismiss() }
        fun addView(view: View) { dialogView = view }

        fun show() {
                val primaryColor = ContextCompat.getColor(context, R.color.colorAccent)
                // The buttons are set again on every show, on the shared builder.
                builder.setPositiveButton("Exit") { di, _ ->
                        di.dismiss()
                        context.finish()
                }.setNegativeButton("Stay") { di, _ ->
                        di.dismiss()
                        listener.onDismissed()
                        context.loadInterstitial()
                }

                // The supplied view must contain a UnifiedNativeAdView with id unified whose
                // headline, body and call-to-action views are set. The headline and body must be
                // TextViews, or the casts throw.
                if (dialogView != null) {
                        addUnifiedAdView(dialogView!!)
                        adView = dialogView!!.findViewById(R.id.unified)
                        adView!!.headlineView.let { (it as TextView).setTextColor(primaryColor) }
                        adView!!.bodyView.let { (it as TextView).setTextColor(primaryColor) }
                        adView!!.callToActionView.setBackgroundColor(primaryColor)
                }
                dialog = builder.create()
                dialog!!.show()

                // getButton is called only after show(), because the buttons are available only
                // once the dialog is showing.
                dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(primaryColor)
                dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(primaryColor)

                dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.TRANSPARENT)
                dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundColor(Color.TRANSPARENT)
        }

        private fun addUnifiedAdView(view: View) {
                builder.setView(null); builder.setView(view)
                // The message is cleared and the same question is set as the title, so it sits
                // above the custom ad view.
                builder.setMessage(null); builder.setTitle("Sure to Exit?")
        }
        private fun nullify() { builder.setView(null); builder.setTitle(null); builder.setMessage("Sure to Exit?") }
        interface OnDismissedListener { fun onDismissed() }
}
