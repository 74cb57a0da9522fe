/*
 * Helpers for a single-activity flow: a storage-permission gate that sends the user to the splash
 * screen, a one-time "What's New" dialog per version code, and savers that write story videos,
 * story images and profile pictures into a folder named after the app. Each saver picks a file
 * name not yet taken, writes the bytes, then asks the media scanner to index the file.
 * Profile-picture lookup runs on Dispatchers.IO through a chain of sources: the Instagram JSON
 * endpoint, then three scraped pages. Each failure falls through to the next source.
 */
package com.brarelix.instadp.utils.helper

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.brarelix.instadp.R
import com.brarelix.instadp.activities.MainActivity
import com.brarelix.instadp.activities.SplashActivity
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

object HelperMethods {
    /** * * * * * * * * * * * * * * * * *
     ** This section handles all         *
     ** the Permission checks             *
     * * * * * * * * * * * * * * * * **/
    fun handlePermissions(activity: AppCompatActivity) {
        val context: Context = activity

        // Only the write-external-storage permission is checked. When it is missing, the current
        // screen is replaced by SplashActivity.
        val permStorage = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (permStorage != PackageManager.PERMISSION_GRANTED) {
            activity.startActivity(Intent(context, SplashActivity::class.java))
            activity.finish()
            // Called after finish() so the slide animation applies to the switch from this
            // activity to the splash screen.
            activity.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
        }
    }

    /** * * * * * * * * * * * * * * * * * *
     ** This section checks if there      *
     ** is an update and shows the         *
     ** WhatsNew Dialog                    *
     * * * * * * * * * * * * * * * * * * **/
    fun checkIfNewVersion(context: AppCompatActivity) {
        // The stored code defaults to 0, so on first launch any positive version code counts as
        // new and the dialog shows.
        val sp = context.getSharedPreferences("app_version_code", Context.MODE_PRIVATE)
        val currentVersionCode = sp.getInt("VERSION_KEY", 0)
        var mVersionCode = 0
        try {
            val pinfo = context.packageManager.getPackageInfo (context.packageName, 0)
            // From API 28 the long version code is used; toInt() keeps its low 32 bits so it can
            // be compared with the stored Int.
            mVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pinfo.longVersionCode.toInt() else pinfo.versionCode
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // If the package lookup failed, mVersionCode stays 0 and the dialog is skipped. Saving the
        // new code afterwards means the dialog appears once per upgrade, not on every launch.
        if (mVersionCode > currentVersionCode) {
            showWhatsNewDialog(context)
            val editor = sp.edit()
            editor.putInt("VERSION_KEY", mVersionCode)
            editor.apply()
        }
    }

    /**
     * Shows the static dialog_whatsnew layout. The positive button has a null listener, so tapping
     * it only dismisses the dialog.
     */
    private fun showWhatsNewDialog(mContext: AppCompatActivity) {
        val view = View.inflate(mContext, R.layout.dialog_whatsnew, null)
        AlertDialog.Builder(mContext)
            .setView(view)
            .setTitle("What's New")
            .setPositiveButton("Great!", null)
            .show()
    }

    /** * * * * * * * * * * * * * * * * *
     ** This section handles all the stuff
     ** related to saving the Story
     ** files on the SD Card level
     * * * * * * * * * * * * * * * * **/
    fun saveStoryVideo(context: AppCompatActivity,
                       profileName: String, downloadURL: String
    ): Boolean {
        // Becomes true only when the whole stream has been copied. It gates the media scan and is
        // the return value.
        var downloadResult = false
        val baseDir = Environment.getExternalStorageDirectory().absolutePath
        val dirPath = File(
            baseDir + "/" +
                    context.getString(R.string.app_name) + "/Stories"
        )
        // mkdirs creates the app folder and its Stories subfolder in one call if neither exists
        // yet.
        if (!dirPath.exists()) dirPath.mkdirs()

        var fileCount = 1
        var fileName = "$profileName.mp4"
        var finalFile = File(dirPath, fileName)

        // Finds the first free name, e.g. for "joe": if joe.mp4 and joe1.mp4 exist, the loop tries
        // joe1.mp4, then joe2.mp4, and stops there.
        while (finalFile.exists()) {
            fileName = "$profileName$fileCount.mp4"
            finalFile = File(dirPath, fileName)
            fileCount++
        }

        try {
            val u = URL(downloadURL)
            val c = u.openConnection() as HttpURLConnection
            c.connect()

            finalFile.createNewFile()

            val fos = FileOutputStream(finalFile)
            // Bytes come from the stream returned by URL.content. They are copied in 1024-byte
            // chunks until read() returns -1.
            val inpStream = URL(downloadURL).content as InputStream
            val buffer = ByteArray(1024)
            while (true) {
                val len1 = inpStream.read(buffer)
                if (len1 != -1) {
                    // THIS IS WHERE THE DOWNLOAD HAPPENS
                    fos.write(buffer, 0, len1)
                } else {
                    break
                }
            }

            // Closing all the streams
            fos.close()
            inpStream.close()

            // Not reached when any step above throws. The exception is printed and false is
            // returned.
            downloadResult = true
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        if (downloadResult) {
            // On KitKat and later, MediaScannerConnection indexes the path directly. Older
            // releases get the ACTION_MEDIA_SCANNER_SCAN_FILE broadcast with a file Uri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                MediaScannerConnection.scanFile(
                        context,
                        arrayOf(finalFile.absolutePath), null, null
                )
            } else {
                val myIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                val uri: Uri? = Uri.fromFile(finalFile)
                myIntent.data = uri
                context.sendBroadcast(myIntent)
            }
        }
        return downloadResult
    }

