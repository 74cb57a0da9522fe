/*
 * Gates app entry on the external-storage write permission, then forwards to MainActivity and
 * closes itself. Below Android M the permission is granted at install, so it goes straight
 * through. If the user denies the request, the app closes without opening the main screen.
 */
package com.brarelix.instadp.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.brarelix.instadp.R

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!arePermissionsGranted()) requestPermission()
            else startMainActivity()
        } else startMainActivity()
    }

    private fun startMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
    }

    /**
     * Request code 987 must match the case checked in onRequestPermissionsResult.
     */
    private fun requestPermission() =
        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 987)

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            987 -> {
                // grantResults can be empty if the request is interrupted, which is treated the
                // same as a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startMainActivity()
                } else finish()
            }
        }
    }

    private fun arePermissionsGranted() =
        ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
}
