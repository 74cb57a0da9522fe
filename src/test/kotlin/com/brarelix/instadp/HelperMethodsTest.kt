/*
 * Tests HelperMethods: the profile picture lookup across its sources, numbered file names for
 * saved pictures and stories, and the isImageStory check on story URLs.
 */
package com.brarelix.instadp

import android.graphics.Bitmap
import android.os.Environment
import androidx.appcompat.app.AppCompatActivity
import com.brarelix.instadp.activities.SettingsActivity
import com.brarelix.instadp.utils.extensions.isImageStory
import com.brarelix.instadp.utils.helper.HelperMethods
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class HelperMethodsTest : AppTest() {
    @Test
    fun profilePicLookupFallsBackThroughTheSourcesInOrder() {
        // Each name is known to only some sources. The expected URLs show getProfilePic trying the
        // JSON source first and then each other source in the listed order. A name known to none
        // gives the literal value listed last.
        val found = listOf("erin_locked", "bob_bakes", "carol_quiet", "dave_private", "nobody_at_all")
            .map { runBlocking { HelperMethods.getProfilePic(it) } }
        assertEquals(listOf(
            "$media/erin_locked/profile.jpg?src=json&size=hd",
            "$media/bob_bakes/profile.jpg?src=instadp.io",
            "$media/carol_quiet/profile.jpg?src=instadp.com",
            "$media/dave_private/profile.jpg?src=instadphd.com",
            "abab"), found)
    }

    @Test
    fun savesTakeTheFirstFreeNumberedName() {
        // SettingsActivity serves only as a host activity for the save calls.
        val activity: AppCompatActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        val video = "$media/gus_daily/d2.mp4"
        repeat(3) {
            HelperMethods.saveImage(activity, "pic", bitmap)
            assertTrue(HelperMethods.saveStoryImage(activity, "story", bitmap))
            assertTrue(HelperMethods.saveStoryVideo(activity, "clip", video))
        }
        val root = File(Environment.getExternalStorageDirectory(), "InSaver")
        // Three saves under one name give name, name1 and name2: each save takes the first number
        // not yet in use.
        assertEquals(listOf("pic.png", "pic1.png", "pic2.png"), root.list()!!.filter { it.endsWith(".png") }.sorted())
        assertEquals(listOf("clip.mp4", "clip1.mp4", "clip2.mp4", "story.png", "story1.png", "story2.png"),
            File(root, "Stories").list()!!.sorted())
        // Each saved clip must equal the served bytes exactly, so saveStoryVideo writes the
        // download unchanged.
        val served = URL(video).readBytes()
        assertTrue(served.size > 100)
        for (name in listOf("clip.mp4", "clip1.mp4", "clip2.mp4"))
            assertArrayEquals(served, File(root, "Stories/$name").readBytes())
    }

    @Test
    fun onlyJpgWithoutMp4IsAnImageStory() {
        assertTrue("$media/a/x.jpg".isImageStory())
        assertFalse("$media/a/x.mp4".isImageStory())
        // A URL that contains .mp4 anywhere counts as video even when it also has .jpg, and a .png
        // is no image story either.
        assertFalse("$media/a/x.jpg.mp4".isImageStory())
        assertFalse("$media/a/x.png".isImageStory())
    }
}
