/*
 * Covers looking up a profile picture by name from the main screen's search bar, opening it in
 * ImageActivity, saving it and long-pressing a listed user. Native graphics mode lets real
 * pictures be decoded, so the saved PNG's width can be checked. The helpers open the search bar,
 * type and submit a name, then wait for the next started activity and require it to be
 * ImageActivity.
 */
package com.brarelix.instadp

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.brarelix.instadp.activities.ImageActivity
import com.brarelix.instadp.activities.MainActivity
import com.google.android.gms.ads.InterstitialAd
import java.io.File
import org.cryse.widget.persistentsearch.PersistentSearchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfilePicTest : AppTest() {
    private fun MainActivity.searchBar(): PersistentSearchView {
        findViewById<View>(R.id.menu_searchview).performClick()
        idle()
        return findViewById<PersistentSearchView>(R.id.searchview).also { assertTrue(it.isShown) }
    }

    private fun PersistentSearchView.type(text: String) = (getChildAt(0) as EditText).setText(text)

    /**
     * Submits through the EditText's IME search action, as the keyboard's search key would.
     */
    private fun MainActivity.search(name: String) {
        searchBar().type(name)
        (searchView.getChildAt(0) as EditText).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idle()
    }

    private fun MainActivity.opened(): Intent {
        // Waits for the lookup to start an activity. Peeking leaves the intent in place for
        // nextStartedActivity to take and check.
        waitFor("ImageActivity") { shadowOf(this).peekNextStartedActivity() != null }
        return shadowOf(this).nextStartedActivity.also {
            assertEquals(ImageActivity::class.java.name, it.component!!.className)
        }
    }

    private fun dialogTexts() = ShadowDialog.getLatestDialog()?.window?.decorView?.texts().orEmpty()

    @Test
    fun searchingANameOpensItsPictureAfterTheLookup() {
        val main = startMain().get()
        // Mixed case in the query still yields the lower-case username and the HD picture from the
        // first source.
        main.search("Stub_Tester")
        val intent = main.opened()
        assertEquals("$media/stub_tester/profile.jpg?src=json&size=hd", intent.getStringExtra("imageUrl"))
        assertEquals("stub_tester", intent.getStringExtra("profileName"))
        assertFalse(main.searchView.isShown)
    }

    @Test
    fun leavingWithinTheTwoSecondsAfterALookupOpensNothing() {
        val left = startMain()
        left.get().search("alice_travels")
        // Waits until the main looper holds a message due two seconds ahead, which marks the
        // pending open. Destroying the activity before that message runs must start nothing.
        waitFor("lookup", 0) { StringBuilder().also { Looper.getMainLooper().dump(it::appendLine, "") }.contains("when=+2s") }
        left.pause().stop().destroy()
        idle(2000)
        assertNull(shadowOf(left.get()).nextStartedActivity)
    }

    @Test
    fun blankAndSymbolNamesAreRefusedWithoutALookup() {
        val main = startMain().get()
        main.search("   ")
        // Blank input and a symbol-only name each get their own message and start no lookup.
        waitFor("blank") { main.shows("Username is Blank!") }
        main.search("#")
        waitFor("not valid") { main.shows("Username ain't valid!") }
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun aNameNoSourceKnowsShowsTheErrorAndRefresh() {
        val main = startMain().get()
        main.search("nobody_at_all")
        waitFor("Error!") { main.shows("Error!") }
        // Besides the Error! title, the screen shows the error string and a refresh button.
        assertTrue(main.shows(main.getString(R.string.error_string)))
        assertTrue(main.findViewById<View>(R.id.refresh).isShown)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun lookedUpNamesAreSuggestedByPrefixAfterARestart() {
        val first = startMain()
        for (name in listOf("stub_tester", "alice_travels")) {
            first.get().search(name)
            first.get().opened()
        }
        first.pause().stop().destroy()

        // A new MainActivity still suggests names from before the destroy, so the names outlive
        // the activity. Typing a prefix lists the typed text followed only by the matching name.
        val bar = startMain().get().searchBar()
        bar.type("a")
        assertEquals(listOf("a", "alice_travels"), bar.texts())
        bar.type("stub")
        assertEquals(listOf("stub", "stub_tester"), bar.texts())
    }

    /**
     * Opens ImageActivity on alice_travels' picture under the given save name, and waits until the
     * save button shows.
     */
    private fun startImage(name: String) = Robolectric.buildActivity(ImageActivity::class.java,
        Intent(app, ImageActivity::class.java)
            .putExtra("imageUrl", "$media/alice_travels/profile.jpg").putExtra("profileName", name)
    ).setup().get().also { image ->
        waitFor("picture") { image.findViewById<View>(R.id.save).isShown }
    }

    private fun assertSaved(name: String) {
        val file = File(Environment.getExternalStorageDirectory(), "InSaver/$name.png")
        // Decoding proves a real image was written, and 64 is the width the test expects of the
        // served picture.
        assertEquals(64, BitmapFactory.decodeByteArray(file.readBytes(), 0, file.length().toInt()).width)
        assertTrue(dialogTexts().contains("DP Saved in Gallery :)"))
    }

    @Test
    fun theSaveButtonWritesThePictureAndConfirms() {
        val image = startImage("Alice")
        image.findViewById<View>(R.id.save).performClick()
        idle()
        assertSaved("Alice")
    }

    @Test
    fun aLoadedInterstitialShowsBeforeTheSave() {
        val image = startImage("Alice")
        val ad = requests<InterstitialAd>().last()
        ad.adListener.onAdLoaded()
        image.findViewById<View>(R.id.save).performClick()
        idle()
        // isLoaded turning false shows that the interstitial was used by the click, and the save
        // still happens after it.
        assertFalse(ad.isLoaded)
        assertSaved("Alice")
    }

    private fun MainActivity.longPressUser(username: String) {
        val list = findViewById<RecyclerView>(R.id.usersList)
        waitFor("users") { (list.adapter?.itemCount ?: 0) > 0 && list.isShown }
        // Rows are recycled, so each position is scrolled into view and its holder searched for
        // the @username text. firstNotNullOf throws if no row matches.
        val row = (0 until list.adapter!!.itemCount).firstNotNullOf { position ->
            list.scrollToPosition(position)
            idle()
            list.findViewHolderForAdapterPosition(position)?.itemView
                ?.takeIf { it.texts().contains("@$username") }
        }
        row.performLongClick()
    }

    @Test
    fun longPressOnAListedUserOpensTheirPicture() {
        signIn()
        val main = startMain().get()
        main.longPressUser("bob_bakes")
        val intent = main.opened()
        assertEquals("$media/bob_bakes/profile.jpg?src=instadp.io", intent.getStringExtra("imageUrl"))
        // The picture comes from the second source, and the name passed on is the full name, not
        // the username.
        assertEquals("Bob Baker", intent.getStringExtra("profileName"))
    }

    @Test
    fun longPressOnAUserNoSourceKnowsToastsError() {
        signIn("frank_nowhere", "frank-pass")
        val main = startMain().get()
        main.longPressUser("gus_daily")
        // Waits for either outcome, so a wrongly opened picture fails the assertions instead of
        // timing out.
        waitFor("lookup") { ShadowToast.getTextOfLatestToast() != null || shadowOf(main).peekNextStartedActivity() != null }
        assertEquals("Error", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
