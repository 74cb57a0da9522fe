/*
 * Covers the stories side: web sign-in, the followed-users tab with its hint and feed ads, the
 * stories grid, the single story screen and liked posts. Sign-in fetches real cookies with
 * serverCookies, then visit puts them in CookieManager and runs the WebView client's URL check.
 * Lists are awaited with loadedList, and feed ads show only after a TestAd is handed to the
 * loader's listener. Native graphics mode lets image centres be compared with the served files.
 */
package com.brarelix.instadp

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brarelix.instadp.activities.MainActivity
import com.brarelix.instadp.stories.LoginActivity
import com.brarelix.instadp.stories.activities.StatusMediaActivity
import com.brarelix.instadp.stories.activities.StoriesActivity
import com.brarelix.instadp.stories.adapter.InstaAdapter
import com.brarelix.instadp.stories.api.InstaUtils
import com.brarelix.instadp.stories.data.ProfileItem
import com.brarelix.instadp.stories.fragments.LikedPostsFragment
import com.brarelix.instadp.stories.fragments.UsersFragment
import com.brarelix.instadp.stories.user.UserInfo
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.ads.AdLoader
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StoriesTest : AppTest() {
    private val home = "https://www.instagram.com/"
    private val hint = "Long click on any user to view their Profile Pic in Original Resolution."

    /**
     * Finds the UsersFragment in the main screen's fragment manager. single() throws unless there
     * is exactly one.
     */
    private fun usersTab(main: MainActivity) =
        main.supportFragmentManager.fragments.filterIsInstance<UsersFragment>().single().requireView()

    /**
     * Waits until the list is visible and has bound at least one child, so that later reads see
     * loaded rows.
     */
    private fun loadedList(root: View): RecyclerView = root.findViewById<RecyclerView>(R.id.usersList)
        .also { list -> waitFor("list") { list.isShown && list.childCount > 0 } }

    private fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it) }

    /**
     * Feed ads are the AdLoader requests on the native feed unit, and their count shows how many
     * ad slots the lists asked for.
     */
    private fun feedAds() = requests<AdLoader>().filter { it.adUnitId == "admob-native-feed" }

    /** Reloads a list that got one feed ad with [button], and delivers the reload's ad. */
    private fun reloadWithOneAd(button: View) {
        // The click must add exactly one feed request, the second overall, before the new ad is
        // delivered to it.
        button.performClick()
        waitFor("reload") { feedAds().size == 2 }
        feedAds()[1].nativeAdLoadedListener.onUnifiedNativeAdLoaded(TestAd())
        idle()
    }

    private fun logOutItem(main: MainActivity) = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(123)

    /**
     * Posts the form when one is given and otherwise sends a plain GET, then returns the raw
     * Set-Cookie headers. The !! throws if the reply sets no cookie.
     */
    private fun serverCookies(url: String, form: String?): List<String> {
        val conn = URL(url).openConnection() as HttpURLConnection
        if (form != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.outputStream.use { it.write(form.toByteArray()) }
        }
        return conn.headerFields["set-cookie"]!!
    }

    /**
     * Returns one cookie's value: the text after the first "=" and before the first ";" of the
     * first header that starts with that name.
     */
    private fun List<String>.value(name: String) = first { it.startsWith("$name=") }.substringBefore(";").substringAfter("=")

    /**
     * Puts each cookie into CookieManager for the home URL, then calls the sign-in WebView
     * client's shouldOverrideUrlLoading as if the page had navigated home.
     */
    private fun visit(login: LoginActivity, cookies: List<String>) {
        cookies.forEach { CookieManager.getInstance().setCookie(home, it) }
        val web = login.findViewById<FrameLayout>(R.id.webViewContainer).getChildAt(0) as WebView
        @Suppress("DEPRECATION")
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, home)
    }

    private fun stories(username: String, userId: String) = Robolectric.buildActivity(StoriesActivity::class.java,
        Intent(app, StoriesActivity::class.java).putExtra("username", username).putExtra("userId", userId)).setup().get()

    private fun storyScreen(url: String, username: String) = Robolectric.buildActivity(StatusMediaActivity::class.java,
        Intent(app, StatusMediaActivity::class.java).putExtra("storyUrl", url).putExtra("username", username)).setup()

    private fun saveAndWaitFor(screen: Activity, toast: String) {
        screen.findViewById<View>(R.id.save).performClick()
        waitFor(toast) { ShadowToast.getTextOfLatestToast() == toast }
    }

    /**
     * Samples the middle pixel, which is enough to tell which served picture was shown or saved.
     */
    private fun Bitmap.center() = getPixel(width / 2, height / 2)
    private fun servedColor(url: String) = URL(url).openStream().use { BitmapFactory.decodeStream(it) }.center()
    private fun ImageView.bitmap() = (drawable as? BitmapDrawable)?.bitmap

    @Test
    fun signingInOnTheWebPageStoresTheSessionAndLoadsTheList() {
        val main = startMain().get()
        usersTab(main).findViewById<View>(R.id.loginCard).performClick()
        val started = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(LoginActivity::class.java.name, started.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, started).setup().get()

        val cookies = serverCookies("${home}accounts/login/ajax/", "username=stub_tester&password=tester-pass")
        visit(login, cookies)

        // The stored values are csrf and session id from the login reply, the full cookie string
        // CookieManager holds for home, and user id 1001.
        assertEquals(listOf(cookies.value("csrftoken"), CookieManager.getInstance().getCookie(home), "1001",
            cookies.value("sessionid")), stored())
        assertEquals("Login Successful", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(login.isFinishing)

        assertNull(logOutItem(main))
        // The log-out item appears only after the OK result reaches MainActivity, which then loads
        // the list.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null)
        assertEquals("Log-Out", logOutItem(main).title)
        assertTrue("@alice_travels" in loadedList(usersTab(main)).texts())
    }

    @Test
    fun theSignInPageOwnCookiesDoNotFinishTheSignIn() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val cookies = serverCookies(home, null)
        // The home page sets only csrftoken and mid. With no sessionid, the sign-in must stay open
        // and store nothing.
        assertEquals(listOf("csrftoken", "mid"), cookies.map { it.substringBefore("=") }.sorted())

        visit(login, cookies)

        assertFalse(login.isFinishing)
        assertEquals(listOf("", "", "", ""), stored())

        // A part of the page that fails to load leaves the page shown.
        val web = login.findViewById<FrameLayout>(R.id.webViewContainer).getChildAt(0) as WebView
        shadowOf(web).webViewClient.onReceivedError(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("${home}logo.png")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, null)
        assertTrue(web.isShown)
    }

    @Test
    fun backingOutOfSignInKeepsTheLoginCard() {
        val main = startMain().get()
        val tab = usersTab(main)
        tab.findViewById<View>(R.id.loginCard).performClick()
        // Counts the shown dialogs, so it can confirm that the cancelled sign-in adds none.
        val dialogs = ShadowDialog.getShownDialogs().size

        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // idle(3000) lets delayed work run before the login card is checked.
        idle(3000)

        assertTrue(tab.findViewById<View>(R.id.loginCard).isShown)
        assertFalse(tab.findViewById<View>(R.id.usersList).isShown)
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        assertNull(logOutItem(main))
    }

    @Test
    fun followedUsersWithStoriesAreListedAndTheHintShowsOnce() {
        signIn()
        val list = loadedList(usersTab(startMain().get()))

        // Three followed users are listed, and each row gives the full name and then @username.
        assertEquals(listOf("Alice Traveller", "@alice_travels", "Bob Baker", "@bob_bakes", "Dave Hidden", "@dave_private"),
            list.texts())
        waitFor("profile pictures") { list.rows().all { it.findViewById<ImageView>(R.id.profilePic).drawable != null } }
        val shown = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(hint in shown.window!!.decorView.texts())
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        loadedList(usersTab(startMain().get()))
        // A second MainActivity loads the list without a new dialog, so the latest dialog is still
        // the dismissed hint.
        assertSame(shown, ShadowDialog.getLatestDialog())
    }

    @Test
    fun offlineAndEmptyTraysShowTheirTextsAndLoadRetries() {
        signIn("carol_quiet", "carol-pass")
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        // With no active network, the tab shows the no-internet text. Restoring the network and
        // pressing load then reaches the service, where this user has no trays.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val tab = usersTab(startMain().get())
        val text = tab.findViewById<TextView>(R.id.emptyViewText)
        waitFor("offline text") { text.isShown && text.text == app.getString(R.string.no_internet) }

        shadowOf(connectivity).setActiveNetworkInfo(network)
        tab.findViewById<View>(R.id.loadButton).performClick()
        waitFor("empty text") { text.isShown && text.text == app.getString(R.string.no_users_list) }
        assertFalse(tab.findViewById<View>(R.id.usersList).isShown)
    }

    @Test
    fun sevenUsersGetOneFeedAdInTheMiddle() {
        signIn("frank_nowhere", "frank-pass")
        val tab = usersTab(startMain().get())
        val list = loadedList(tab)
        assertEquals(1, feedAds().size)

        feedAds()[0].nativeAdLoadedListener.onUnifiedNativeAdLoaded(TestAd())
        waitFor("ad shown") { "Test ad" in list.texts() }

        // Seven users plus one ad make eight items, with the ad at position 3, and no second feed
        // request is made.
        assertEquals(8, list.adapter!!.itemCount)
        assertEquals(InstaAdapter.AD_VIEW_TYPE, list.adapter!!.getItemViewType(3))
        assertEquals(1, feedAds().size)

        // A reload shows the one new ad only.
        reloadWithOneAd(tab.findViewById(R.id.loadButton))
        // After the reload the count is still eight, so the old ad is not kept beside the new one.
        assertEquals(8, list.adapter!!.itemCount)
    }

    @Test
    fun aRowThatHidItsEmptyNameShowsTheNameOfTheNextUser() {
        signIn("frank_nowhere", "frank-pass")
        val list = loadedList(usersTab(startMain().get()))
        val adapter = list.adapter as InstaAdapter
        // Finds the row for @hana_art, whose empty full name is hidden, so that row shows only the
        // username.
        val row = (0 until adapter.itemCount).first { list.scrollToPosition(it); idle()
            "@hana_art" in list.findViewHolderForAdapterPosition(it)?.itemView?.texts().orEmpty() }
        assertEquals(listOf("@hana_art"), list.findViewHolderForAdapterPosition(row)!!.itemView.texts())

        // Putting a user with a name at that position and rebinding must show both texts: a reused
        // row has to show again the name it hid.
        adapter.addItem(row, ProfileItem("$media/alice_travels/profile.jpg", "1002", "Alice Traveller", "alice_travels"))
        adapter.notifyDataSetChanged()
        idle()
        assertEquals(listOf("Alice Traveller", "@alice_travels"), list.findViewHolderForAdapterPosition(row)!!.itemView.texts())
    }

    @Test
    fun tappingAUserOpensTheirStoriesImagesFirstInTwoColumns() {
        signIn()
        val main = startMain().get()
        loadedList(usersTab(main)).rows().first { "@alice_travels" in it.texts() }.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(listOf("alice_travels", "1002"), listOf(intent.getStringExtra("username"), intent.getStringExtra("userId")))

        val screen = Robolectric.buildActivity(StoriesActivity::class.java, intent).setup().get()
        assertEquals("@alice_travels", screen.findViewById<TextView>(R.id.toolbar_subTitle).text.toString())
        val grid = loadedList(screen.window.decorView)
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)

        val opened = grid.rows().map { it.performClick(); shadowOf(screen).nextStartedActivity }
        // Clicking each cell in turn opens StatusMediaActivity, and the two images come before the
        // video.
        assertEquals(listOf("beach.jpg", "sunset.jpg", "surf.mp4"), opened.map { it.getStringExtra("storyUrl")!!.substringAfterLast('/') })
        assertTrue(opened.all { it.component!!.className == StatusMediaActivity::class.java.name && it.getStringExtra("username") == "alice_travels" })
    }

    @Test
    fun noStoriesShowTheirTextAndRefreshReloads() {
        val noStories = { screen: StoriesActivity -> screen.findViewById<TextView>(R.id.errorTextView)
            .also { text -> waitFor("no stories") { text.isShown && text.text == app.getString(R.string.no_stories_found) } } }
        signIn()
        // Signed in, carol_quiet has no stories. Signed out, even alice_travels shows the same
        // text.
        noStories(stories("carol_quiet", "1004"))

        UserInfo(app).logout()
        val screen = stories("alice_travels", "1002")
        val text = noStories(screen)

        signIn()
        // After signing back in, refresh fills the grid with alice_travels' three stories and
        // hides the text.
        screen.findViewById<View>(R.id.refresh).performClick()
        assertEquals(3, loadedList(screen.window.decorView).childCount)
        assertFalse(text.isShown)
    }

    @Test
    fun sevenStoriesGetOneFullRowAdAtAnEvenPosition() {
        signIn()
        val grid = loadedList(stories("gus_daily", "1008").window.decorView)
        assertEquals(1, feedAds().size)

        feedAds()[0].nativeAdLoadedListener.onUnifiedNativeAdLoaded(TestAd())
        idle()

        // Seven stories plus one ad: the ad sits at position 4, an even index, so it starts a row,
        // and it spans both columns.
        assertEquals(InstaAdapter.AD_VIEW_TYPE, grid.adapter!!.getItemViewType(4))
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanSizeLookup.getSpanSize(4))

        // A refresh shows the one new ad only.
        reloadWithOneAd((grid.context as Activity).findViewById(R.id.refresh))
        // After the refresh there are still eight items, holding only the new ad.
        assertEquals(8, grid.adapter!!.itemCount)
    }

    @Test
    fun anImageStoryShowsInThePhotoViewAndSavesAsPng() {
        val url = "$media/alice_travels/beach.jpg"
        val screen = storyScreen(url, "alice_travels").get()
        val photo = screen.findViewById<ImageView>(R.id.photoView)
        // An image URL hides the player and uses the photo view.
        assertFalse(screen.findViewById<View>(R.id.player).isShown)
        waitFor("image") { photo.bitmap() != null }
        assertEquals(servedColor(url), photo.bitmap()!!.center())

        saveAndWaitFor(screen, "Story Saved...")

        val file = File(Environment.getExternalStorageDirectory(), "InSaver/Stories/alice_travels.png")
        // The saved file is named after the username with .png, and its centre colour matches the
        // served picture.
        assertEquals(servedColor(url), file.inputStream().use { BitmapFactory.decodeStream(it) }.center())

        // Save before the image is there.
        saveAndWaitFor(storyScreen("$media/nobody/gone.jpg", "nobody").get(), "Error")
    }

    @Test
    fun aVideoStoryPlaysAndSavesItsBytesAndAMissingOneToastsError() {
        val url = "$media/alice_travels/surf.mp4"
        val controller = storyScreen(url, "alice_travels")
        val screen = controller.get()
        assertTrue(screen.findViewById<View>(R.id.player).isShown)
        assertFalse(screen.findViewById<View>(R.id.photoView).isShown)

        // Back from a short leave, the player still takes play.
        val player = screen.findViewById<PlayerView>(R.id.player).player!!
        controller.pause().resume()
        var playing = false
        player.addListener(object : Player.EventListener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) { playing = playWhenReady }
        })
        // Setting playWhenReady after the pause and resume must still reach the listener.
        player.playWhenReady = true
        idle()
        assertTrue(playing)

        saveAndWaitFor(screen, "Story Saved...")
        val file = File(Environment.getExternalStorageDirectory(), "InSaver/Stories/alice_travels.mp4")
        // The saved video must equal the served bytes.
        assertArrayEquals(URL(url).readBytes(), file.readBytes())

        // Saving a missing video toasts Error as well.
        saveAndWaitFor(storyScreen("$media/nobody/gone.mp4", "nobody").get(), "Error")
    }

    /**
     * Hosts a LikedPostsFragment in a bare AppCompatActivity, added to the content view and
     * committed at once.
     */
    private fun likedPosts(): AppCompatActivity {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        @Suppress("DEPRECATION")
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, LikedPostsFragment()).commitNow()
        return host
    }

    @Test
    fun likedPostsShowNamePictureFirstCarouselImageAndPlayMark() {
        signIn()
        val list = loadedList(likedPosts().window.decorView)
        assertEquals(3, list.adapter!!.itemCount)
        // Each row gives the display name, whether the play mark shows, and the served picture to
        // compare with, or null where the picture is not checked.
        listOf(Triple("Alice Traveller", false, "alice_travels/lake.jpg"), Triple("Alice Traveller", true, null),
            Triple("Bob Baker", false, "bob_bakes/dough.jpg")).forEachIndexed { i, (name, playMark, picture) ->
            list.scrollToPosition(i)
            idle()
            // Only bound holders can be found, hence the scroll and the idle before this lookup.
            val row = list.findViewHolderForAdapterPosition(i)!!.itemView
            assertEquals(name, row.findViewById<TextView>(R.id.displayName).text.toString())
            assertEquals(playMark, row.findViewById<View>(R.id.videoHolder).isShown)
            val image = row.findViewById<ImageView>(R.id.likedPostImage)
            if (picture != null) {
                waitFor(picture) { image.bitmap() != null }
                assertEquals(servedColor("$media/$picture"), image.bitmap()!!.center())
            }
        }
        // Each carousel child gives one URL, its video over its image.
        val carousel = runBlocking { InstaUtils(app).getLikedPosts() }[2].carousel
        assertEquals(listOf("dough.jpg", "oven.mp4", "loaf.jpg"), (0 until carousel.size).map { carousel.get(it).substringAfterLast('/') })

        // Leaving the screen while the posts load ends the load quietly.
        val thrown = ArrayList<Throwable>()
        // Uncaught exceptions on this thread are collected instead of ending the run, and the
        // handler is removed afterwards. The list must stay empty.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> thrown += e }
        // Detaches the only fragment right after adding it, while its posts are still loading.
        likedPosts().supportFragmentManager.run { beginTransaction().detach(fragments.single()).commitNow() }
        idle()
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(emptyList<Throwable>(), thrown)
    }

    @Test
    fun noLikedPostsShowTheMessage() {
        // carol_quiet has no liked posts. Signing in as the default user afterwards gives the
        // refresh some posts.
        signIn("carol_quiet", "carol-pass")
        val root = likedPosts().window.decorView
        val text = root.findViewById<TextView>(R.id.emptyViewText)
        waitFor("message") { text.isShown }
        assertTrue(text.text.startsWith("The API didn't return any posts."))

        // A refresh that finds posts hides the message.
        signIn()
        root.findViewById<View>(R.id.refreshBtn).performClick()
        loadedList(root)
        assertFalse(text.isShown)
    }
}
