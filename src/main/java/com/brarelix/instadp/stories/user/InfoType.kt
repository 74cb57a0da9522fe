/*
 * Enum of four keys, and UserInfo uses each constant's name as its preference key.
 */
package com.brarelix.instadp.stories.user

enum class InfoType {
    CSRF,
    COOKIES,
    USER_ID,
    SESSION_ID,
}
