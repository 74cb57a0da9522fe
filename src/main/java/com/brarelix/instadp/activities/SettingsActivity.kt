/*
 * Shows the settings screen with an up arrow in its toolbar and a feedback entry that opens a
 * chooser of mail apps, pre-filled with a subject and the text FeedbackData builds. Pressing up
 * finishes the screen with a slide-out animation.
 */
package com.brarelix.instadp.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.brarelix.instadp.R
import com.brarelix.instadp.utils.feedback.FeedbackData

class SettingsActivity : AppCompatActivity(R.layout.activity_settings) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The !! relies on setSupportActionBar having just been given the layout's toolbar, so
        // this call must stay after it.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The e-mail body carries the device and app version lines.
        findViewById<TextView>(R.id.sendFeedback).setOnClickListener {
            // ACTION_SENDTO with a bare mailto URI limits the chooser to apps that send e-mail.
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Feedback")
                .putExtra(Intent.EXTRA_TEXT, FeedbackData.buildFeedbackData(this))
            startActivity(Intent.createChooser(intent, "Send Feedback"))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            // The transition is set after finish() so that it applies to this screen's exit.
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out)
        }
        // Returns true for every item, so no item is ever passed on to the superclass.
        return true
    }
}
