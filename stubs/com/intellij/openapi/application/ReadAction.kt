// Stand-in for the host's constrained read actions: the block runs at once (the stand-in host has no write lock).
package com.intellij.openapi.application

import com.intellij.openapi.project.Project

class ReadConstraint private constructor(val description: String) {
  companion object {
    @JvmStatic
    fun withDocumentsCommitted(project: Project) = ReadConstraint("documents of ${project.name} committed")
  }
}

suspend fun <T> constrainedReadAction(vararg constraints: ReadConstraint, action: () -> T): T = action()
