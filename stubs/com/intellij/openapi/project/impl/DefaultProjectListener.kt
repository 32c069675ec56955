// Stand-in for the host's default-project listener.
package com.intellij.openapi.project.impl

import com.intellij.openapi.project.Project

interface DefaultProjectListener {
  fun defaultProjectImplCreated(defaultProject: Project)
}
