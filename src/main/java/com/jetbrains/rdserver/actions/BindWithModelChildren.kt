/*
 * Binds one update request to the backend host, which supplies the child action registrations for
 * it.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest

internal class BindWithModelChildren(private val host: BackendAsyncActionHost, private val request: AsyncActionUpdateRequest) {

    /**
     * Suspends until the host replies; every call passes the same stored request.
     */
    suspend fun run(): List<ActionRegistrationModel> {
        return host.getChildren(request)
    }

}
