/*
 * Forwards session removal to SessionDataSourceImpl and returns its result unchanged.
 */
package com.caltenor.data.repository.login

import com.caltenor.data.datasource.local.login.SessionDataSourceImpl

class SessionRepositoryImpl(private val dataSource: SessionDataSourceImpl) {
    fun removeSession(userId: Long) = dataSource.removeSession(userId)
}
