/*
 * Exercises InstaUtils: login with a password, user search, the timeline, stories and reading
 * pasted cookies. Results are checked through stored(). The tests unpack it into four values they
 * name csrf, cookies, user id and session id. All four are empty after a refused login.
 */
package com.brarelix.instadp

import com.brarelix.instadp.stories.api.InstaUtils
import com.brarelix.instadp.stories.data.ProfileItem
import com.brarelix.instadp.stories.user.AuthState
import instastub.ServiceStub
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class InstaUtilsTest : AppTest() {
    @Test
    fun apiLoginStoresTheSessionCookiesOnlyForTheRightPassword() = runBlocking<Unit> {
        assertEquals(AuthState.INCORRECT_CREDENTIALS, InstaUtils(app).login("stub_tester", "wrong-pass"))
        assertEquals(listOf("", "", "", ""), stored())

        assertEquals(AuthState.SUCCESSFUL, InstaUtils(app).login("stub_tester", "tester-pass"))
        val (csrf, cookies, userId, sessionId) = stored()
        assertEquals("1001", userId)
        assertTrue(csrf.isNotEmpty() && sessionId.isNotEmpty())
        // The empty entry means that the stored cookie string yields one empty piece when it is
        // split on "; ".
        assertEquals(listOf("", "csrftoken=$csrf", "ds_user_id=1001", "sessionid=$sessionId"), cookies.split("; ").sorted())
    }

    @Test
    fun searchListsMatchingUsersAndPrivateOnesOnlyWhenFollowed() {
        signIn()

        val found = InstaUtils(app).searchUser("e")

        assertEquals(listOf("stub_tester", "alice_travels", "bob_bakes", "carol_quiet", "dave_private", "frank_nowhere"),
            found.map { it.username })
        // The fifth hit must equal this ProfileItem, built from the picture URL, the id, the full
        // name and the username.
        assertEquals(ProfileItem("$media/dave_private/profile.jpg", "1005", "Dave Hidden", "dave_private"), found[4])

        // The same answer compressed with deflate, which the request accepts.
        System.setProperty(ServiceStub.ENCODING_PROPERTY, "deflate")
        try {
            // Equal lists show that the deflate-encoded reply is decoded into the same users.
            assertEquals(found, InstaUtils(app).searchUser("e"))
        } finally {
            // The property is cleared in finally so that it cannot leak into later tests, even if
            // the assertion fails.
            System.clearProperty(ServiceStub.ENCODING_PROPERTY)
        }
    }

    @Test
    fun timelineHoldsThePostsOfFollowedUsers() {
        signIn()
        val items = JSONObject(runBlocking { InstaUtils(app).getTimeline() }).getJSONArray("items")
        assertEquals(listOf("9201", "9202", "9301", "9401", "9501"),
            (0 until items.length()).map { items.getJSONObject(it).getString("id") })
    }

    @Test
    fun storiesComeImagesFirstAndOnlyOnce() {
        signIn()
        val utils = InstaUtils(app)
        val stories = { id: String -> runBlocking { utils.getStories(id) }.map { it.substringAfterLast('/') } }
        // User 1008 has five images and two videos. The result lists every image before any video,
        // with each file once.
        assertEquals(listOf("d1.jpg", "d3.jpg", "d4.jpg", "d6.jpg", "d7.jpg", "d2.mp4", "d5.mp4"), stories("1008"))
        assertEquals(listOf("pie.jpg", "bread.jpg"), stories("1003"))
    }

    @Test
    fun pastedCookiesAreReadInAnyOrderAndKeepEarlierCsrf() {
        val utils = InstaUtils(app)
        val pasted = " ds_user_id=1002;other=x; sessionid=s1 ;  csrftoken=c1;mid=m1"
        // Pieces may carry stray spaces and unknown keys. The whole pasted string, spaces
        // included, is kept as the cookie value.
        utils.extractFacebookCookies(pasted)
        assertEquals(listOf("c1", pasted, "1002", "s1"), stored())

        utils.extractFacebookCookies("ds_user_id=1003; sessionid=a=b")
        // This input has no csrftoken, so the earlier c1 stays. A sessionid whose value holds "="
        // is stored as empty, while the user id 1003 is still taken.
        assertEquals(listOf("c1", "ds_user_id=1003; sessionid=a=b", "1003", ""), stored())

        InstaUtils(app).extractFacebookCookies("sessionid=s2; ds_user_id=1004; csrftoken=c2")
        assertEquals(listOf("c2", "sessionid=s2; ds_user_id=1004; csrftoken=c2", "1004", "s2"), stored())
    }
}
