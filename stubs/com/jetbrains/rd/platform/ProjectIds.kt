// Stand-in for the protocol library's project ids: one per project, by name.
package com.jetbrains.rd.platform

import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdProjectId

fun Project.getOrCreateRdProjectId() = RdProjectId(name)

val Project.rdProjectId: RdProjectId get() = getOrCreateRdProjectId()
