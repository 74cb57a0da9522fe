/*
 * Wraps a set of Instagram web endpoints for one signed-in account: password login, the story
 * tray, stories of one user, liked posts, the timeline and user search. Login makes a GET to the
 * home page to collect cookies, posts the form with those cookies and the CSRF token, and then
 * parses the Set-Cookie headers again to keep the session. The fetch methods rebuild one Cookie
 * header from userId and sessionId, read them from UserInfo when they are null, and decode the
 * body through buildResultString before parsing it with org.json. The private fields are shared
 * mutable state, so calls on one instance see each other's cookie updates.
 */
package com.brarelix.instadp.stories.api

import android.content.Context
import android.net.Uri
import android.util.Log

import com.brarelix.instadp.stories.data.Carousel
import com.brarelix.instadp.stories.data.LikedPostItem
import com.brarelix.instadp.stories.data.ProfileItem
import com.brarelix.instadp.stories.user.AuthState
import com.brarelix.instadp.stories.user.InfoType
import com.brarelix.instadp.stories.user.UserInfo

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.brotli.dec.BrotliInputStream
import org.json.JSONObject

/**
 * Each instance starts with no session. Its fields are filled by login, extractFacebookCookies or
 * lazy reads from UserInfo, so a new instance needs one of these before its requests carry a
 * session.
 */
class InstaUtils(private val context: Context) {

    /**
     * Value of the csrftoken cookie, taken from cookies by setCsrf and sent as the x-csrftoken
     * header on the login POST.
     */
    private var csrf: String? = null
    /**
     * Filtered cookie string such as "mid=a; csrftoken=b; ", built by extractAndSetCookies and
     * sent as the Cookie header of the login POST.
     */
    private var cookies: String? = null
    /**
     * Session cookie value used in every fetch's Cookie header. It is set from Set-Cookie parsing,
     * or read from UserInfo when still null.
     */
    private var sessionId: String? = null
    /**
     * Account id sent as ds_user_id next to sessionId, and filled the same ways.
     */
    private var userId: String? = null

    /**
     * Runs on the IO dispatcher. It returns FATAL on a non-200 status, INCORRECT_CREDENTIALS when
     * "authenticated" is false, and SUCCESSFUL only after the four session values are persisted.
     * Network failures in either request, and a body with no "authenticated" key, throw to the
     * caller instead of returning a state.
     */
    suspend fun login(username: String, password: String): AuthState = withContext(Dispatchers.IO) {
        var state: AuthState = AuthState.FATAL
        // This must run before addPostHeaders, because that method copies csrf and cookies, and
        // only this request sets them before the POST.
        initialCookies()

        val url = URL(Endpoints.LOGIN_URL)
        val httpConn: HttpURLConnection = url.openConnection() as HttpURLConnection
        httpConn.requestMethod = "POST"
        // The JDK's connection (unlike Android's) refuses a body unless output is enabled.
        httpConn.doOutput = true
        addPostHeaders(httpConn)

        // Uri.Builder percent-encodes both values, so encodedQuery yields a form body like
        // "username=a%40b&password=p%26q" that matches the form Content-Type.
        val data = Uri.Builder()
            .appendQueryParameter("username", username)
            .appendQueryParameter("password", password)
            .build()

        // The builder has two query parameters, so encodedQuery is non-null here.
        val query: String = data.encodedQuery!!
        val os = httpConn.outputStream
        val writer = BufferedWriter(OutputStreamWriter(os, Charsets.UTF_8))

        writer.write(query)
        writer.flush()
        writer.close()
        os.close()

        httpConn.connect()

        // On 200 the response's Set-Cookie headers replace the pre-login cookies, sessionId and
        // userId. Those values are what the success branch saves.
        if (httpConn.responseCode == HttpURLConnection.HTTP_OK) extractAndSetCookies(httpConn)
        else return@withContext state

        val jsonStr = buildResultString(httpConn)
        val json = JSONObject(jsonStr)
        Log.d("InSaver", "login: $json")

        // The value is compared through toString, so a JSON boolean and the strings "true" or
        // "false" give the same result. Any other value falls to FATAL.
        state = when {
            (json["authenticated"].toString() == "false") -> AuthState.INCORRECT_CREDENTIALS
            (json["authenticated"].toString() == "true") -> {
                val userInfo = UserInfo(context)
                // All four fields must have been set by the cookie parsing. If any is null, the !!
                // throws NullPointerException instead of returning a state.
                userInfo.saveInfo(InfoType.CSRF, csrf!!)
                userInfo.saveInfo(InfoType.COOKIES, cookies!!)
                userInfo.saveInfo(InfoType.USER_ID, userId!!)
                userInfo.saveInfo(InfoType.SESSION_ID, sessionId!!)

                AuthState.SUCCESSFUL
            }

            else -> AuthState.FATAL
        }
        state
    }

