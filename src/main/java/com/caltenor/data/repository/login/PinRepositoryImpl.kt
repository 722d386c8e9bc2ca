/*
 * Passes PIN save, check and delete calls straight to PinDataSourceImpl, so results and hashing
 * rules are that data source's.
 */
package com.caltenor.data.repository.login

import com.caltenor.data.datasource.local.login.PinDataSourceImpl

class PinRepositoryImpl(private val dataSource: PinDataSourceImpl) {
    fun savePin(userId: Long, pin: String) = dataSource.savePin(userId, pin)
    fun isPin(userId: Long, pin: String) = dataSource.isPin(userId, pin)
    fun deletePin(userId: Long) = dataSource.deletePin(userId)
}
