/*
 * Builds a plain-text block of device and app details to put at the top of feedback messages.
 * buildFeedbackData is the only public entry point, and it calls the private helpers for the
 * device name, OS release, app version name and code, and carrier. Each helper returns an empty
 * string or 0 instead of throwing when its lookup fails. The block ends with a separator line so
 * that user text can follow it.
 */
package com.brarelix.instadp.utils.feedback

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils

object FeedbackData {

    /**
     * Get the Manufacturer and Model Name
     * @return [String]
     */
    private fun getDeviceName(): String {
        // Begins with the manufacturer and appends the model when one is present; manufacturer "M"
        // and model "Z5" give "M Z5", and an empty manufacturer gives just "Z5".
        var name = Build.MANUFACTURER
        if (!TextUtils.isEmpty(Build.MODEL)) {
            name = if (TextUtils.isEmpty(name)) {
                Build.MODEL
            } else {
                "$name ${Build.MODEL}"
            }
        }
        return name
    }

    /**
     * Creates FeedbackData based on the provided info
     * @return [String]
     */
    fun buildFeedbackData(context: Context): String {
        val sb = StringBuilder()
        sb.append(
            String.format(
                "Android Device: %1\$s (%2\$s)\n",
                getDeviceName(),
                Build.VERSION.RELEASE
            )
        )

        sb.append(
            String.format(
                "App Version: %1\$s (%2\$s) \n",
                getAppVersion(context),
                getAppVersionCode(context)
            )
        )

        val carrier = getCarrier(context)
        // The whole carrier line is left out when no operator name is available, including when
        // the lookup threw.
        if (!TextUtils.isEmpty(carrier)) {
            sb.append(String.format("Network Provider: %1\$s\n", carrier))
        }

        sb.append("\n=======================\n")

        return sb.toString()
    }

    /**
     * Get the Network Operator Name
     * @return [String]
     */
    private fun getCarrier(context: Context): String = try {
        val telManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telManager.networkOperatorName
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }

    /**
     * Get App Version Name
     * @return [String]
     */
    private fun getAppVersion(context: Context): String {
        return try {
            val pInfo =
                context.packageManager.getPackageInfo(
                    context.packageName,
                    0
                )
            pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    /**
     * Get App Version Code
     * @return [Int]
     */
    private fun getAppVersionCode(context: Context): Int {
        return try {
            // From API 28 the Int versionCode is deprecated, so on those releases the long code is
            // read and narrowed to Int.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pInfo =
                    context.packageManager.getPackageInfo(
                        context.packageName,
                        0
                    )
                pInfo.longVersionCode.toInt()
            } else
                context.packageManager.getPackageInfo(
                    context.packageName,
                    0
                ).versionCode
        } catch (ne: PackageManager.NameNotFoundException) {
            // A missing package yields 0, which shows as "(0)" in the version line.
            0
        }
    }


}
