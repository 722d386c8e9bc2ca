/*
 * Removes a user's stored session through the shared CronoSessionManager and returns its Boolean
 * result.
 */
package com.caltenor.data.datasource.local.login

import com.caltenor.crono.session.CronoSessionManager

// Sesiones guardadas por CronoSessionManager
class SessionDataSourceImpl {
    fun removeSession(userId: Long): Boolean =
        CronoSessionManager.sharedInstance().removeSessionForUserId(userId)
}
