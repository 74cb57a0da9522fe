/*
 * Pairs a poster's name and picture with a Carousel of URLs.
 */
package com.brarelix.instadp.stories.data

data class LikedPostItem(
    val displayName: String,
    val profilePic: String,
    val carousel: Carousel
)
