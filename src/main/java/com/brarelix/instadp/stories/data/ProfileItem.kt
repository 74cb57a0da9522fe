/*
 * Holds one user's picture URL, id and names; equality compares all four.
 */
package com.brarelix.instadp.stories.data

data class ProfileItem(
    val imageUrl: String,
    val userId: String,
    val displayName: String,
    val username: String
)
