package com.jetbrains.rdserver.projectView

import com.intellij.ide.projectView.impl.AbstractProjectViewPane
import com.intellij.openapi.extensions.ExtensionPointName
import org.jetbrains.annotations.ApiStatus

/**
 * Experimental extension point used to customize the behavior of the project view panes.
 */
@ApiStatus.Experimental
interface BackendProjectBePaneCustomizer {
    /*Checks if this extension should be applied on this pane*/
    fun isApplicable(pane: AbstractProjectViewPane): Boolean

    /*Get custom popup action group ID for this pane, or null*/
    fun getPopupActionGroup(): String? = null

    companion object {
        val EP_NAME: ExtensionPointName<BackendProjectBePaneCustomizer> =
            ExtensionPointName.create("")
    }
}