    /**
     * Same naming, folder and scan steps as saveStoryVideo, but the content is the given Bitmap
     * encoded as PNG. Returns whether the write finished without an exception.
     */
    fun saveStoryImage(
            context: AppCompatActivity, profileName: String, finalBitmap: Bitmap
    ): Boolean {
        var downloadResult = false
        val baseDir = Environment.getExternalStorageDirectory().absolutePath
        val dirPath = File(
            baseDir + "/" +
                    context.getString(R.string.app_name) + "/Stories"
        )
        if (!dirPath.exists()) dirPath.mkdirs()

        var fileCount = 1
        var fileName = "$profileName.png"
        var finalFile = File(dirPath, fileName)

        while (finalFile.exists()) {
            fileName = "$profileName$fileCount.png"
            finalFile = File(dirPath, fileName)
            fileCount++
        }

        var fos: FileOutputStream
        try {
            finalFile.createNewFile()
            fos = FileOutputStream(finalFile)
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.flush()
            fos.close()
            downloadResult = true
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        if (downloadResult) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                MediaScannerConnection.scanFile(
                        context,
                        arrayOf(finalFile.absolutePath), null, null
                )
            } else {
                val myIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                val uri: Uri? = Uri.fromFile(finalFile)
                myIntent.data = uri
                context.sendBroadcast(myIntent)
            }
        }
        return downloadResult
    }

    /** * * * * * * * * * * * * * * * * *
     ** This section handles all the stuff
     ** related to saving the Display-
     ** Picture File at SD Card level.
     * * * * * * * * * * * * * * * * **/
    fun saveImage(context: AppCompatActivity, profileName: String, finalBitmap: Bitmap) {
        // Profile pictures go straight into the app-named folder, not the Stories subfolder, and
        // no result is reported to the caller.
        val baseDir = Environment.getExternalStorageDirectory().absolutePath
        val dirPath = File(baseDir + "/" + context.getString(R.string.app_name))

        if (!dirPath.exists()) dirPath.mkdirs()

        var fileCount = 1
        var fileName = "$profileName.png"
        var finalFile = File(dirPath, fileName)

        // Uses the same numbering scheme as the story savers: name.png, then name1.png, name2.png
        // and so on.
        while (finalFile.exists()) {
            fileName = "$profileName$fileCount.png"
            finalFile = File(dirPath, fileName)
            fileCount++
        }

        var fos: FileOutputStream
        try {
            finalFile.createNewFile()
            fos = FileOutputStream(finalFile)
            finalBitmap.compress(
                    Bitmap.CompressFormat.PNG,
                    100, fos
            )
            fos.flush()
            fos.close()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // The scan runs whether or not the write above succeeded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MediaScannerConnection.scanFile(
                    context,
                    arrayOf(finalFile.absolutePath), null, null
            )
        } else {
            val myIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            val uri: Uri? = Uri.fromFile(finalFile)
            myIntent.data = uri
            context.sendBroadcast(myIntent)
        }
    }

    /** * * * * * * * * * * * * * * * * **
     ** This section handles all the stuff  **
     ** related intents that are          *
     ** necessary for the users use case *
     * * * * * * * * * * * * * * * * * * */
    fun shareApp(context: MainActivity) {
        try {
            // Sends plain text with the app name as subject and a store link built from this
            // package name. The chooser lets the user pick the target app.
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
            shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    "Hey, Check Out this Awesome App 'InSaver' which helps you in "
                            + "Downloading the Instagram DPs of Any User in Full Resolution! \n\n"
                            + "https://play.google.com/store/apps/details?id=" + context.packageName
            )
            context.startActivity(Intent.createChooser(shareIntent, "Share Via"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun rateApp(context: MainActivity) {
        // The market scheme opens the store app directly when one is installed.
        val uri = Uri.parse("market://details?id=" + context.packageName)
        val myAppLinkToMarket = Intent(Intent.ACTION_VIEW, uri)
        try {
            context.startActivity(myAppLinkToMarket)
        } catch (e: ActivityNotFoundException) {
            context.startActivity(
                    Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + context.packageName)
                    )
            )
        }
    }

    /** * * * * * * * * * * * * * * * * * * * **
     ** This section handles everything related *
     ** to getting the Profile Picture URL      *
     * * * * * * * * * * * * * * * * * * * * * */
    /** The entire section runs on Dispatchers.IO **/
    suspend fun getProfilePic(profileName: String): String = withContext(Dispatchers.IO) {
        return@withContext try {
            // ignoreContentType(true) is needed because the endpoint returns JSON, which Jsoup
            // would otherwise reject as a non-HTML response.
            val response = Jsoup.connect("https://instagram.com/$profileName/?__a=1").ignoreContentType(true).execute()
            val stringResponse = response.body().toString()

            val jsonObject = JSONObject(stringResponse)
            // Reads graphql.user.profile_pic_url_hd. A missing key or non-JSON body throws, which
            // sends control to the fallback chain.
            var jStrImg = jsonObject.getJSONObject("graphql")
                .getJSONObject("user")
                .getString("profile_pic_url_hd")
            // Turns escaped ampersands back into real ones, e.g. "a?x=1&amp;y=2" becomes
            // "a?x=1&y=2".
            if (jStrImg.contains("&amp;")) jStrImg = jStrImg.replace("&amp;", "&")
            jStrImg

        } catch (e: Exception) {
            // Any exception here, network or parsing, hands the lookup to the scraped sources.
            getProfilePicUrl(profileName)
        }
    }

    private suspend fun getProfilePicUrl(profileName: String): String =
        withContext(Dispatchers.IO) {
            try {
                // The first scraped source has no error handling of its own. Its exceptions land
                // here and move on to instadp.
                instadpIO(profileName)
            } catch (ioException: Exception) {
                instadp(profileName)
            }
        }

    /** @Helper Methods **/
    private fun instadp(name: String): String {
        // Takes the src of the first child of the first instadp-post element. If no such element
        // exists, the [0] lookup throws and instadpHd is tried.
        return try {
            val doc: Document = Jsoup.connect("https://www.instadp.com/fullsize/$name").get()
            val imageURL = doc.body().getElementsByClass("instadp-post")[0].child(0)
                .attr("src")

            Log.d("InSaver", "Instadp: $imageURL")
            imageURL

        } catch (e: Exception) {
            instadpHd(name)
        }
    }

    private fun instadpIO(name: String): String {
        val doc: Document = Jsoup.connect("https://instadp.io/user/$name/").get()
        // getElementById gives no element when hd_a is absent, so the attr call throws.
        // getProfilePicUrl catches that exception.
        val imageURL = doc.body().getElementById("hd_a").attr("href")
        Log.d("InSaver", "InstadpIO: $imageURL")
        return imageURL
    }

    private fun instadpHd(name: String): String {
        // Last source in the chain. Elements.attr returns the href of the first matched element
        // that has one. Any exception ends the chain with a fixed string rather than a thrown
        // error.
        return try {
            val doc = Jsoup.connect("https://instadphd.com/user/$name").get()
            val imageURL = doc.body().getElementsByClass("btn btn-primary download_link")
                .attr("href")

            Log.d("InSaver", "InstadpHD: $imageURL")
            imageURL

        } catch (e: Exception) {
            "abab"
        }
    }
}
