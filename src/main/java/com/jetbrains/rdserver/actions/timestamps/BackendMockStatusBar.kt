package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBar

/** The status bar an action sees on the backend: the client's project and the editor it had selected. */
class BackendMockStatusBar(override val project: Project?, override val currentEditor: FileEditor?) : StatusBar
