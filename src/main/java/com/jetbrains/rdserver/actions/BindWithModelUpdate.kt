/*
 * Binds one update request to the backend host so run can fetch that action's presentation.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.PresentationModel

internal class BindWithModelUpdate(private val host: BackendAsyncActionHost, private val request: AsyncActionUpdateRequest) {

    /**
     * Suspends until the host computes the presentation; calling again sends the same request.
     */
    suspend fun run(): PresentationModel {
        return host.updateAction(request)
    }

}
