/*
 * Stores strings in a private SharedPreferences file named userInfo, keyed by InfoType names;
 * saveInfo writes with apply, getInfo reads, and logout clears every entry.
 */
package com.brarelix.instadp.stories.user

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/** A simple way to store User Info required for calls */
class UserInfo(context: Context) {

    private val preferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE)

    fun saveInfo(infoType: InfoType, value: String) {
        val editor: SharedPreferences.Editor = preferences.edit()
        editor.putString(infoType.name, value)
        editor.apply()

        Log.d("InSaver", "saveInfo: InfoType = ${infoType.name}")
    }

    /**
     * Unsaved or cleared keys come back as an empty string, so an absent value and a saved empty
     * one look the same.
     */
    fun getInfo(infoType: InfoType) = preferences.getString(infoType.name, "")!!

    fun logout() = preferences.edit().clear().apply()
}
