/*
 * Keeps one token under a single private preferences key, where an empty value means signed out
 * and clear deletes the key.
 */
package net.dranolia.core

import android.content.Context
import android.content.SharedPreferences

/** The account token, kept in private shared preferences. */
class TokenStore(context: Context) {

    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("iu_auth", Context.MODE_PRIVATE)

    /**
     * Setter saves through apply, so the disk write happens in the background.
     */
    var token: String
        get() = prefs.getString("token", "") ?: ""
        set(v) = prefs.edit().putString("token", v).apply()

    val signedIn: Boolean get() = token.isNotEmpty()

    fun clear() = prefs.edit().remove("token").apply()
}
