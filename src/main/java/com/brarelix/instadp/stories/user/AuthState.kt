/*
 * Plain enum of three outcome constants, with no fields or behavior of its own.
 */
package com.brarelix.instadp.stories.user

enum class AuthState {
    SUCCESSFUL,
    INCORRECT_CREDENTIALS,
    FATAL
}
