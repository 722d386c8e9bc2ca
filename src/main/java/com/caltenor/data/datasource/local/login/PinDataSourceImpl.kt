/*
 * Stores, checks and deletes each user's PIN in the app preferences under the key pin_<userId>.
 * The stored value is the lowercase hex SHA-256 of "<userId>:<pin>", so the same PIN hashes
 * differently per user. isPin compares hashes, never the PIN itself.
 */
package com.caltenor.data.datasource.local.login

import com.caltenor.common.utils.SharedPreferencesRepository
import org.koin.java.KoinJavaComponent
import java.security.MessageDigest

// PIN de cada usuario en las preferencias de la app (solo su hash SHA-256)
class PinDataSourceImpl {

    private val preferences: SharedPreferencesRepository
        get() = KoinJavaComponent.get(SharedPreferencesRepository::class.java)

    fun savePin(userId: Long, pin: String) =
        preferences.setStringToSharedPreferences(key(userId), hash(userId, pin))

    fun isPin(userId: Long, pin: String) =
        preferences.getStringFromSharedPreferences(key(userId)) == hash(userId, pin)

    fun deletePin(userId: Long): Boolean {
        // Returns false when nothing is stored, so callers can tell a real deletion from a no-op.
        if (preferences.getStringFromSharedPreferences(key(userId)) == null) return false
        preferences.removeFromSharedPreferences(key(userId))
        return true
    }

    private fun key(userId: Long) = "pin_$userId"

    private fun hash(userId: Long, pin: String) = MessageDigest.getInstance("SHA-256")
        .digest("$userId:$pin".toByteArray()).joinToString("") { "%02x".format(it) }
}
