/*
 * Gathers fixed Instagram web and mobile API addresses, user-agent strings and JSON key names in
 * one internal object, so request code reads shared constants; only the story address varies, and
 * getStoriesUrl builds it from a user id.
 */
package com.brarelix.instadp.stories.api

internal object Endpoints {

    const val USER_LIST_URL =
        "https://i.instagram.com/api/v1/feed/reels_tray/"
    const val POPULAR_POSTS_URL =
        "https://i.instagram.com/api/v1/feed/popular"

    const val TIMELINE =
        "https://i.instagram.com/api/v1/feed/timeline"

    const val LOGIN_USER_AGENT =
        "Mozilla/5.0 (Linux; U; Android 8.1; en-gb; Build/KLP) " +
                "AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30"

    const val API_USER_AGENT =
        "Instagram 124.0.0.11.473 " +
                "(iPhone12,3; iOS 13_4_3; en_IN; en-IN; scale=3.00; 1125x2436; 192646147) AppleWebKit/420+"

    const val REFERRER = "https://www.instagram.com/"
    const val AUTHORITY = "i.instagram.com/"

    const val LOGIN_URL = "https://www.instagram.com/accounts/login/ajax/"
    const val LIKED_POSTS_URL = "https://i.instagram.com/api/v1/feed/liked"

    /**
     * Ends with q= so the search term is appended straight onto it.
     */
    const val USER_SEARCH_URL =
        "https://i.instagram.com/api/v1/users/search?q="

    const val IMAGE_STORIES = "image_versions2"
    const val VIDEO_STORIES = "video_versions"

    // https://i.instagram.com/api/v1/feed/user/$id/reel_media/
    private const val BASE_API_URL = "https://i.instagram.com/api/v1/"
    /**
     * For id 123 the result ends in feed/user/123/reel_media/.
     */
    fun getStoriesUrl(id: String): String =
        "${BASE_API_URL}feed/user/$id/reel_media/"

}