    /**
     * Returns the accounts in the story tray as ProfileItems. A failed request throws, because
     * buildResultString sits outside the try. A parse failure only stops the loop, and the entries
     * read up to that point are kept.
     */
    suspend fun getUserList() = withContext(Dispatchers.IO) {
        val userInfo = UserInfo(context)
        val url = URL(Endpoints.USER_LIST_URL)
        val httpConn: HttpURLConnection = url.openConnection() as HttpURLConnection

        httpConn.requestMethod = "GET"
        // The encodings listed here are the same three that buildResultString knows how to decode.
        httpConn.setRequestProperty("accept-encoding", "gzip, deflate, br")
        httpConn.setRequestProperty("x-ig-capabilities", "3w==")
        httpConn.setRequestProperty("Accept-Language", "en-GB,en-US;q=0.8,en;q=0.6")
        httpConn.setRequestProperty(
            "User-Agent",
            Endpoints.API_USER_AGENT
        )
        httpConn.setRequestProperty("Accept", "*/*")
        httpConn.setRequestProperty("Referer", Endpoints.REFERRER)
        httpConn.setRequestProperty("authority", Endpoints.AUTHORITY)
        // Fields already set in this instance win, and UserInfo is read only for a field that is
        // still null. Right after login on the same instance, no stored value is read.
        if (userId == null) userId = userInfo.getInfo(InfoType.USER_ID)
        if (sessionId == null) sessionId = userInfo.getInfo(InfoType.SESSION_ID)
        // Only these two cookies form the session on the GET endpoints. The CSRF token and the
        // other cookies are not sent here.
        httpConn.setRequestProperty("Cookie", "ds_user_id=$userId; sessionid=$sessionId;")

        val jsonString = buildResultString(httpConn)
        val userList = ArrayList<ProfileItem>()

        try {
            val json = JSONObject(jsonString)
            val usersArray = json.getJSONArray("tray")

            // Skip the first tray entry when it belongs to the logged-in user
            val arrSize = if (usersArray.getJSONObject(0).has("owner")) 1 else 0
            // With the owner entry present, reading starts at index 1. An empty tray makes
            // getJSONObject(0) throw, and the method returns an empty list.
            for (i in arrSize until usersArray.length()) {
                val userDetails = usersArray.getJSONObject(i).getJSONObject("user")
                userList.add(
                    ProfileItem(
                        userDetails["profile_pic_url"].toString(),
                        userDetails["pk"].toString(),
                        userDetails["full_name"].toString(),
                        userDetails["username"].toString()
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        userList
    }

    /**
     * Sends the same GET headers and session cookie as the other fetches, but returns the decoded
     * body string unparsed.
     */
    suspend fun getTimeline() = withContext(Dispatchers.IO) {
        val userInfo = UserInfo(context)
        val url = URL(Endpoints.TIMELINE)
        val httpConn: HttpURLConnection = url.openConnection() as HttpURLConnection
        httpConn.requestMethod = "GET"
        httpConn.setRequestProperty("accept-encoding", "gzip, deflate, br")
        httpConn.setRequestProperty("x-ig-capabilities", "3w==")
        httpConn.setRequestProperty("Accept-Language", "en-GB,en-US;q=0.8,en;q=0.6")
        httpConn.setRequestProperty(
            "User-Agent",
            Endpoints.API_USER_AGENT
        )
        httpConn.setRequestProperty("Accept", "*/*")
        httpConn.setRequestProperty("Referer", Endpoints.REFERRER)
        httpConn.setRequestProperty("authority", Endpoints.AUTHORITY)
        if (userId == null) userId = userInfo.getInfo(InfoType.USER_ID)
        if (sessionId == null) sessionId = userInfo.getInfo(InfoType.SESSION_ID)
        httpConn.setRequestProperty("Cookie", "ds_user_id=$userId; sessionid=$sessionId;")
        buildResultString(httpConn)
    }

    /**
     * Builds one LikedPostItem per entry in "items", with the author's name, picture and a
     * Carousel of media URLs. A JSON error stops the loop, but the items added before it stay in
     * the result.
     */
    suspend fun getLikedPosts() = withContext(Dispatchers.IO) {
        val userInfo = UserInfo(context)
        val url = URL(Endpoints.LIKED_POSTS_URL)
        val httpConn: HttpURLConnection = url.openConnection() as HttpURLConnection
        httpConn.requestMethod = "GET"
        httpConn.setRequestProperty("accept-encoding", "gzip, deflate, br")
        httpConn.setRequestProperty("x-ig-capabilities", "3w==")
        httpConn.setRequestProperty("Accept-Language", "en-GB,en-US;q=0.8,en;q=0.6")
        httpConn.setRequestProperty(
            "User-Agent",
            Endpoints.API_USER_AGENT
        )
        httpConn.setRequestProperty("Accept", "*/*")
        httpConn.setRequestProperty("Referer", Endpoints.REFERRER)
        httpConn.setRequestProperty("authority", Endpoints.AUTHORITY)
        if (userId == null) userId = userInfo.getInfo(InfoType.USER_ID)
        if (sessionId == null) sessionId = userInfo.getInfo(InfoType.SESSION_ID)
        httpConn.setRequestProperty("Cookie", "ds_user_id=$userId; sessionid=$sessionId;")

        val jsonString = buildResultString(httpConn)
        val itemList = ArrayList<LikedPostItem>()

        try {
            val json = JSONObject(jsonString)
            val itemsArray = json.getJSONArray("items")
            for (i in 0 until itemsArray.length()) {
                val itemObj = itemsArray.getJSONObject(i)
                val urls = Carousel()
                val carousel = itemObj.optJSONArray("carousel_media")
                val user = itemObj.getJSONObject("user")
                val fullName = user["full_name"].toString()
                val profilePicUrl = user["profile_pic_url"].toString()
                // Both kinds of post carry their author. Each carousel child and a single post
                // add exactly one URL to urls, and video wins over image.
                if (carousel != null) {
                    Log.d("InSaver", "Carousel not null")
                    for (j in 0 until carousel.length()) {
                        val carouselItem = carousel.getJSONObject(j)
                        // getJSONObject throws when "image_versions2" is absent, so a carousel
                        // child without it aborts the rest of the list through the outer catch.
                        val imageVersions2 = carouselItem.getJSONObject("image_versions2")
                        val videoVersions = carouselItem.optJSONArray("video_versions")
                        if (videoVersions != null) {
                            // Only the first video variant and the first image candidate are
                            // taken.
                            val video = videoVersions.getJSONObject(0)
                            val videoUrl = video.getString("url")
                            urls.add(videoUrl)
                        } else if (imageVersions2 != null) {
                            val candidate = imageVersions2.getJSONArray("candidates").getJSONObject(0)
                            val imageUrl = candidate.getString("url")
                            urls.add(imageUrl)
                        }
                    }

                } else {
                    val videoVersions = itemObj.optJSONArray("video_versions")
                    // As in the carousel branch, a post with no "image_versions2" throws here even
                    // when it has a video.
                    val imageVersions2 = itemObj.getJSONObject("image_versions2")
                    if (videoVersions != null) {
                        val video = videoVersions.getJSONObject(0)
                        val videoUrl = video.getString("url")
                        urls.add(videoUrl)
                    } else if (imageVersions2 != null) {
                        val candidate = imageVersions2.getJSONArray("candidates").getJSONObject(0)
                        val imageUrl = candidate.getString("url")
                        urls.add(imageUrl)
                    }
                }
                itemList.add(
                    LikedPostItem(
                        fullName,
                        profilePicUrl,
                        urls
                    )
                )
            }
        } catch (e: Exception) {
            Log.d("InSaver", "JsonError: " + e.localizedMessage)
        }

        itemList
    }

    /**
     * Returns the story media URLs of one user id. Any failure, including the request itself, is
     * caught here, and the list is still empty at that point, so callers get an empty list instead
     * of an exception.
     */
    suspend fun getStories(id: String) = withContext(Dispatchers.IO) {
        val userInfo = UserInfo(context)
        val list: ArrayList<String> = ArrayList<String>()

        try {
            val url = URL(Endpoints.getStoriesUrl(id))
            val httpConn: HttpURLConnection = url.openConnection() as HttpURLConnection
            httpConn.requestMethod = "GET"
            httpConn.setRequestProperty("accept-encoding", "gzip, deflate, br")
            httpConn.setRequestProperty("x-ig-capabilities", "3w==")
            httpConn.setRequestProperty("Accept-Language", "en-GB,en-US;q=0.8,en;q=0.6")
            httpConn.setRequestProperty(
                "User-Agent",
                Endpoints.API_USER_AGENT
            )
            httpConn.setRequestProperty("Accept", "*/*")
            httpConn.setRequestProperty("Referer", Endpoints.REFERRER)
            httpConn.setRequestProperty("authority", Endpoints.AUTHORITY)
            if (userId == null) userId = userInfo.getInfo(InfoType.USER_ID)
            if (sessionId == null) sessionId = userInfo.getInfo(InfoType.SESSION_ID)
            httpConn.setRequestProperty("Cookie", "ds_user_id=$userId; sessionid=$sessionId;")

            val jsonString = buildResultString(httpConn)
            val urls = ArrayList<String>()
            val videoUrls = ArrayList<String>()

            val json = JSONObject(jsonString)
            val itemsArray = json.getJSONArray("items")
            for (i in 0 until itemsArray.length()) {
                val itemObj = itemsArray.getJSONObject(i)
                val videoVersions = itemObj.optJSONArray(Endpoints.VIDEO_STORIES)
                // This read is required even for video items. If it is missing, the whole result
                // becomes empty.
                val imageVersions2 = itemObj.getJSONObject(Endpoints.IMAGE_STORIES)
                if (videoVersions != null) {
                    val videoUrl = videoVersions.getJSONObject(0).getString("url")
                    videoUrls.add(videoUrl)
                } else {
                    val imageUrl =
                        imageVersions2.getJSONArray("candidates").getJSONObject(0).getString("url")
                    urls.add(imageUrl)
                }
            }

            // Images come first and videos after, whatever their order in the feed. Items [video
            // A, image B, image C] give [B, C, A].
            list.clear()
            list.addAll(urls)
            list.addAll(videoUrls)

            // Drop duplicates while keeping order
            val linkedHashSet: LinkedHashSet<String> = LinkedHashSet()
            linkedHashSet.addAll(list)
            list.clear()
            list.addAll(linkedHashSet)
        } catch (e: Exception) {
            // Do nothing!
        }
        list
    }

    /**
     * This is not a suspend function, so it does network I/O on the calling thread and must not be
     * called from the main thread. Like the other fetch methods, it loads the persisted ids from
     * UserInfo when userId or sessionId is still null.
     */
    fun searchUser(input_username: String): List<ProfileItem> {
        // The typed name is escaped with Uri.encode, so spaces or "&" cannot break the query
        // string appended to the search URL.
        val userInfo = UserInfo(context)
        val url =
            URL(Endpoints.USER_SEARCH_URL + Uri.encode(input_username))
        val httpConn: HttpURLConnection = url.openConnection() as HttpURLConnection
        httpConn.requestMethod = "GET"
        httpConn.setRequestProperty("accept-encoding", "gzip, deflate, br")
        httpConn.setRequestProperty("x-ig-capabilities", "3w==")
        httpConn.setRequestProperty("Accept-Language", "en-GB,en-US;q=0.8,en;q=0.6")
        httpConn.setRequestProperty(
            "User-Agent",
            Endpoints.API_USER_AGENT
        )
        httpConn.setRequestProperty("Accept", "*/*")
        httpConn.setRequestProperty("Referer", Endpoints.REFERRER)
        httpConn.setRequestProperty("authority", Endpoints.AUTHORITY)
        if (userId == null) userId = userInfo.getInfo(InfoType.USER_ID)
        if (sessionId == null) sessionId = userInfo.getInfo(InfoType.SESSION_ID)
        httpConn.setRequestProperty("Cookie", "ds_user_id=$userId; sessionid=$sessionId;")
        val jsonString = buildResultString(httpConn)
        val userList = ArrayList<ProfileItem>()
        try {
            val json = JSONObject(jsonString)
            val usersArray = json.getJSONArray("users")
            for (i in 0 until usersArray.length()) {
                // A user without "is_private" or "friendship_status" throws, which ends the loop.
                // Matches found before that user are still returned.
                val i_private = usersArray.getJSONObject(i).getBoolean("is_private")
                val i_following = usersArray.getJSONObject(i).getJSONObject("friendship_status")
                    .getBoolean("following")
                // Private accounts are listed only when already followed
                if (i_private && !i_following) continue
                userList.add(
                    ProfileItem(
                        usersArray.getJSONObject(i)["profile_pic_url"].toString(),
                        usersArray.getJSONObject(i)["pk"].toString(),
                        usersArray.getJSONObject(i)["full_name"].toString(),
                        usersArray.getJSONObject(i)["username"].toString()
                    )
                )
            }
        } catch (e: java.lang.Exception) {
            // Do nothing!
        }
        return userList
    }

    /**
     * The body is decoded by its Content-Encoding: "gzip", "deflate" or "br", the ones the requests
     * accept. readLine drops line breaks, which is harmless for JSON. On an error status,
     * inputStream throws an IOException to the caller.
     */
    private fun buildResultString(httpConn: HttpURLConnection): String {
        // HttpURLConnection hands back the same stream on repeated inputStream calls. This plain
        // reader is used only for unencoded bodies, and it reads with the platform default
        // charset. Calling inputStream also sends the request, so GET callers need no explicit
        // connect.
        var bufferedReader =
            BufferedReader(InputStreamReader(httpConn.inputStream))
        val contentEncoding: String? = httpConn.contentEncoding
        if ("gzip" == contentEncoding) {
            bufferedReader =
                BufferedReader(InputStreamReader(GZIPInputStream(httpConn.inputStream)))
        } else if ("deflate" == contentEncoding) {
            bufferedReader =
                BufferedReader(InputStreamReader(InflaterInputStream(httpConn.inputStream)))
        } else if ("br" == contentEncoding) {
            bufferedReader =
                BufferedReader(InputStreamReader(BrotliInputStream(httpConn.inputStream)))
        }
        val stringBuilder = StringBuilder()
        var inputLine: String?
        while (bufferedReader.readLine().also { inputLine = it } != null) {
            stringBuilder.append(inputLine)
        }
        return stringBuilder.toString()
    }

    /**
     * Fills cookies, csrf and, when the response sets them, sessionId and userId, before a login
     * POST. The body is read to its end and discarded, because only the Set-Cookie headers are
     * used.
     */
    private fun initialCookies() {
        // Make a request to www.instagram.com to retrieve cookies
        val url = URL("https://www.instagram.com/")
        val httpConn = url.openConnection() as HttpURLConnection
        httpConn.requestMethod = "GET"
        httpConn.setRequestProperty(
            "User-Agent",
            Endpoints.LOGIN_USER_AGENT
        )
        httpConn.setRequestProperty(
            "Accept",
            "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"
        )
        httpConn.setRequestProperty("Accept-Language", "en-US,en;q=0.5")
        httpConn.connect()

        // Read the response and extract cookies
        val reader = BufferedReader(InputStreamReader(httpConn.inputStream))
        while (reader.readLine() != null) {
            /* Do nothing */
        }
        extractAndSetCookies(httpConn)
    }

    private fun addPostHeaders(httpConn: HttpURLConnection) {
        // csrf and cookies are copied when this runs, so changes to them after this call do not
        // reach this request.
        httpConn.setRequestProperty("Origin", "i.instagram.com/")
        httpConn.setRequestProperty("accept-encoding", "gzip, deflate, br")
        httpConn.setRequestProperty("Accept-Language", "en-US,en;q=0.5")
        httpConn.setRequestProperty(
            "User-Agent",
            Endpoints.LOGIN_USER_AGENT
        )
        httpConn.setRequestProperty("x-requested-with", "XMLHttpRequest")
        httpConn.setRequestProperty("x-csrftoken", csrf)
        httpConn.setRequestProperty("x-instagram-ajax", "1")
        httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        httpConn.setRequestProperty("Accept", "*/*")
        httpConn.setRequestProperty("Referer", Endpoints.REFERRER)
        httpConn.setRequestProperty("Cookie", cookies)
        httpConn.setRequestProperty("authority", Endpoints.AUTHORITY)
        httpConn.setRequestProperty("Connection", "keep-alive")
    }

    /**
     * Each Set-Cookie value is split on ";". A part whose name starts with one of five prefixes is
     * kept. Attributes such as " Path=/" start with a space after the split, so they never match.
     * The kept parts are joined with "; " into cookies, and csrf is taken from the result. A
     * response with no "set-cookie" entry makes the !! throw NullPointerException.
     */
    private fun extractAndSetCookies(httpConn: HttpURLConnection) {
        val strBuilder = StringBuilder()
        val headerFields = httpConn.headerFields
        val cookiesHeader = headerFields["set-cookie"]

        for (cookie in cookiesHeader!!) {
            val detail = cookie.split(";")
            for (part in detail) {
                if ((part.startsWith("mid") ||
                            part.startsWith("s_network") ||
                            part.startsWith("csrftoken") ||
                            part.startsWith("sessionid") ||
                            part.startsWith("ds_user_id"))
                ) {
                    strBuilder.append(part)
                    strBuilder.append("; ")
                    if (part.startsWith("sessionid")) {
                        // "sessionid=abc" splits into two pieces, giving "abc". A value that
                        // itself contains "=" splits into more pieces and gives "".
                        sessionId = if (part.split("=").size == 2) part.split("=")[1] else ""
                    }
                    if (part.startsWith("ds_user_id")) {
                        userId = if (part.split("=").size == 2) part.split("=")[1] else ""
                    }
                }
            }
        }
        val cookieStr = strBuilder.toString()
        cookies = cookieStr
        setCsrf(cookieStr)
    }

    /**
     * Takes a raw cookie string, such as one read from a web login, keeps the same five cookies,
     * and persists the session to UserInfo. Inside this method the name cookies refers to the
     * parameter, not the field. The field is left unchanged, and the unfiltered input string is
     * what gets saved as COOKIES.
     */
    fun extractFacebookCookies(cookies: String) {
        val strBuilder = StringBuilder()
        for (cookiePart in cookies.split(";")) {
            for (part in cookiePart.split(";")) {
                // Trimming removes the space after each ";", so "a=1; csrftoken=x" still matches
                // on "csrftoken".
                val cookie = part.trim()
                if ((cookie.startsWith("mid") ||
                            cookie.startsWith("s_network") ||
                            cookie.startsWith("csrftoken") ||
                            cookie.startsWith("sessionid") ||
                            cookie.startsWith("ds_user_id"))
                ) {
                    strBuilder.append(cookie)
                    strBuilder.append("; ")
                    if (cookie.startsWith("sessionid")) {
                        sessionId = if (cookie.split("=").size == 2) cookie.split("=")[1] else ""
                    }
                    if (cookie.startsWith("ds_user_id")) {
                        userId = if (cookie.split("=").size == 2) cookie.split("=")[1] else ""
                    }
                }
            }
        }
        val cookieString = strBuilder.toString()
        // The filtered string ends every part with "; ", which the csrftoken regex needs as its
        // closing delimiter.
        setCsrf(cookieString)

        // Update!
        val userInfo = UserInfo(context)
        // csrf, userId and sessionId must all be known by now, either from this string or from
        // earlier calls. Otherwise the !! throws before the remaining values are saved.
        userInfo.saveInfo(InfoType.CSRF, csrf!!)
        userInfo.saveInfo(InfoType.COOKIES, cookies)
        userInfo.saveInfo(InfoType.USER_ID, userId!!)
        userInfo.saveInfo(InfoType.SESSION_ID, sessionId!!)
    }

    /**
     * A null input clears csrf. A string without a match leaves the previous csrf in place.
     */
    private fun setCsrf(cookieString: String?) {
        if (cookieString == null) {
            csrf = null
        } else {
            // The lazy group stops at the first ";". From "mid=m; csrftoken=abc; sessionid=s; " it
            // captures "abc". A token that is the last part, with no ";" after it, does not match.
            val csrfRegex = Pattern.compile("csrftoken=(.*?);")
            val matcher = csrfRegex.matcher(cookieString)
            if (matcher.find()) {
                csrf = matcher.group(1)
            }
        }
    }
}
