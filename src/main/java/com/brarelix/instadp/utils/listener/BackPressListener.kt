/*
 * Contract for an object that receives and handles a back-press event.
 */
package com.brarelix.instadp.utils.listener

interface BackPressListener {
    fun onBackPressed()
}
