/*
 * Binds one update request to the backend host so run can ask it to expand that action group.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest

internal class BindWithModelExpand(private val host: BackendAsyncActionHost, private val request: AsyncActionUpdateRequest) {

    /**
     * Suspends until the host replies and returns its expansion unchanged.
     */
    suspend fun run(): AsyncActionGroupExpandResponse {
        return host.expandGroup(request)
    }

}
