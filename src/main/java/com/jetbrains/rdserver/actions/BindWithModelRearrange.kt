/*
 * Binds one rearrange request to the backend host, which answers with the same response type that
 * group expansion uses.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rd.ide.model.AsyncActionRearrangeRequest

internal class BindWithModelRearrange(private val host: BackendAsyncActionHost, private val request: AsyncActionRearrangeRequest) {

    /**
     * Suspends until the host replies and returns its response unchanged.
     */
    suspend fun run(): AsyncActionGroupExpandResponse {
        return host.rearrangeActions(request)
    }

}
